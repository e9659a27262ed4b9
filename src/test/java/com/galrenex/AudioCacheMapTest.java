/*
 * Checks AudioCacheMap under Robolectric. Reads of an absent URI must return neutral values
 * without adding it, and setters must add entries. The listener must hear only real status
 * changes, and a parcel round trip must keep every field of every entry. createPath must give
 * distinct paths in the cache folder with the URI's extension.
 */
package com.galrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    static final String URI = "http://127.0.0.1/one.mp3";

    @Test
    public void settersAddEntriesAndAbsentUrisAreNeutral() {
        AudioCacheMap map = new AudioCacheMap();
        assertFalse(map.contains(URI));
        assertEquals("", map.getPath(URI));
        assertEquals(CacheStatus.NONE, map.getStatus(URI));
        assertFalse(map.isCached(URI));
        assertEquals(0, map.getItem(URI).bytesTotal);
        // Checked again after the reads to show that getters never add an entry.
        assertFalse(map.contains(URI));

        List<String> changes = new ArrayList<>();
        map.setListener((fromUri, status) -> changes.add(fromUri + " " + status));
        map.setProgress(URI, 10);
        assertTrue(map.contains(URI));
        map.setStatus("http://127.0.0.1/two.mp3", CacheStatus.QUEUED);
        // Setting the same status twice must give one notification, and the earlier setProgress
        // gives none.
        map.setStatus("http://127.0.0.1/two.mp3", CacheStatus.QUEUED);
        assertEquals(List.of("http://127.0.0.1/two.mp3 QUEUED"), changes);
    }

    @Test
    public void parcelKeepsEveryEntry() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(URI, "/cache/one.mp3");
        map.setProgressAndStatus(URI, 42, CacheStatus.DOWNLOADED);
        map.setAvailable(URI, true);
        map.setStatus("http://127.0.0.1/two.mp3", CacheStatus.ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, because writing leaves the position at the end.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("/cache/one.mp3", copy.getPath(URI));
        assertEquals(CacheStatus.DOWNLOADED, copy.getStatus(URI));
        assertEquals(42, copy.getItem(URI).bytesTotal);
        assertTrue(copy.isCached(URI));
        assertEquals(CacheStatus.ERROR, copy.getStatus("http://127.0.0.1/two.mp3"));
        // The second URI was only given a status, yet it is still carried, so the count is 2.
        assertEquals(2, copy.items.size());
    }

    @Test
    public void createPathGivesNewPathInCacheFolder() {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.createPath(URI);
        assertTrue(first.startsWith(map.getAudioCacheDirPath() + "/"));
        assertTrue(first.endsWith(".mp3"));
        assertNotEquals(first, map.createPath(URI));
    }
}
