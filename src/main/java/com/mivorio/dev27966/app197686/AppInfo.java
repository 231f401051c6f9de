/*
 * Reads the app label's resource id from the application info and resolves that id to its text.
 */
package com.mivorio.dev27966.app197686;

import android.content.Context;

/** The app's own title, for texts that name the app. */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppTitle(Context context, int titleId) {
        return context.getString(titleId);
    }
}
