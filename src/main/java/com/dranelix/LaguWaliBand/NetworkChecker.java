/*
 * Answers whether the device has a network through the active NetworkInfo. The Context comes from
 * ActivityThread.currentApplication, reached by reflection, so callers pass none. If reflection
 * fails, or there is no application or manager, both checks return false.
 */
package com.dranelix.LaguWaliBand;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network. Its callers have no Context, so it asks the running
 * application's.
 */
public class NetworkChecker {

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        // isAvailable means a connection could be made, while isConnected below needs one that is
        // up now. A network can therefore pass this check and fail that one.
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        try {
            // invoke is called with a null receiver because currentApplication is a static method.
            // It returns null before an application exists.
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = application == null ? null
                    : (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager != null ? manager.getActiveNetworkInfo() : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
