package com.galrenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results only for the file in service.loadingFile. Results for any other
 * name, including a load that was superseded, are dropped.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galrenex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            // Store the results
            String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.loadedFile = fileName;
                // The whole store is replaced by the loader's parceled map. On CANCELLED or ERROR,
                // the previous map and loadedFile stay in place.
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.galrenex.extra.AUDIO_CACHE");
                // Clearing pendingFile here stops the saver receiver from loading this file again.
                if (fileName.equals(service.pendingFile))
                    service.pendingFile = "";
                // The new map gets a CacheLoadListener, not the ServiceCacheListener set in
                // onCreate.
                service.cache.setListener(new CacheLoadListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.galrenex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.galrenex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
