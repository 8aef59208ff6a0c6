/*
 * A theme entry: name, package and icon strings from the list, plus install and icon flags;
 * Serializable, so it fits Bundle extras.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.model;

import java.io.Serializable;

public class ItemTheme implements Serializable {
    public String name, pkg;
    public boolean isInstall, isShowIcon;
    public String[] icon;

    public ItemTheme(String name, String pkg, String[] icon) {
        this.name = name;
        this.pkg = pkg;
        this.icon = icon;
    }
}
