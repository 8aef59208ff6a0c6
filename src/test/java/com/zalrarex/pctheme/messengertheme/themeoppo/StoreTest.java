/*
 * Exercises the store tab. openStore launches with the messenger installed and moves the pager to
 * page 1, and cell scrolls the grid to a position and waits until its holder is bound. Tests
 * rewrite the served list.json through serveList to vary the store's input, and cut the network or
 * the server to reach the refresh path. They also follow a theme into its detail fragment in frSub
 * and back out by back press or tab change, and check the rate prompt on back.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrarex.pctheme.messengertheme.themeoppo.adapter.holder.LoadHolder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The theme store, the theme detail and back. */
public class StoreTest extends AppTest {
    final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Set by openStore, and null until it runs.
     */
    RecyclerView grid;

    private void openStore() {
        installMessenger();
        grantStorage();
        launch();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        grid = store(R.id.rList);
    }

    private View cell(int position) throws InterruptedException {
        grid.scrollToPosition(position);
        // Scrolling lays out asynchronously, so the test polls until the holder at that position
        // exists.
        waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private String nameAt(int position) throws InterruptedException {
        return ((TextView) cell(position).findViewById(R.id.tv_theme_name)).getText().toString();
    }

    @Test
    public void showsPublishedThemesPageByPage() throws Exception {
        openStore();
        boolean[] loadingRow = {false};
        waitFor(() -> {
            // The loading row just after the first page shows only while the next page is fetched,
            // so it is latched whenever seen during the wait.
            loadingRow[0] |= grid.findViewHolderForAdapterPosition(8) instanceof LoadHolder;
            return grid.getAdapter().getItemCount() == 10;
        });
        assertTrue(loadingRow[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 10; i++) names.add(nameAt(i));
        assertEquals(Arrays.asList("Aurora", "Breeze", "Cobalt", "Dune", "Ember", "Fjord", "Glacier", "Harbor",
                "Indigo", "Jade"), names);
        assertEquals(View.GONE, store(R.id.frLoad).getVisibility());
    }

    @Test
    public void refreshReloadsTheListWithoutDuplicates() throws Exception {
        openStore();
        waitFor(() -> grid.getAdapter().getItemCount() == 10);
        store(R.id.tv_refresh).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After refresh the count must be exactly 10 again, not 20, so the reload replaces the
        // list instead of appending to it.
        waitFor(() -> store(R.id.frLoad).getVisibility() == View.GONE && grid.getAdapter().getItemCount() == 10);
        assertEquals("Jade", nameAt(9));
    }

    /** Serves a list of these lines of stubs/themes/list.json: 1 is Aurora, 2 this app's own, 3 Breeze. */
    private void serveList(int... lines) throws Exception {
        List<String> all = Files.readAllLines(Paths.get("stubs/themes/list.json"));
        StringJoiner list = new StringJoiner(",", "[", "]");
        // Each chosen line of the file becomes one array element with its trailing comma stripped.
        // serveList(1, 3), for example, serves the Aurora and Breeze lines wrapped in brackets.
        for (int line : lines) list.add(all.get(line).replaceAll(",$", ""));
        serve("list.json", list.toString());
    }

    @Test
    public void shortListShowsAllItsThemes() throws Exception {
        serveList(1, 2, 3);
        openStore();
        waitFor(() -> store(R.id.frLoad).getVisibility() == View.GONE);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Breeze", nameAt(1));
    }

    @Test
    public void firstPageWithNothingToShowGoesOnToTheNext() throws Exception {
        // Ten copies of the app's own entry make a first page with nothing to show, and the store
        // must fetch on until Aurora appears first.
        serveList(2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1);
        openStore();
        waitFor(() -> store(R.id.frLoad).getVisibility() == View.GONE);
        assertEquals("Aurora", nameAt(0));
    }

    @Test
    public void offlineStoreOffersRefreshThatLoadsOnceOnline() throws Exception {
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The original network is kept so it can be restored before the second refresh.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        openStore();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, store(R.id.frRefresh).getVisibility());
        store(R.id.tv_refresh).performClick();
        // While offline, refresh only shows the offline toast.
        assertEquals(activity.getString(R.string.offline), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        store(R.id.tv_refresh).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() >= 8);
        assertEquals(View.GONE, store(R.id.frRefresh).getVisibility());
    }

    @Test
    public void failedFetchOffersRefreshThatReloads() throws Exception {
        server.shutdown();
        openStore();
        waitFor(() -> store(R.id.frRefresh).getVisibility() == View.VISIBLE);
        startServer();
        store(R.id.tv_refresh).performClick();
        waitFor(() -> grid.getAdapter().getItemCount() >= 8);
        assertEquals("Aurora", nameAt(0));
    }

    @Test
    public void themeDetailOpensItsStorePageAndClosesOnBackOrTabChange() throws Exception {
        openStore();
        waitFor(() -> grid.getAdapter().getItemCount() >= 8);
        cell(2).performClick();
        // The detail fragment is added to frSub asynchronously through the store fragment's child
        // fragment manager.
        waitFor(() -> activity.themeFragment.getChildFragmentManager().findFragmentById(R.id.frSub) != null);
        assertEquals(View.VISIBLE, store(R.id.frSub).getVisibility());
        View detail = activity.themeFragment.getChildFragmentManager().findFragmentById(R.id.frSub).getView();
        assertEquals("Cobalt", ((TextView) detail.findViewById(R.id.tv_theme_name)).getText().toString());
        // Cobalt has three preview images, and the indicator shows one dot per image.
        assertEquals(3, ((ViewPager) detail.findViewById(R.id.viewpagerImg)).getAdapter().getCount());
        assertEquals(3, ((ViewGroup) detail.findViewById(R.id.indicator)).getChildCount());
        detail.findViewById(R.id.btn_install).performClick();
        assertEquals("market://details?id=com.example.theme.cobalt",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Back closes the open detail instead of finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, store(R.id.frSub).getVisibility());
        assertFalse(activity.isFinishing());

        cell(0).performClick();
        assertEquals(View.VISIBLE, store(R.id.frSub).getVisibility());
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(0);
        // Switching to the Apply tab also hides an open detail.
        assertEquals(View.GONE, store(R.id.frSub).getVisibility());
    }

    @Test
    public void backAsksForARatingUntilRated() {
        installMessenger();
        grantStorage();
        launch();
        // Back first shows the rate prompt. Its positive button stores rated in shared
        // preferences, so the next back finishes the activity.
        activity.onBackPressed();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rate.isShowing());
        assertFalse(activity.isFinishing());
        rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks arrive through a posted message, so idling runs the listener
        // before the second back.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
