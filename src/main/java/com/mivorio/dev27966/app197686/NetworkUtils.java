package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand; the services hand over the application
 * context when they start.
 */
public final class NetworkUtils {
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /** Cached files may always be played. */
    public static boolean canUseCache() {
        return true;
    }

    /** Queued downloads may start while a network is available. */
    public static boolean canDownload() {
        return isNetworkAvailable();
    }

    /** True when connected, or when no service has started yet to tell. */
    public static boolean isNetworkAvailable() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
