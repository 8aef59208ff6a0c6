/*
 * Holds shared configuration as public fields and exposes the running Application instance through
 * a static getter.
 */
package com.zalrarex.pctheme.messengertheme.themeoppo;

import android.app.Application;
import android.os.Environment;

public class App extends Application {

    public String api_list = "https://themes.example/list.json";
    public String api_hot = "https://themes.example/hot.json";
    public String appName = "com.zalrarex.messenger.sms";
    public String pathName = Environment.getExternalStorageDirectory() + "/Messenging_source/";

    /**
     * Set in onCreate; getSelf returns null before the framework calls it.
     */
    private static App self;

    public static App getSelf() {
        return self;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }


}
