/*
 * Hands out increasing ints from an AtomicInteger, starting at 1, unique across threads.
 */
package com.mivorio.dev27966.app197686;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-unique request codes, so PendingIntents that differ only in extras stay apart. */
public final class NotificationIds {
    private static final AtomicInteger next = new AtomicInteger(1);

    private NotificationIds() {
    }

    public static int nextId() {
        // Returns the value from before the increment: 1, then 2, then 3.
        return next.getAndIncrement();
    }
}
