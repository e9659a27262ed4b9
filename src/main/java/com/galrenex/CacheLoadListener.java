package com.galrenex;

/**
 * Broadcasts each status change of a store that AudioCacheLoader loaded.
 */
public class CacheLoadListener implements CacheListener {
    final AudioCacheService.AudioCacheLoaderReceiver receiver;

    public CacheLoadListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super();
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
