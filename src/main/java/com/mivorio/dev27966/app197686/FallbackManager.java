/*
 * Keeps one lazily created instance of each fallback ad network in static fields and picks the
 * next one to try when called through FallbackListener. getNextFallbackNetwork walks numbered
 * slots upward from a shared static cursor. It creates the network bound to the first enabled slot
 * it meets, links that network back to this manager and offers it a view found under the given
 * root. resetFallbackIndex rewinds the cursor to 0, so a new fallback sequence should begin with
 * it. The static lifecycle methods forward destroy, pause and resume to whichever networks exist
 * so far.
 */
package com.mivorio.dev27966.app197686;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackListener {

    /**
     * Each field stays null until getNextFallbackNetwork first selects that network, and is then
     * reused for all later selections and lifecycle calls.
     */
    private static BlankAdNetwork blankNetwork;
    private static NullAdNetwork nullNetwork;
    private static TextAdNetwork textNetwork;
    private static ClAdNetwork clNetwork;
    private static BzAdNetwork bzNetwork;
    private static CaAdNetwork caNetwork;
    private static NullAdNetworkE nullNetworkE;
    private static DuAdNetwork duNetwork;
    private static NullAdNetworkD nullNetworkD;
    private static NullAdNetworkC nullNetworkC;
    private static DyAdNetwork dyNetwork;

    /**
     * Per-network switches read by getNextFallbackNetwork and by the static block that sizes the
     * slot range; a network whose flag is false is never created here.
     */
    private static boolean blankEnabled;
    private static boolean nullEnabled;
    private static boolean textEnabled;
    private static boolean clEnabled;
    private static boolean bzEnabled;
    private static boolean caEnabled;
    private static boolean nullEEnabled;
    private static boolean duEnabled;
    private static boolean nullDEnabled;
    private static boolean nullCEnabled;
    private static boolean dyEnabled;
    /**
     * When true, the blank network is left out of both the slot count and the slot search, even if
     * blankEnabled is set.
     */
    private static boolean excludeBlank;

    /**
     * Computed once when the class is initialized, from the flag values at that moment; later
     * changes to the flags do not update it.
     */
    private static final boolean anyEnabled = blankEnabled || nullEnabled || textEnabled || clEnabled || bzEnabled || caEnabled || nullEEnabled || duEnabled || nullDEnabled || nullCEnabled || dyEnabled;

    private static int blankIndex = -1;
    private static int nullIndex = -1;
    private static int textIndex = -1;
    private static int clIndex = -1;
    private static int bzIndex = -1;
    private static int caIndex = 0;
    private static int nullEIndex = -1;
    private static int duIndex = -1;
    private static int nullDIndex = -1;
    private static int nullCIndex = -1;
    private static int dyIndex = -1;
    private static int blankLastIndex = -1;
    private static int nullLastIndex = -1;
    private static int textLastIndex = -1;
    private static int clLastIndex = -1;
    private static int bzLastIndex = -1;
    private static int caLastIndex = -1;
    private static int nullELastIndex = -1;
    private static int duLastIndex = -1;
    private static int nullDLastIndex = -1;
    private static int nullCLastIndex = -1;
    private static int dyLastIndex = -1;
    private static boolean initialized = false;

    /**
     * Forwards destroy to every created network in declaration order and skips null fields. The
     * fields are not cleared, so later pause and resume calls still reach the same instances;
     * onPauseAll and onResumeAll follow the same order.
     */
    static void onDestroyAll(Activity activity) {
        if (blankNetwork != null) {
            blankNetwork.onDestroy(activity);
        }
        if (nullNetwork != null) {
            nullNetwork.onDestroy(activity);
        }
        if (textNetwork != null) {
            textNetwork.onDestroy(activity);
        }
        if (clNetwork != null) {
            clNetwork.onDestroy(activity);
        }
        if (bzNetwork != null) {
            bzNetwork.onDestroy(activity);
        }
        if (caNetwork != null) {
            caNetwork.onDestroy(activity);
        }
        if (nullNetworkE != null) {
            nullNetworkE.onDestroy(activity);
        }
        if (duNetwork != null) {
            duNetwork.onDestroy(activity);
        }
        if (nullNetworkD != null) {
            nullNetworkD.onDestroy(activity);
        }
        if (nullNetworkC != null) {
            nullNetworkC.onDestroy(activity);
        }
        if (dyNetwork != null) {
            dyNetwork.onDestroy(activity);
        }
    }

    /**
     * Has no body, as do onStartAll and onStopAll; only destroy, pause and resume are forwarded to
     * the networks.
     */
    static void onCreateAll() {
    }

    static void onPauseAll(Activity activity) {
        if (blankNetwork != null) {
            blankNetwork.onPause(activity);
        }
        if (nullNetwork != null) {
            nullNetwork.onPause(activity);
        }
        if (textNetwork != null) {
            textNetwork.onPause(activity);
        }
        if (clNetwork != null) {
            clNetwork.onPause(activity);
        }
        if (bzNetwork != null) {
            bzNetwork.onPause(activity);
        }
        if (caNetwork != null) {
            caNetwork.onPause(activity);
        }
        if (nullNetworkE != null) {
            nullNetworkE.onPause(activity);
        }
        if (duNetwork != null) {
            duNetwork.onPause(activity);
        }
        if (nullNetworkD != null) {
            nullNetworkD.onPause(activity);
        }
        if (nullNetworkC != null) {
            nullNetworkC.onPause(activity);
        }
        if (dyNetwork != null) {
            dyNetwork.onPause(activity);
        }
    }

    static void onStartAll() {
    }

    static void onResumeAll(Activity activity) {
        if (blankNetwork != null) {
            blankNetwork.onResume(activity);
        }
        if (nullNetwork != null) {
            nullNetwork.onResume(activity);
        }
        if (textNetwork != null) {
            textNetwork.onResume(activity);
        }
        if (clNetwork != null) {
            clNetwork.onResume(activity);
        }
        if (bzNetwork != null) {
            bzNetwork.onResume(activity);
        }
        if (caNetwork != null) {
            caNetwork.onResume(activity);
        }
        if (nullNetworkE != null) {
            nullNetworkE.onResume(activity);
        }
        if (duNetwork != null) {
            duNetwork.onResume(activity);
        }
        if (nullNetworkD != null) {
            nullNetworkD.onResume(activity);
        }
        if (nullNetworkC != null) {
            nullNetworkC.onResume(activity);
        }
        if (dyNetwork != null) {
            dyNetwork.onResume(activity);
        }
    }

    static void onStopAll() {
    }

    /**
     * Slot cursor shared by every FallbackManager instance because it is static; it starts at 0
     * and is advanced by getNextFallbackNetwork.
     */
    private static int currentFallbackIndex;

    /**
     * Rewinds the shared cursor, so the next search starts again at slot 1.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    private static final int maxFallbackIndex;

    static {
        // Sets the inclusive upper bound of the slot search once, at class initialization. It
        // counts enabled networks, leaving out blank when excludeBlank is set, and never lets the
        // bound drop below 9. For example, three enabled networks give Math.max(3, 9) = 9, while
        // all eleven enabled with blank included give 11.
        int max = 0;
        if (blankEnabled && !excludeBlank) max += 1;
        if (nullEnabled) max += 1;
        if (textEnabled) max += 1;
        if (clEnabled) max += 1;
        if (bzEnabled) max += 1;
        if (caEnabled) max += 1;
        if (nullEEnabled) max += 1;
        if (duEnabled) max += 1;
        if (nullDEnabled) max += 1;
        if (nullCEnabled) max += 1;
        if (dyEnabled) max += 1;

        maxFallbackIndex = Math.max(max, 9);
    }

    /**
     * A null root returns at once without moving the cursor.
     */
    @Override
    public final void getNextFallbackNetwork(Activity activity, View root) {
        if (root != null) {
            // Stays null when no enabled network owns any slot from the cursor up to
            // maxFallbackIndex; nothing is then offered, though the cursor has still moved forward
            // by one.
            AdNetwork next = null;

            // Search upward from the next index for an enabled network assigned to that slot
            for (int i = ++currentFallbackIndex; i <= maxFallbackIndex; i++) {
                // For each slot the branches are tested in this order, so the first enabled
                // network whose slot equals i wins. The cursor is set to that slot, so the next
                // call starts just past it.
                if (blankEnabled && !excludeBlank && i == -1) {
                    currentFallbackIndex = i;
                    if (blankNetwork == null) {
                        blankNetwork = new BlankAdNetwork(R.layout.ad_blank);
                    }
                    next = blankNetwork;
                    break;
                } else if (nullEnabled && i == 1) {
                    currentFallbackIndex = i;
                    if (nullNetwork == null) {
                        nullNetwork = new NullAdNetwork();
                    }
                    next = nullNetwork;
                    break;
                } else if (textEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (textNetwork == null) textNetwork = new TextAdNetwork("");
                    next = textNetwork;
                    break;
                } else if (clEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (clNetwork == null) clNetwork = new ClAdNetwork();
                    next = clNetwork;
                    break;
                } else if (bzEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (bzNetwork == null) bzNetwork = new BzAdNetwork();
                    next = bzNetwork;
                    break;
                } else if (caEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (caNetwork == null) caNetwork = new CaAdNetwork();
                    next = caNetwork;
                    break;
                } else if (nullEEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (nullNetworkE == null) nullNetworkE = new NullAdNetworkE();
                    next = nullNetworkE;
                    break;
                } else if (duEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (duNetwork == null) duNetwork = new DuAdNetwork();
                    next = duNetwork;
                    break;
                } else if (nullDEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (nullNetworkD == null) nullNetworkD = new NullAdNetworkD();
                    next = nullNetworkD;
                    break;
                } else if (nullCEnabled && i == -1) {
                    currentFallbackIndex = i;
                    if (nullNetworkC == null) {
                        nullNetworkC = new NullAdNetworkC();
                        // Set only when the instance is first created; a reused instance is not
                        // set again here.
                        nullNetworkC.passive = true;
                    }
                    next = nullNetworkC;
                    break;
                } else if (dyEnabled && i == 2) {
                    currentFallbackIndex = i;
                    if (dyNetwork == null) {
                        dyNetwork = new DyAdNetwork();
                    }
                    next = dyNetwork;
                    break;
                }
            }

            // The listener and fallback flag are stored before the network is offered a view, so
            // both are in place when canShowIn runs.
            if (next != null) {
                next.fallbackListener = this;
                next.isFallback = true;
            }
            if (next != null) {
                // The view is looked up under root with the network's getPriority value. That
                // value is 0 for NullAdNetwork and NullAdNetworkC, D and E. If no view is found,
                // the network is not offered one.
                final View v = ViewUtils.findView(root, next.getPriority());
                if (v != null) {
                    // The boolean result is not used here, so the call matters only for what the
                    // network does inside it.
                    next.canShowIn(activity, v);
                }
            }
        }
    }
}
