/*
 * Keeps a volatile application Context set by init and answers two checks: whether shared storage
 * is mounted and whether the active network is connected.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network checks for code that has no Context at hand; the services hand over the application
 * context when they start.
 */
public final class NetworkUtils {
    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        // Storing the application context rather than the caller keeps the static field from
        // holding an activity or service alive.
        appContext = context.getApplicationContext();
    }

    /** Cached files can be read while the shared storage that holds them is mounted. */
    public static boolean canUseCache() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads may start while a network is available. */
    public static boolean canDownload() {
        return isNetworkAvailable();
    }

    /** True when connected, or when no service has started yet to tell. */
    public static boolean isNetworkAvailable() {
        // Read once into a local, so a concurrent init can't change it between the null check and
        // its use.
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing manager or no active network counts as offline.
        return info != null && info.isConnected();
    }
}
