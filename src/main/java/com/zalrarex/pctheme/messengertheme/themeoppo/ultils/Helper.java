/*
 * Shared utilities behind a lazily built singleton: a network check, and theme install and apply
 * state kept as files in a Messenging_source folder on external storage. It also builds store and
 * launch intents, reads display metrics and parses theme entries from JSON. startApply writes this
 * app's folder path into config.txt and broadcasts a change; checkApply reads that line back, and
 * startCancel deletes it and broadcasts again. System services and contexts come from
 * App.getSelf().
 */
package com.zalrarex.pctheme.messengertheme.themeoppo.ultils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zalrarex.pctheme.messengertheme.themeoppo.App;
import com.zalrarex.pctheme.messengertheme.themeoppo.R;
import com.zalrarex.pctheme.messengertheme.themeoppo.model.ItemTheme;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Helper {
    private static Helper instance;

    public static Helper getInstance() {
        if (instance == null) instance = new Helper();
        return instance;
    }

    /**
     * Needs App.getSelf() to be ready when the first instance is built.
     */
    private WindowManager windowManager = (WindowManager) App.getSelf().getSystemService(Context.WINDOW_SERVICE);

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) App.getSelf()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online, so a request can still fail after
        // this returns true.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * True when the first line of config.txt contains this app's package name, which is what
     * startApply writes. A missing or unreadable file, or an empty one whose first line is null,
     * ends in the catch and gives false.
     */
    public boolean checkApply() {
        boolean result = false;
        File file = new File(Environment.getExternalStorageDirectory() + "/Messenging_source/config.txt");
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String re = reader.readLine();
            reader.close();
            if (re.contains(App.getSelf().getPackageName())) result = true;
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Folder listing cached by checkThemeInstall; later calls see new folders only after it is set
     * back to null.
     */
    public String[] listFile;

    /**
     * A theme counts as installed when an entry in the folder has exactly the name pkg.
     */
    public boolean checkThemeInstall(String pkg) {
        boolean result = false;
        if (listFile == null) {
            File file = new File(Environment.getExternalStorageDirectory() + "/Messenging_source/");
            listFile = file.list();
        }
        // the folder may not exist yet
        if (listFile == null) {
            return result;
        }
        for (int i = 0; i < listFile.length; i++) {
            Log.e("list file:", listFile[i]);
            if (!pkg.equals(listFile[i])) {
                continue;
            }
            result = true;
            break;
        }
        return result;
    }

    /**
     * Returns true at once when an installed package matches App.appName, ignoring case. Otherwise
     * it shows a dialog and returns false without waiting for an answer: cancelling the dialog or
     * pressing its cancel button finishes the activity, and the ok button opens the store for that
     * package.
     */
    public boolean checkInstallApps(final Activity context) {
        List<PackageInfo> list = context.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA);
        for (PackageInfo p : list) {
            if (p.packageName.equalsIgnoreCase(App.getSelf().appName)) return true;
        }
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_theme);
        try {
            // A failed image load is ignored so that the dialog still appears.
            Glide.with(context).load(R.drawable.pop_ask).into((ImageView) dialog.findViewById(R.id.im));
        } catch (Exception e) {
        }
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                context.finish();
            }
        });
        FrameLayout cancel = dialog.findViewById(R.id.cancel);
        FrameLayout install = dialog.findViewById(R.id.ok);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToStore(App.getSelf().appName);
            }
        });
        dialog.show();
        return false;
    }

    public void goToStore(String pkg) {
        Uri uri = Uri.parse("market://details?id=" + pkg);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an Activity.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            App.getSelf().startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri
                    .parse("http://play.google.com/store/apps/details?id=" + pkg));
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getSelf().startActivity(intent1);
        }
    }

    public void goToApps(String pkg) {
        Intent launchIntent = App.getSelf().getPackageManager()
                .getLaunchIntentForPackage(pkg);
        // Returns quietly when the package is not installed or has no launcher entry.
        if (launchIntent == null) return;
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getSelf().startActivity(launchIntent);
    }

    public DisplayMetrics getDisplayMetric() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Uses the WindowManager fetched when the singleton was built.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * Deletes config.txt and broadcasts only if the file existed, so a second call does nothing.
     */
    public void startCancel() {
        File file = new File(Environment.getExternalStorageDirectory() + "/Messenging_source/config.txt");
        if (file.exists()) {
            file.delete();
            App.getSelf().sendBroadcast(new Intent("com.z.action.changetheme"));
        }
    }

    /**
     * Creates the folder when needed, then overwrites config.txt with the path of this app's
     * subfolder, ending in a slash, and broadcasts. Because that path contains the package name,
     * checkApply returns true afterwards. A write error is logged and no broadcast is sent.
     */
    public void startApply() {
        File file = new File(Environment.getExternalStorageDirectory() + "/Messenging_source/config.txt");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(Environment.getExternalStorageDirectory() + "/Messenging_source/" + App.getSelf().getPackageName() + "/");
            writer.close();
            App.getSelf().sendBroadcast(new Intent("com.z.action.changetheme"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Missing keys leave the name or package empty and the icon array null. A key holding the
     * wrong type throws, and because itemTheme is assigned only after parsing, the result is then
     * null. Example: a number under the icon key fails getJSONArray and returns null, while an
     * object with only a name gives a theme with an empty package.
     */
    public ItemTheme getItemTheme(JSONObject object) {
        ItemTheme itemTheme = null;
        if (object == null) return itemTheme;
        String pkg = "", name = "";
        String[] icon = null;
        try {
            if (object.has("name")) name = object.getString("name");
            if (object.has("pkg")) pkg = object.getString("pkg");
            if (object.has("icon")) {
                JSONArray arrayIcon = object.getJSONArray("icon");
                icon = new String[arrayIcon.length()];
                for (int i = 0; i < arrayIcon.length(); i++) {
                    icon[i] = arrayIcon.getString(i);
                }
            }
            itemTheme = new ItemTheme(name, pkg, icon);
            Log.e("THEMEEEEEEEE", "theme load:" + name);
        } catch (Exception e) {
            Log.e("errrrrrrrrr", "parser itemtheme" + e.toString());
        }
        return itemTheme;
    }

    /**
     * True when a file or folder exists at App.pathName followed by this app's package name.
     */
    public boolean checkInstall() {
        File file = new File(App.getSelf().pathName + App.getSelf().getPackageName());
        return file.exists();
    }
}
