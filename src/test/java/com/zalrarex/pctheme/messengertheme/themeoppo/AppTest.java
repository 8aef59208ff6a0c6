package com.zalrarex.pctheme.messengertheme.themeoppo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.zalrarex.pctheme.messengertheme.themeoppo.fragment.ThemeFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import themeserver.ThemeServer;

/**
 * Runs the app as a device would: the theme server's stand-in on loopback, MainActivity launched
 * through resume. The device's part (the messenger app, storage permission) is each test's choice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * The package the app looks for. Tests build the expected store links and launcher component
     * from it.
     */
    static final String MESSENGER = "com.zalrarex.messenger.sms";

    protected ThemeServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Starts a new stand-in serving stubs/themes. */
    @Before
    public void startServer() throws Exception {
        // The path is relative to the working directory, so tests must run from the folder that
        // holds stubs.
        server = new ThemeServer(new File("stubs/themes"));
        server.start();
    }

    /** Restarts the stand-in on a copy of stubs/themes in which the named file holds body. */
    protected void serve(String name, String body) throws Exception {
        server.shutdown();
        File folder = Files.createTempDirectory("themes").toFile();
        // Only the top level is copied; a subfolder arrives empty.
        for (File file : new File("stubs/themes").listFiles()) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        // Replaces the file of that name or adds it. The body is written in the platform charset.
        Files.write(new File(folder, name).toPath(), body.getBytes());
        server = new ThemeServer(folder);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Without a launch there is no activity, so only the server is stopped.
        if (controller != null) close();
        else server.shutdown();
    }

    /**
     * Destroys the activity, then stops the stand-in, once the store's work is over: its fetches
     * and page checks run on threads of their own and post through the one EventBus, which a later
     * activity shares. What they posted runs first (EventBus's main-thread poster stalls on a
     * dropped message).
     */
    protected void close() throws Exception {
        int[] quiet = {0};
        // Counts checks in a row that find no such thread, and any busy check resets it to 0. The
        // wait ends on the fourth quiet check, at least three 20 ms sleeps after the last work.
        waitFor(() -> (quiet[0] = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().startsWith(ThemeFragment.class.getName())
                        || e.getClassName().equals("okhttp3.RealCall$AsyncCall"))) ? 0 : quiet[0] + 1) > 3);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        server.shutdown();
    }

    protected void relaunch() throws Exception {
        close();
        // A new server on stubs/themes itself; a folder given to serve() does not carry over.
        startServer();
        launch();
    }

    protected void installMessenger() {
        ComponentName launcher = new ComponentName(MESSENGER, MESSENGER + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    protected void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionManager.perList);
    }

    protected void launch() {
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected <T extends View> T apply(int id) {
        // Throws if the fragment's view does not exist yet.
        return activity.applyFragment.getView().findViewById(id);
    }

    protected <T extends View> T store(int id) {
        return activity.themeFragment.getView().findViewById(id);
    }

    /** Runs the main looper, frames included, until the condition holds; fails after 15 s. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // fail throws AssertionError, which a caller may catch to go on.
            if (System.currentTimeMillis() > end) fail("timed out");
            // Each pass moves the looper clock 50 ms and sleeps 20 ms of real time so that
            // background threads can finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
