/*
 * Wraps a list of themes so it can travel as one object.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.model;

import java.util.ArrayList;

public class Event {
    public ArrayList<ItemTheme> arrayList;

    public Event(ArrayList<ItemTheme> arrayList) {
        this.arrayList = arrayList;
    }
}
