package com.mivorio.dev27966.app197686;

/** Told of every state change of a cache entry; it may be called off the main thread. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
