/*
 * Stand-in for the maker's outside library com.startapp.build, which no registry serves: its ad
 * start-up is not rebuilt, so Init does nothing.
 */
package com.startapp.build;

import android.app.Activity;

public class Wallpaper {

    public static void Init(Activity activity) {
    }
}
