package com.galrenex;

/**
 * Status of one cache entry. STATUS_CHANGE broadcasts carry the constant's name.
 */
public enum CacheStatus {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    READY
}
