/*
 * Holds one volatile flag: once cancel() sets it, every later isCancelled() call on any thread
 * sees true, and it is never reset.
 */
package com.mivorio.dev27966.app197686;

/** A cancel token: cancelled on one thread, polled by the work on another. */
public abstract class DownloadTask {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
