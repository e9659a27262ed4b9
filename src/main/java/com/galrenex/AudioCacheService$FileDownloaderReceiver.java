package com.galrenex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates entries of the current cache from FileDownloader broadcasts. URIs not in the current map
 * are ignored, as happens after a switch to another cache file during a download.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galrenex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            // Store the results
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String path = intent.getStringExtra("com.galrenex.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, path);
            }
        }
        // Each action matches at most one branch, so this second if chain never also handles
        // DOWNLOADING.
        if ("com.galrenex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // Store the results
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // The broadcast path is only forwarded. The stored path stays the one download()
                // set.
                String path = intent.getStringExtra("com.galrenex.extra.TO_PATH");
                service.cache.setAvailable(fromUri, true);
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.galrenex.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, path, autoPlay);
            }
        } else if ("com.galrenex.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // A cancelled download only changes the status. No service broadcast follows.
                service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        } else if ("com.galrenex.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, CacheStatus.ERROR);
                String message = intent.getStringExtra("com.galrenex.extra.ERROR_MESSAGE");
                // A downloader message goes out through broadcastErrorFile. Without one, the
                // generic error is sent.
                if (message != null && message.length() > 0)
                    service.broadcastErrorFile(message);
                else
                    service.broadcastError();
            }
        }
    }
}
