/*
 * Starts a stored Animation on a View when run, and can be posted to run later. The View is held
 * weakly, so a pending task does not keep it alive.
 */
package com.mivorio.dev27966.app197686;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    /**
     * Weak, so the View can be collected before run; run then does nothing.
     */
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View v, final Animation a) {
        viewRef = new WeakReference<View>(v);
        animation = a;
    }

    @Override
    public final void run() {
        final View v = viewRef.get();
        final Animation a = animation;
        if (v != null && a != null) {
            // Don't start the animation for Views that have been GONED
            if (v.getVisibility() == View.GONE) {
                return;
            }
            v.startAnimation(a);
        }
    }
}
