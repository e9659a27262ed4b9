package com.galrenex;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the private file FILENAME, as AudioCacheSaver writes it, into a new AudioCacheMap on a
 * worker thread, then broadcasts LOADED with the map as AUDIO_CACHE. A file that does not exist
 * yet loads as an empty map; one that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap();
        Intent result = new Intent("com.galrenex.AudioCacheLoader.broadcast.LOADED");
        if (getFileStreamPath(fileName).exists()) {
            try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
                for (int count = in.readInt(); count > 0; count--) {
                    String fromUri = in.readUTF();
                    cache.setPath(fromUri, in.readUTF());
                    cache.setStatus(fromUri, CacheStatus.valueOf(in.readUTF()));
                    cache.setProgress(fromUri, in.readInt());
                    cache.setAvailable(fromUri, in.readBoolean());
                }
            } catch (IOException | RuntimeException e) {
                result.setAction("com.galrenex.AudioCacheLoader.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galrenex.extra.FILENAME", fileName);
        result.putExtra("com.galrenex.extra.AUDIO_CACHE", cache);
        sendBroadcast(result);
    }
}
