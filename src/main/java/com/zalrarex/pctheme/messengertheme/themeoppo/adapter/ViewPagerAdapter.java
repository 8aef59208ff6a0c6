/*
 * Serves a pager from a fixed array of fragments: page i is fragments[i] and the page count is the
 * array's length. The caller owns the array and its order, and the adapter keeps the same array
 * rather than a copy.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * One page for each of the given fragments, in their order.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    Fragment[] fragments;

    public ViewPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to length minus one throws ArrayIndexOutOfBoundsException, so the
        // pager must never ask beyond getCount.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
