/*
 * Declares only abstract hooks: a priority, checks for whether an interstitial can show in an
 * activity and whether it is available, loaded or ready, and a reset.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.content.Context;

/**
 * Base of the interstitial helpers.
 */
public abstract class InterstitialHelperBase {
    protected abstract int getPriority();

    protected abstract boolean canShowIn(Activity activity);

    protected abstract boolean isAvailable(Context context);

    protected abstract boolean isLoaded(Activity activity);

    protected abstract void reset();

    protected abstract boolean isReady();
}
