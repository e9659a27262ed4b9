package com.galrenex;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME on a worker thread, then broadcasts
 * SAVED, or ERROR when the file cannot be written. Each entry is its URI, path, status name,
 * bytesTotal and available flag, as AudioCacheLoader reads them.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
        AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.galrenex.extra.AUDIO_CACHE");
        String action = "com.galrenex.AudioCacheSaver.broadcast.SAVED";
        try (DataOutputStream out = new DataOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
            out.writeInt(cache.items.size());
            for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeUTF(item.status.name());
                out.writeInt(item.bytesTotal);
                out.writeBoolean(item.available);
            }
        } catch (IOException | RuntimeException e) {
            action = "com.galrenex.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.galrenex.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
