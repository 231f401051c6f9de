/*
 * An AdNetwork stub whose priority is 0 and whose readiness and show checks all return false, so
 * selecting it shows nothing.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullAdNetworkD extends AdNetwork {
    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    protected boolean	canShowIn(Activity activity, View v) {
        return false;
    }

    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    public boolean showIn(Activity activity, ViewGroup v, int id) {
        return false;
    }

}
