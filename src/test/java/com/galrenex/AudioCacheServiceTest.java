/*
 * Drives AudioCacheService under Robolectric through ServiceHost, whose send delivers an action
 * with one extra and whose runUntil and await wait for a condition or a broadcast. The tests check
 * that START registers receivers with an empty store and that a bound client can read and change
 * entries. Further tests check that loading, saving, switching and destroying move the cache
 * through files, and that results for other files are ignored. The last ones check that delete
 * removes the file and updates the entry.
 */
package com.galrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String URI = "http://127.0.0.1/one.mp3";
    final ServiceHost host = new ServiceHost();

    /**
     * Waits until the service reports fileName as its loaded file, so the steps that follow act on
     * that loaded store.
     */
    private AudioCacheService load(ServiceHost host, String fileName) {
        AudioCacheService service = host.send("LOAD_CACHE", "FILENAME", fileName);
        host.runUntil(() -> fileName.equals(service.loadedFile));
        return service;
    }

    @Test
    public void startCreatesServiceWithReceiversAndEmptyStore() {
        AudioCacheService service = host.send("START", null, null);
        assertEquals(4, shadowOf(host.application).getRegisteredReceivers().size());
        assertFalse(service.contains(URI));
        // Setting a status on the service's store must produce a STATUS_CHANGE broadcast carrying
        // the URI as FILE and the status name as STATUS.
        service.setStatus(URI, CacheStatus.QUEUED);
        Intent change = host.await("STATUS_CHANGE");
        assertEquals(URI, change.getStringExtra("com.galrenex.extra.FILE"));
        assertEquals("QUEUED", change.getStringExtra("com.galrenex.extra.STATUS"));
    }

    @Test
    public void boundClientReadsAndChangesEntries() {
        host.send("START", null, null);
        ServiceBinder binder = (ServiceBinder) host.service().onBind(new Intent());
        AudioCacheService service = binder.getService();
        // The binder hands back the very instance the host started.
        assertSame(host.service(), service);
        service.setPath(URI, "/cache/one.mp3");
        service.setAvailable(URI, true);
        service.setProgressAndStatus(URI, 42, CacheStatus.DOWNLOADED);
        assertEquals("/cache/one.mp3", service.getPath(URI));
        assertEquals("/cache/one.mp3.tmp", service.getTempPath(URI));
        assertEquals(42, service.getItem(URI).bytesTotal);
        assertTrue(service.isCached(URI));
        // Only setProgressAndStatus changes the status here, so the awaited STATUS_CHANGE carries
        // DOWNLOADED.
        assertEquals("DOWNLOADED", host.await("STATUS_CHANGE").getStringExtra("com.galrenex.extra.STATUS"));
    }

    @Test
    public void loadCacheOfMissingDefaultFileLoadsEmpty() {
        // With no FILENAME extra the service loads com.galrenex_cache.dat, which does not exist
        // yet, so AudioCacheLoader returns LOADED with an empty map.
        AudioCacheService service = host.send("LOAD_CACHE", null, null);
        assertEquals("com.galrenex_cache.dat", host.await("LOADED").getStringExtra("com.galrenex.extra.FILENAME"));
        assertEquals("com.galrenex_cache.dat", service.loadedFile);
        assertFalse(service.contains(URI));
    }

    @Test
    public void savedCacheLoadsBackInNewService() {
        AudioCacheService service = load(host, "a.dat");
        service.setPath(URI, "/cache/one.mp3");
        service.setAvailable(URI, true);
        host.send("SAVE_CACHE", "FILENAME", "a.dat");
        assertEquals("a.dat", host.await("SAVED").getStringExtra("com.galrenex.extra.FILENAME"));
        // Destroying the first service and loading in a new host shows that the data came from the
        // file, not from memory.
        service.onDestroy();

        ServiceHost next = new ServiceHost();
        AudioCacheService loaded = load(next, "a.dat");
        assertEquals("a.dat", next.await("LOADED").getStringExtra("com.galrenex.extra.FILENAME"));
        assertEquals("/cache/one.mp3", loaded.getPath(URI));
        assertTrue(loaded.isCached(URI));
    }

    @Test
    public void switchCacheSavesCurrentThenLoadsOther() {
        AudioCacheService service = load(host, "b.dat");
        service.setPath(URI, "/cache/b.mp3");
        service.switchCache("a.dat");
        host.runUntil(() -> "a.dat".equals(service.loadedFile));
        service.setPath(URI, "/cache/a.mp3");
        // Clearing the collected broadcasts lets the next check see only what the second switch
        // sends.
        host.broadcasts.clear();

        service.switchCache("b.dat");
        host.runUntil(() -> "b.dat".equals(service.loadedFile));
        // Switching back must first save the current file, a.dat with its /cache/a.mp3 entry, and
        // only then load b.dat, whose saved /cache/b.mp3 entry returns.
        assertEquals(Arrays.asList("SAVED", "LOADED"), host.actions());
        assertEquals("a.dat", host.find("SAVED").getStringExtra("com.galrenex.extra.FILENAME"));
        assertEquals("/cache/b.mp3", service.getPath(URI));
    }

    private static IntentFilter saverFilter() {
        IntentFilter filter = new IntentFilter("com.galrenex.AudioCacheSaver.broadcast.SAVED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void destroySavesLoadedFile() {
        AudioCacheService service = load(host, "a.dat");
        service.setPath(URI, "/cache/one.mp3");
        boolean[] saved = new boolean[1];
        host.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved[0] = "a.dat".equals(intent.getStringExtra("com.galrenex.extra.FILENAME"));
            }
        }, saverFilter(), Context.RECEIVER_NOT_EXPORTED);
        // The receiver registered above flags the SAVED result for a.dat, which must follow
        // onDestroy without any SAVE_CACHE intent.
        service.onDestroy();
        host.runUntil(() -> saved[0]);
        // A fresh host loading a.dat shows that the save on destroy kept the entry.
        assertEquals("/cache/one.mp3", load(new ServiceHost(), "a.dat").getPath(URI));
    }

    @Test
    public void corruptFileGivesErrorAndKeepsStore() throws IOException {
        AudioCacheService service = load(host, "a.dat");
        service.setPath(URI, "/cache/one.mp3");
        try (FileOutputStream out = host.application.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            // These bytes are not in the loader's format, so reading them fails and
            // AudioCacheLoader broadcasts ERROR instead of LOADED.
            out.write("not a cache".getBytes());
        }
        host.send("LOAD_CACHE", "FILENAME", "bad.dat");
        host.await("ERROR");
        assertEquals("a.dat", service.loadedFile);
        assertEquals("/cache/one.mp3", service.getPath(URI));
    }

    @Test
    public void receiversDropResultsForOtherFiles() {
        AudioCacheService service = load(host, "a.dat");
        Intent loaded = new Intent("com.galrenex.AudioCacheLoader.broadcast.LOADED");
        loaded.putExtra("com.galrenex.extra.FILENAME", "other.dat");
        // A LOADED result for a file the service did not ask for must not replace the a.dat store.
        loaded.putExtra("com.galrenex.extra.AUDIO_CACHE", new AudioCacheMap());
        host.application.sendBroadcast(loaded);
        host.pump();
        assertEquals("a.dat", service.loadedFile);
    }

    @Test
    public void failedSaveStillLoadsPendingFile() {
        AudioCacheService service = load(host, "a.dat");
        // Puts the service mid-switch, with a.dat being saved and b.dat waiting to load.
        service.pendingFile = "b.dat";
        service.savingFile = "a.dat";
        Intent error = new Intent("com.galrenex.AudioCacheSaver.broadcast.ERROR");
        error.putExtra("com.galrenex.extra.FILENAME", "a.dat");
        host.application.sendBroadcast(error);
        // An ERROR from the saver for a.dat must still go on to load b.dat and clear the pending
        // name.
        host.runUntil(() -> "b.dat".equals(service.loadedFile));
        assertEquals("", service.pendingFile);
    }

    @Test
    public void deleteRemovesCachedFile() throws IOException {
        AudioCacheService service = host.send("START", null, null);
        // The path comes from createPath, so the file sits in the cache folder, whose parent
        // folders may need creating first.
        File file = new File(service.createPath(URI));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        service.setPath(URI, file.getPath());
        service.setAvailable(URI, true);
        host.send("DELETE", "FROM_URI", URI);
        // DELETED carries the URI and the deleted file's path; afterwards the entry reads as
        // unavailable and READY.
        Intent deleted = host.await("DELETED");
        assertEquals(URI, deleted.getStringExtra("com.galrenex.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.galrenex.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(URI));
        assertEquals(CacheStatus.READY, service.getStatus(URI));
    }

    @Test
    public void deleteBranches() {
        AudioCacheService service = host.send("START", null, null);
        service.setPath(URI, "/cache/gone.mp3");
        service.setAvailable(URI, true);
        // The path /cache/gone.mp3 does not exist, yet deleteCache returns true and marks the
        // entry unavailable and READY at once.
        assertTrue(service.deleteCache(URI));
        assertFalse(service.isCached(URI));
        assertEquals(CacheStatus.READY, service.getStatus(URI));

        // An empty URI and a URI with no entry both return false.
        assertFalse(service.deleteCache(""));
        assertFalse(service.deleteCache("http://127.0.0.1/other.mp3"));
        service.setAvailable(URI, true);
        ConnectivityManager manager = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network cleared, the same deleteCache call, on an entry marked available
        // again, returns false.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(service.deleteCache(URI));
    }
}
