/*
 * Checks MainActivity's own views: the two custom tab labels, their restyling when the pager
 * changes page, and the background image across a pause and a relaunch.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void opensOnApplyTabAndRestylesTabsOnPageChange() throws Exception {
        installMessenger();
        grantStorage();
        launch();
        TabLayout tabs = activity.findViewById(R.id.tab);
        TextView apply = (TextView) tabs.getTabAt(0).getCustomView();
        TextView store = (TextView) tabs.getTabAt(1).getCustomView();
        assertEquals("Apply theme", apply.getText());
        assertEquals("Themes store", store.getText());
        // The selected tab uses the tab_select color and a bold typeface, and the other tab uses
        // tab_unselect.
        assertEquals(activity.getColor(R.color.tab_select), apply.getCurrentTextColor());
        assertTrue(apply.getTypeface().isBold());
        assertEquals(activity.getColor(R.color.tab_unselect), store.getCurrentTextColor());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Restyling happens only after the page change settles, so the test polls for the bold
        // typeface before comparing colors. A null typeface counts as not bold.
        waitFor(() -> store.getTypeface() != null && store.getTypeface().isBold());
        assertEquals(activity.getColor(R.color.tab_select), store.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.tab_unselect), apply.getCurrentTextColor());
        assertFalse(apply.getTypeface() != null && apply.getTypeface().isBold());
    }

    @Test
    public void backgroundShowsAgainWhenTheAppIsOpenedAgain() throws Exception {
        installMessenger();
        grantStorage();
        launch();
        assertNotNull(((ImageView) activity.findViewById(R.id.bg)).getDrawable());
        // Keeps bg in the resources' cache, as a device does while memory allows.
        Drawable cached = ContextCompat.getDrawable(activity, R.drawable.bg);
        controller.pause().resume();
        // Every bg drawable shares the resources' cached bitmap, so recycling it on pause would
        // leave the relaunched activity drawing a recycled bitmap.
        assertFalse(((BitmapDrawable) cached).getBitmap().isRecycled());
        relaunch();
        assertNotNull(((ImageView) activity.findViewById(R.id.bg)).getDrawable());
    }
}
