/*
 * Stand-in for the maker's outside library com.startapp.build, which no registry serves: a small
 * rate prompt. Until the user has rated, showRate shows it and returns true; Rate opens this app's
 * store page and remembers that, Exit finishes the activity. Once rated, showRate returns false.
 */
package com.startapp.build;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateDialog {

    private final Activity activity;
    private final SharedPreferences preferences;

    private RateDialog(Activity activity) {
        this.activity = activity;
        this.preferences = activity.getSharedPreferences("rate_dialog", Activity.MODE_PRIVATE);
    }

    public static RateDialog build(Activity activity) {
        return new RateDialog(activity);
    }

    public boolean showRate() {
        if (preferences.getBoolean("rated", false)) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Do you like this theme? Please rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preferences.edit().putBoolean("rated", true).apply();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
        return true;
    }
}
