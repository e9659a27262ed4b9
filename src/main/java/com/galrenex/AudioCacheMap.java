/*
 * Keeps cache entries in insertion order, keyed by source URI. It creates an empty CacheItem on
 * the first write, so reading an absent URI returns neutral defaults without adding an entry.
 * Status setters report real changes to one optional listener, while the path, progress and
 * availability setters stay silent. New file paths are a random UUID plus the URI's extension,
 * under a fixed folder on external storage. The parcel form writes a count and then each URI
 * followed by its CacheItem; CREATOR reads them back in that order into a new map that has no
 * listener.
 */
package com.galrenex;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache as a map from URI to CacheItem. A setter on a URI not in the map adds its entry.
 * Its Parcelable form carries every entry, not the listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * LinkedHashMap keeps insertion order, so the parcel and AudioCacheSaver write entries in the
     * order their URIs were first set. Package access lets AudioCacheSaver and CREATOR reach the
     * entries directly.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
        super();
    }

    /**
     * Only the setters go through here, so reads never add an entry, and each new URI gets its own
     * empty item rather than a shared one.
     */
    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An absent URI reads as a new empty item: path "", status NONE, 0 bytes, not available.
        // Changes made to that returned item are not kept in the map.
        return item != null? item : CacheItem.empty();
    }

    /**
     * The folder needs no Context: Android/data/com.galrenex/cache on the external storage.
     */
    @Override
    public String getAudioCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.galrenex/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int bytesTotal) {
        entry(fromUri).bytesTotal = bytesTotal;
    }

    @Override
    public void setProgressAndStatus(String fromUri, int bytesTotal, CacheStatus status) {
        setProgress(fromUri, bytesTotal);
        setStatus(fromUri, status);
    }

    /**
     * The listener is told only when the status really changes.
     */
    @Override
    public void setStatus(String fromUri, CacheStatus status) {
        CacheItem item = entry(fromUri);
        if (item.status != status) {
            item.status = status;
            // Copied to a local so that the null check and the call see the same listener.
            CacheListener listener = this.listener;
            if (listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        entry(fromUri).path = path;
    }

    @Override
    public void setAvailable(String fromUri, boolean available) {
        entry(fromUri).available = available;
    }

    @Override
    public boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).available;
    }

    @Override
    public CacheStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The file that FileDownloader fills before the download is complete.
     */
    @Override
    public String getTempPath(String fromUri) {
        // With no entry the path is "", so the result is just ".tmp".
        return getPath(fromUri) + ".tmp";
    }

    /**
     * A new file name in the cache folder at each call, with the URI's file extension.
     */
    @Override
    public String createPath(String fromUri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // For ".../one.mp3" the extension is "mp3" and the name is a random UUID plus ".mp3". With
        // no extension the name is the bare UUID, so two calls give different paths either way.
        String name = UUID.randomUUID() + (extension.length() > 0? "." + extension : "");
        return new File(getAudioCacheDirPath(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the count written first, then that many URI and item pairs, in the order
            // writeToParcel wrote them.
            for (int count = in.readInt(); count > 0; count--)
                map.items.put(in.readString(), CacheItem.CREATOR.createFromParcel(in));
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
