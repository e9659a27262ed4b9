/*
 * Declares the operations on an audio cache keyed by source URI. These cover reading and setting
 * each entry's path, status, byte count and availability, registering one status listener, and
 * deriving temporary and new file paths. AudioCacheMap implements it.
 */
package com.galrenex;

/**
 * A cache of audio files, keyed by the URI that each was downloaded from.
 */
public interface AudioCacheStore {
    CacheItem getItem(String fromUri);
    String getAudioCacheDirPath();
    void setListener(CacheListener listener);
    void setProgress(String fromUri, int bytesTotal);
    void setProgressAndStatus(String fromUri, int bytesTotal, CacheStatus status);
    void setStatus(String fromUri, CacheStatus status);
    void setPath(String fromUri, String path);
    void setAvailable(String fromUri, boolean available);
    boolean contains(String fromUri);
    boolean isCached(String fromUri);
    CacheStatus getStatus(String fromUri);
    String getPath(String fromUri);
    String getTempPath(String fromUri);
    String createPath(String fromUri);
}
