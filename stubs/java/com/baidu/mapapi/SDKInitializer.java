// Stand-in for the Baidu map SDK's SDKInitializer in this project: keeps the application context,
// which MKOfflineMap uses for its files dir.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    public static void initialize(Context c) {
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
