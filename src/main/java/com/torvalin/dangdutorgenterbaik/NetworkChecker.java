/*
 * Reports whether the device has a connected active network, using a static Context that another
 * class must set.
 */
package com.torvalin.dangdutorgenterbaik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * AudioCacheService hands its application context over in onCreate.
 */
final class NetworkChecker {
    /**
     * isConnected dereferences it, so a call before it is set throws NullPointerException.
     */
    static Context context;

    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo is null with no active network; the error test sets exactly that to
        // make enqueueDownload fail.
        return info != null && info.isConnected();
    }
}
