package com.galrenex;

/**
 * Told by an AudioCacheStore when the status of an entry changes.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheStatus status);
}
