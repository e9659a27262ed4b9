/*
 * Lets a client that binds to AudioCacheService in the same process call its methods directly
 * through getService.
 */
package com.galrenex;

import android.os.Binder;

/**
 * Given to bound clients by AudioCacheService.onBind.
 */
public class ServiceBinder extends Binder {
    final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        super();
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
