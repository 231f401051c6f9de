package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.content.Context;

/**
 * An InterstitialHelperBase using the default priority whose availability, loaded, ready and
 * canShowIn checks all return false, so it can never be shown.
 */
public final class NullInterstitialAdA extends InterstitialHelperBase {
    @Override
    protected int getPriority() {
        return AdConstants.DEFAULT_PRIORITY;
    }

    @Override
    protected boolean canShowIn(Activity activity) {
        return false;
    }

    @Override
    protected boolean isAvailable(Context context) {
        return false;
    }

    @Override
    protected boolean isLoaded(Activity activity) {
        return false;
    }

    /**
     * Nothing to clear, since the class holds no state.
     */
    @Override
    protected void reset() {
    }

    @Override
    protected boolean isReady() {
        return false;
    }
}
