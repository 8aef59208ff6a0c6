/*
 * Drives the messenger check and the Apply tab end to end through AppTest's helpers. Each test
 * decides whether the messenger app is installed and storage is granted, then launches
 * MainActivity and asserts on dialogs, started intents, broadcasts, toasts and views. The bundled
 * theme copy is compared with the app's data assets under Messenging_source on external storage,
 * the apply state goes through its config.txt, and the hot list comes from the HTTPS server
 * started before each test. Wherever work finishes asynchronously, the test idles the main looper
 * or polls with waitFor.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tmall.ultraviewpager.UltraViewPager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The messenger check and the Apply tab. */
public class ApplyTest extends AppTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app copies its theme into a subfolder of this folder named after the package and keeps
     * config.txt here, so tests read from it and plant files in it.
     */
    final File source = new File(Environment.getExternalStorageDirectory(), "Messenging_source");

    @Test
    public void missingMessengerAsksToInstallItFromTheStore() throws Exception {
        grantStorage();
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ok).performClick();
        // Clicking OK must start a view intent on the market URI for the messenger package, while
        // the activity stays open until the dialog is cancelled.
        assertEquals("market://details?id=" + MESSENGER, shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());
        dialog.cancel();
        // Dialog.cancel posts its cancel message, so the looper has to run before the cancel
        // listener can finish the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAStoreAppTheStorePageOpensOnTheWeb() {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checks on, starting an intent that no registered activity resolves throws.
        // The market URI therefore fails, and the app must fall back to the http store link, which
        // only the browser registered above handles.
        shadowOf(app).checkActivities(true);
        grantStorage();
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=" + MESSENGER,
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancellingTheInstallQuestionFinishes() {
        grantStorage();
        launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void installedMessengerAsksNothing() {
        installMessenger();
        grantStorage();
        launch();
        // With the messenger's launcher registered, no dialog of any kind may appear.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void copiesTheBundledThemeOnce() throws Exception {
        installMessenger();
        grantStorage();
        launch();
        // The copy finishes asynchronously, so the test polls until the installed panel shows.
        waitFor(() -> apply(R.id.ll_complete).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, apply(R.id.ll_ins).getVisibility());
        // The status line is compared verbatim with the text the app leaves there after copying.
        assertEquals("Install.......2 / 3", ((TextView) apply(R.id.st)).getText().toString());
        String[] copied = new File(source, app.getPackageName()).list();
        Arrays.sort(copied);
        // File.list returns names in no defined order, hence the sort before comparing with the
        // asset listing.
        assertArrayEquals(app.getAssets().list("data"), copied);

        // After the relaunch the installed panel must be visible at once, with no waitFor, so the
        // earlier copy is recognized rather than awaited again.
        relaunch();
        assertEquals(View.VISIBLE, apply(R.id.ll_complete).getVisibility());
    }

    @Test
    public void failedCopyIsNotShownAsInstalled() throws Exception {
        installMessenger();
        grantStorage();
        source.getParentFile().mkdirs();
        // An empty regular file at the folder's own path means the folder can't be created, which
        // forces the copy to fail.
        Files.write(source.toPath(), new byte[0]);
        launch();
        waitFor(() -> ((TextView) apply(R.id.st)).getText().toString().equals("Install failed!"));
        assertEquals(View.GONE, apply(R.id.ll_complete).getVisibility());
    }

    /** Launches without storage permission; returns the code of the request the user sees (the first). */
    private int launchAskingForStorage() {
        // Collects every request code the app passes during launch.
        List<Integer> codes = new ArrayList<>();
        // Intercepts ActivityCompat.requestPermissions to check the requested list and capture its
        // code. Returning false lets the normal request go on as well.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            @Override
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                assertArrayEquals(PermissionManager.perList, permissions);
                codes.add(requestCode);
                return false;
            }

            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        launch();
        // The delegate is static, so it is cleared right after launch to keep it out of later
        // requests and tests.
        ActivityCompat.setPermissionCompatDelegate(null);
        return codes.get(0);
    }

    @Test
    public void grantingStorageReadsTheApplyStateAndCopies() throws Exception {
        installMessenger();
        // Before the grant, nothing is installed. A config.txt pointing at this app's folder is
        // then planted, standing for a theme already applied, which the app must read once
        // permission arrives.
        int request = launchAskingForStorage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, apply(R.id.ll_complete).getVisibility());
        source.mkdirs();
        Files.write(new File(source, "config.txt").toPath(), (source + "/" + app.getPackageName() + "/").getBytes());
        grantStorage();
        // The result is delivered by hand with the captured code and both permissions granted, as
        // the system would after the dialog.
        activity.onRequestPermissionsResult(request, PermissionManager.perList,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("Cancel Apply", ((Button) apply(R.id.btn_apply)).getText().toString());
        // A pause and resume cycle follows the grant before the copy is awaited.
        controller.pause().resume();
        waitFor(() -> apply(R.id.ll_complete).getVisibility() == View.VISIBLE);
        assertTrue(new File(source, app.getPackageName() + "/background.png").isFile());
    }

    @Test
    public void deniedStorageCopiesNothing() throws Exception {
        installMessenger();
        int request = launchAskingForStorage();
        // Denying one of the two permissions already counts as a refusal.
        activity.onRequestPermissionsResult(request, PermissionManager.perList,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Error Permission denail!", ShadowToast.getTextOfLatestToast());
        // The sleep and the idle give any background copy time to start and post before the test
        // asserts that nothing was written.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, apply(R.id.ll_complete).getVisibility());
        assertFalse(new File(source, app.getPackageName()).exists());
    }

    @Test
    public void applyAndCancelApplySwitchTheTheme() throws Exception {
        installMessenger();
        grantStorage();
        launch();
        Button button = apply(R.id.btn_apply);
        assertEquals("Apply", button.getText().toString());
        button.performClick();
        assertEquals("Cancel Apply", button.getText().toString());
        File config = new File(source, "config.txt");
        // The first line of config.txt must be this app's theme folder path, ending in a slash.
        assertEquals(source + "/" + app.getPackageName() + "/", Files.readAllLines(config.toPath()).get(0));
        assertEquals("com.z.action.changetheme", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(MESSENGER, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        relaunch();
        button = apply(R.id.btn_apply);
        assertEquals("Cancel Apply", button.getText().toString());
        button.performClick();
        assertEquals("Apply", button.getText().toString());
        assertFalse(config.exists());
        // The broadcast history lives on the application, not the activity, so it survives the
        // relaunch: apply plus cancel make 2.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void applyWorksWhenTheMessengerHasNoLauncher() {
        // Only a package record is installed, with no launcher activity, and applying must still
        // write config.txt and switch the button.
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = MESSENGER;
        shadowOf(app.getPackageManager()).installPackage(messenger);
        grantStorage();
        launch();
        Button button = apply(R.id.btn_apply);
        button.performClick();
        assertEquals("Cancel Apply", button.getText().toString());
        assertTrue(new File(source, "config.txt").isFile());
    }

    @Test
    public void previewCarouselStartsOnTheMiddleAsset() {
        installMessenger();
        grantStorage();
        launch();
        UltraViewPager carousel = apply(R.id.view_pager);
        assertEquals(3, carousel.getAdapter().getCount());
        // The carousel holds three preview pages and opens on index 1, the middle one.
        assertEquals(1, carousel.getCurrentItem());
    }

    @Test
    public void hotThemesShowAndOpenTheirStorePage() throws Exception {
        installMessenger();
        grantStorage();
        launch();
        RecyclerView hot = apply(R.id.re_hot);
        // Waits until the third row is bound, so every row exists before the click.
        waitFor(() -> hot.getAdapter() != null && hot.findViewHolderForAdapterPosition(2) != null);
        assertEquals(3, hot.getAdapter().getItemCount());
        assertEquals(View.GONE, apply(R.id.frLoad).getVisibility());
        hot.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Row 1 of the served hot list is Cobalt, and clicking it opens the market URI for its
        // package.
        assertEquals("market://details?id=com.example.theme.cobalt", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void offlineHotListToastsAndOffersRefresh() {
        installMessenger();
        grantStorage();
        // A null active network is how the app is made to see itself offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertTrue(ShadowToast.showedToast("You are offline!"));
        assertEquals(View.VISIBLE, apply(R.id.frRefresh).getVisibility());
    }

    @Test
    public void failedHotFetchOffersRefreshThatReloads() throws Exception {
        // The first fetch fails because the server is down; restarting it before the refresh click
        // lets the reload succeed.
        server.shutdown();
        installMessenger();
        grantStorage();
        launch();
        waitFor(() -> apply(R.id.frRefresh).getVisibility() == View.VISIBLE);
        startServer();
        apply(R.id.tv_refresh).performClick();
        RecyclerView hot = apply(R.id.re_hot);
        waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getItemCount() == 3);
        assertEquals(View.GONE, apply(R.id.frRefresh).getVisibility());
    }

    @Test
    public void unreadableHotListOffersRefresh() throws Exception {
        // A body that isn't JSON must leave the list without an adapter and show refresh instead
        // of the spinner.
        serve("hot.json", "<html>");
        installMessenger();
        grantStorage();
        launch();
        waitFor(() -> apply(R.id.frRefresh).getVisibility() == View.VISIBLE);
        assertNull(((RecyclerView) apply(R.id.re_hot)).getAdapter());
        assertEquals(View.GONE, apply(R.id.frLoad).getVisibility());
    }
}
