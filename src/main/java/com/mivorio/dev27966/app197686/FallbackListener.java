/*
 * Callbacks to reset a fallback index or advance with an activity and view.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.view.View;

interface FallbackListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View root);
}
