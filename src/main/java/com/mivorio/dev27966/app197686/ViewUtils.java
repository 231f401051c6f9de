/*
 * Finds a view by an int tag beneath a root view.
 */
package com.mivorio.dev27966.app197686;

import android.view.View;

final class ViewUtils {
    private ViewUtils() {
    }

    /** The view under root tagged with key, or null. */
    static View findView(View root, int key) {
        // The int is boxed to an Integer and matched with equals, so only a view whose tag is an
        // Integer with the same value is found, and the root itself can match.
        return root.findViewWithTag(key);
    }
}
