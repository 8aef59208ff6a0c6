/*
 * Reports whether both the external storage read and write permissions are granted.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionManager {
    public static String[] perList = new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean checkExternal(Context context){
        // Below API 23, permissions are granted at install, so the check passes without looking.
        if(Build.VERSION.SDK_INT>=23){
            // Returns false at the first missing permission; true only if every entry in perList
            // is granted.
            for (String per : perList){
                if(ActivityCompat.checkSelfPermission(context,per)!= PackageManager.PERMISSION_GRANTED)
                    return false;
            }
        }
        return true;
    }
}
