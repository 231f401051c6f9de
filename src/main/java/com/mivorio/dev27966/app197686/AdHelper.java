/*
 * Static entry point that forwards every ad request and reset to one FallbackManager, so all
 * screens walk the same fallback order and share its position.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Glue between the screens and the ad networks. Every network is off, so no banner is shown and
 * the ad layout stays empty.
 */
public final class AdHelper {
    /**
     * One instance for the whole class, so a reset from any screen affects the next load on every
     * other screen.
     */
    private static final FallbackManager fallbackManager = new FallbackManager();

    private AdHelper() {
    }

    /** Asks the next enabled network to fill adLayout, which may be null. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        fallbackManager.getNextFallbackNetwork(activity, adLayout);
    }

    /** The next load starts again from the first network. */
    public static void reset() {
        fallbackManager.resetFallbackIndex();
    }
}
