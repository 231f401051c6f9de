/*
 * Holds per-URL cache fields (state, completion, file name, playback position, temp path) as
 * volatile fields that threads read and write without locks.
 */
package com.mivorio.dev27966.app197686;

/** The cache entry of one URL. */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() always returns this single instance, so every URL without an entry shares one
     * object.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    /** True once the file is completely downloaded. */
    public volatile boolean finished;
    /** Name of the file in the cache directory, or null when none was given yet. */
    public volatile String fileName;
    /** The stored playback position. */
    volatile int progress;
    volatile String tempPath;

    /** An item for a URL that has no entry. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
