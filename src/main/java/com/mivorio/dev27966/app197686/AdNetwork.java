/*
 * Abstract base for banner networks whose default hooks report priority 0, no capacity to show and
 * no readiness, so nothing is displayed until a subclass overrides them; the lifecycle hooks
 * default to doing nothing.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner networks. Its defaults are those of a network that never shows anything;
 * a network overrides what it does.
 */
public abstract class AdNetwork {
    /** Told when this network fails, so the next fallback network can be tried. */
    FallbackListener fallbackListener;
    boolean isFallback;
    /** Set only when the instance is first built. */
    boolean passive;

    /**
     * 0 here equals AdConstants.DEFAULT_PRIORITY.
     */
    protected int getPriority() {
        return 0;
    }

    protected boolean canShowIn(Activity activity, View v) {
        return false;
    }

    protected boolean isReady() {
        return false;
    }

    /**
     * Returns false unless overridden, so callers see that nothing was placed in v.
     */
    public boolean showIn(Activity activity, ViewGroup v, int id) {
        return false;
    }

    void onDestroy(Activity activity) {
    }

    void onPause(Activity activity) {
    }

    void onResume(Activity activity) {
    }
}
