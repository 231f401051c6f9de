package com.mivorio.dev27966.app197686;

/** Marks the service that holds the download cache. */
public interface CacheServiceHolder {
}
