/*
 * A runnable check rather than an asserting test. It launches the app with the messenger installed
 * and storage granted, and waits up to 15 s for the hot list, the store grid and the installed
 * panel. It prints what the screen holds even after a timeout, then renders the window's decor
 * view into an ARGB bitmap and writes it as PNG to target/start.png.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (mvn test -Dtest=Start): the app launched as on a device with the messenger app
 * installed and storage granted; prints what the screen shows and writes target/start.png.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        installMessenger();
        grantStorage();
        launch();
        RecyclerView hot = apply(R.id.re_hot);
        RecyclerView grid = store(R.id.rList);
        try {
            // The timeout's AssertionError is caught, so the printout and the screenshot still
            // happen with whatever has loaded.
            waitFor(() -> hot.getAdapter() != null && grid.getAdapter().getItemCount() > 0
                    && apply(R.id.ll_complete).getVisibility() == View.VISIBLE);
        } catch (AssertionError e) {
            System.out.println("(still loading after 15 s)");
        }
        TabLayout tabs = activity.findViewById(R.id.tab);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab's custom label is printed, with the selected tab marked.
            System.out.println("tab " + i + ": " + ((TextView) tabs.getTabAt(i).getCustomView()).getText()
                    + (tabs.getTabAt(i).isSelected() ? " (selected)" : ""));
        }
        System.out.println("installing shown: " + (apply(R.id.ll_ins).getVisibility() == View.VISIBLE)
                + ", installed shown: " + (apply(R.id.ll_complete).getVisibility() == View.VISIBLE));
        System.out.println("apply button: " + ((Button) apply(R.id.btn_apply)).getText());
        // The hot list may still lack an adapter, which is counted as 0, while the store grid is
        // read directly.
        System.out.println("hot themes: " + (hot.getAdapter() == null ? 0 : hot.getAdapter().getItemCount())
                + ", store themes: " + grid.getAdapter().getItemCount());
        View decor = activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view's laid-out width and height. Native graphics mode
        // makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Glide cross-fades from the placeholder from the first draw on: let it end, then draw again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        decor.draw(new Canvas(bitmap));
        // Quality 100 is passed, but PNG is lossless, so the quality argument has no effect.
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }
}
