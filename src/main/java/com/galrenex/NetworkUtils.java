package com.galrenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. AudioCacheService.onCreate sets the context before any check.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        NetworkUtils.context = context;
    }

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
