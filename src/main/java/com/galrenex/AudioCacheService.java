/*
 * Keeps an in-memory map of audio cache entries keyed by source URI and passes every
 * AudioCacheStore call on to it, returning defaults when there is no map. Work is done by three
 * separate services: FileDownloader fetches files, AudioCacheSaver writes the map to a file, and
 * AudioCacheLoader reads one back. Requests come in through onStartCommand intents or direct calls
 * to download, deleteCache, switchCache and cancelDownload. Replies come back as broadcasts to
 * three nested receivers registered in onCreate; these update entry status and rebroadcast under
 * AudioCache actions. The fields loadingFile, savingFile, loadedFile and pendingFile order cache
 * switching: the current file is saved first, then the pending one is loaded.
 */
package com.galrenex;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Service to cache audio files.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    CacheListener listener;
    /**
     * True while an AudioCacheLoader run is outstanding. loadingFile names that file, so a second
     * load of the same file is skipped and loader replies for any other file are ignored. Both are
     * reset in onCreate and in each branch of AudioCacheLoaderReceiver.
     */
    boolean loading;
    String loadingFile;
    /**
     * Mirrors loading for AudioCacheSaver. savingFile is matched against the FILENAME extra of
     * saver replies and blocks a repeat save of the same file while one is in flight.
     */
    boolean saving;
    String savingFile;
    /**
     * Name of the file whose contents are currently in cache. It is set only when a matching
     * LOADED reply arrives. While it is empty, switchCache loads directly instead of saving first.
     */
    String loadedFile = "";
    /**
     * File to load once the current save ends. It is set by switchCache and consumed by the saver
     * receiver; empty means nothing is waiting.
     */
    String pendingFile = "";
    /**
     * Delegate for all AudioCacheStore calls. It is replaced by the parcelled map on each
     * successful load and set to null in onDestroy. For that reason the delegating methods copy it
     * to a local and null-check it.
     */
    AudioCacheStore cache = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private final Handler handler = new Handler();

    /**
     * From Android 13 (TIRAMISU), a dynamically registered receiver must state whether other apps
     * may reach it. RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts. Older
     * releases only have the two-argument overload.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Starts AudioCacheSaver with the whole map parcelled into the intent. A null or empty name, a
     * null map, or the name of the file already being saved does nothing, so repeated requests
     * during a save start no second save. The outcome reaches AudioCacheSaverReceiver.
     */
    private void saveCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            AudioCacheStore cache = this.cache;
            if (cache == null)
                return;
            if (fileName.equals(this.savingFile))
                return;
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The cast requires the delegate to be an AudioCacheMap, the type that can be put into
            // an intent; any other store would throw ClassCastException here.
            saveIntent.putExtra("com.galrenex.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            saveIntent.putExtra("com.galrenex.extra.FILENAME", fileName);
            // The flags are set before startService so that the saver's reply can be matched to
            // this file by name.
            this.saving = true;
            this.savingFile = fileName;
            startService(saveIntent);
        }
    }
    @Override
    public final CacheItem getItem(String fromUri) {
        AudioCacheStore cache = this.cache;
        // Once onDestroy has dropped the map, callers get an empty item instead of null; the other
        // delegating getters likewise return an empty string, NONE or false.
        return cache != null? cache.getItem(fromUri) : CacheItem.empty();
    }
    @Override
    public final String getAudioCacheDirPath() {
        AudioCacheStore cache = this.cache;
        return cache != null? cache.getAudioCacheDirPath() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }
    @Override
    public final void setProgress(String fromUri, int bytesTotal) {
        AudioCacheStore cache = this.cache;
        if (cache != null) {
            cache.setProgress(fromUri, bytesTotal);
        }
    }

    @Override
    public final void setProgressAndStatus(String fromUri, int bytesTotal, CacheStatus status) {
        AudioCacheStore cache = this.cache;
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, bytesTotal, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        AudioCacheStore cache = this.cache;
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setPath(String fromUri, String path) {
        AudioCacheStore cache = this.cache;
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    /**
     * Forwards a finished FileDownloader result under this service's own DOWNLOADED action,
     * carrying the source URI, the saved path and the autoplay flag.
     */
    final void broadcastDownloaded(String fromUri, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrenex.extra.TO_PATH", path);
        intent.putExtra("com.galrenex.extra.AUTOPLAY", autoPlay);

        sendBroadcast(intent);
    }

    @Override
    public final void setAvailable(String fromUri, boolean available) {
        AudioCacheStore cache = this.cache;
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }
    /**
     * Returns true when a fetch was started, or when the file was already present and
     * ALREADY_IN_CACHE was broadcast. It returns false for a missing map, an empty URI, or no
     * network when a fetch is needed.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        boolean result;
        AudioCacheStore cache = this.cache;

        if (cache == null)
            result = false;
        else if (fromUri == null || fromUri.length() == 0)
            result = false;
        else {
            // A fetch is needed when overwrite is set, when the entry is not cached, or when its
            // file is gone. Example: a cached entry whose file was deleted from disk fails
            // exists(), so it is fetched again even with overwrite false.
            if (overwrite || !cache.isCached(fromUri) || !new File(cache.getPath(fromUri)).exists()) {
                if (NetworkUtils.isOnline()) {
                    // QUEUED is set before the downloader starts. cancelDownload ignores QUEUED
                    // entries; only entries that reached DOWNLOADING through the downloader's
                    // broadcast can be cancelled.
                    cache.setStatus(fromUri, CacheStatus.QUEUED);
                    (new File(cache.getAudioCacheDirPath())).mkdirs();
                    // The new path is stored in the map first, and TO_PATH below reads it back
                    // from the map. The downloader therefore writes to whatever path the map now
                    // holds.
                    String toPath = cache.createPath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(this, FileDownloader.class);

                    intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
                    intent.putExtra("com.galrenex.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.galrenex.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.galrenex.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.galrenex.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.galrenex.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    startService(intent);

                    result = true;
                } else
                    result = false;
            }
            else {
                // Cache hit: the entry is marked READY and the broadcast goes out at once, with no
                // download service involved.
                cache.setStatus(fromUri, CacheStatus.READY);
                String toPath = cache.getPath(fromUri);
                Intent intent = new Intent();
                intent.setAction("com.galrenex.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
                intent.putExtra("com.galrenex.extra.TO_PATH", toPath);
                intent.putExtra("com.galrenex.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                result = true;
            }
        }
        return result;
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra. It is used when no message or file name
     * is passed on: loader and saver errors, and downloader errors with no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FILE", "");
        sendBroadcast(intent);
    }
    /**
     * The status is sent as its enum name string; status must not be null, since name() would
     * throw.
     */
    final void broadcastStatusChange(String fromUri, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.STATUS", status.name());
        intent.putExtra("com.galrenex.extra.FILE", fromUri);
        sendBroadcast(intent);
    }
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrenex.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri) {
        AudioCacheStore cache = this.cache;
        return cache != null && cache.contains(fromUri);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
        intent.putExtra("com.galrenex.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isCached(String fromUri) {
        AudioCacheStore cache = this.cache;
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheStatus getStatus(String fromUri) {
        AudioCacheStore cache = this.cache;
        return cache != null? cache.getStatus(fromUri) : CacheStatus.NONE;
    }

    /**
     * Unlike broadcastError, this carries both the message and the source URI.
     */
    final void broadcastErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.galrenex.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final String getPath(String fromUri) {
        AudioCacheStore cache = this.cache;
        return cache != null? cache.getPath(fromUri) : "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        AudioCacheStore cache = this.cache;
        return cache != null? cache.getTempPath(fromUri) : "";
    }
    @Override
    public final String createPath(String fromUri) {
        AudioCacheStore cache = this.cache;
        return cache != null? cache.createPath(fromUri) : "";
    }

    /**
     * Starts AudioCacheLoader unless the name is empty, there is no map, or that file is already
     * loading. The loaded map arrives later in AudioCacheLoaderReceiver, which replaces cache.
     */
    final void loadCache(String fileName) {
        AudioCacheStore cache = this.cache;
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(this.loadingFile))
                return;
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.galrenex.extra.FILENAME", fileName);
            this.loading = true;
            this.loadingFile = fileName;
            startService(loadIntent);
            // Clearing a pendingFile that is now loading stops the saver receiver from starting
            // the same load again.
            if (fileName.equals(this.pendingFile))
                this.pendingFile = "";
        }
    }

    /**
     * Three cases. With nothing loaded, the file loads at once. With a different file loaded, the
     * new name is parked in pendingFile and the current map is saved. Example: loadedFile "a.dat",
     * switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat"; the SAVED reply for
     * "a.dat" then calls loadCache("b.dat"). Asking for the file already loaded only clears
     * pendingFile.
     */
    public final void switchCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (this.loadedFile == null || this.loadedFile.length() == 0)
                loadCache(fileName);
            else if (!fileName.equals(this.loadedFile)) {
                // Save the current cache first; the pending one is loaded once saving ends.
                this.pendingFile = fileName;
                saveCache(this.loadedFile);
            } else {
                this.pendingFile = "";
            }
        }
    }

    /**
     * Only a DOWNLOADING entry leads to a CANCEL action sent to FileDownloader; QUEUED returns
     * early, and every other status does nothing. The downloader's CANCELLED reply later sets the
     * entry to CANCELLED.
     */
    public final void cancelDownload(String fromUri) {
        AudioCacheStore cache = this.cache;
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = cache.getStatus(fromUri);
            if (status == CacheStatus.QUEUED)
                return;
            if (status == CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.galrenex.FileDownloader.action.CANCEL");
                intent.setClass(this, FileDownloader.class);
                intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, which needs a map, a non-empty URI, a network
     * connection and a cached entry. An existing file is removed asynchronously by FileDeleteTask,
     * which gets a DeleteCallback holding the service, URI and path. If the file is already gone,
     * the entry is marked unavailable and READY at once. An empty stored path still returns true
     * but changes nothing.
     */
    public final boolean deleteCache(String fromUri) {
        boolean result;
        AudioCacheStore cache = this.cache;

        if (cache == null)
            result = false;
        else if (fromUri == null || fromUri.length() <= 0)
            result = false;
        else if (!NetworkUtils.isOnline())
            result = false;
        else if (!cache.isCached(fromUri))
            result = false;
        else {
            String toPath = cache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new FileDeleteTask(new DeleteCallback(this, fromUri, toPath)).execute(toPath);
                }
                else {
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    /**
     * Shared by the loader and saver receivers for their cancelled replies.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }
    /**
     * The downloader's error text goes into the FILE extra here, not into ERROR_MESSAGE as in
     * broadcastErrorMessage.
     */
    final void broadcastErrorFile(String message) {
        Intent intent = new Intent();
        intent.setAction("com.galrenex.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FILE", message);
        sendBroadcast(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public void onCreate() {
        // Hands NetworkUtils the application context before any isOnline check in download or
        // deleteCache can run.
        NetworkUtils.setContext(getApplicationContext());
        // A missing map or the EMPTY instance is replaced by a fresh map, so later set calls have
        // somewhere to write.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
            this.cache = new AudioCacheMap();
        this.cache.setListener(new ServiceCacheListener(this));
        // Each receiver is created and registered only when its field is null, so each is
        // registered at most once; onDestroy unregisters it and sets the field back to null.
        if (this.downloaderReceiver == null) { // Set up a filter to respond to the FileDownloader service.
            IntentFilter filter = new IntentFilter("com.galrenex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrenex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrenex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrenex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null)
                registerAppReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) { // Set up a filter to respond to the AudioCacheSaver service.
            IntentFilter filter = new IntentFilter("com.galrenex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrenex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrenex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, filter);
                // A fresh saver receiver cannot match replies from an earlier run, so the
                // in-flight save state is cleared along with it.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) { // Set up a filter to respond to the AudioCacheLoader service.
            IntentFilter filter = new IntentFilter("com.galrenex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrenex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrenex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so no reply can touch the service after this point.
     * savingFile has just been cleared, so saveCache cannot skip the final save as a duplicate. If
     * nothing was loaded, loadedFile is empty and saveCache does nothing.
     */
    @Override
    public void onDestroy() {

        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        saveCache(this.loadedFile);
        // The listener is detached before the reference is dropped, and the map is then released;
        // the delegating methods fall back to defaults from here on.
        if (this.cache != null)
            this.cache.setListener(null);
        this.cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond ensuring the service is running. SAVE_CACHE and
        // LOAD_CACHE fall back to "com.galrenex_cache.dat" when FILENAME is missing or empty.
        if (action.equals("com.galrenex.AudioCache.action.START")) {

        } else if (action.equals("com.galrenex.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
            saveCache(fileName == null || fileName.length() == 0
                    ? "com.galrenex_cache.dat" : fileName);

        } else if (action.equals("com.galrenex.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
            loadCache(fileName == null || fileName.length() == 0
                    ? "com.galrenex_cache.dat" : fileName);

        } else if (action.equals("com.galrenex.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.galrenex.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.galrenex.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.galrenex.extra.AUTOPLAY", false);
            // The return value is dropped. Failures such as no network are not reported back to
            // the sender of the intent.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.galrenex.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    /**
     * Turns FileDownloader broadcasts into entry statuses and rebroadcasts them. Replies whose URI
     * is empty or not in the current map are ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service) {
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
                    // Moving to DOWNLOADING is what makes the entry cancellable through
                    // cancelDownload.
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    service.broadcastDownloading(fromUri, path);
                }
            }
            if ("com.galrenex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Store the results
                String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    String path = intent.getStringExtra("com.galrenex.extra.TO_PATH");
                    // The entry is marked available before its status becomes DOWNLOADED, and both
                    // happen before the DOWNLOADED broadcast.
                    service.cache.setAvailable(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.galrenex.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(fromUri, path, autoPlay);
                }
            } else if ("com.galrenex.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            } else if ("com.galrenex.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    // A non-empty message is sent through broadcastErrorFile; otherwise a generic
                    // ERROR with an empty FILE goes out.
                    String message = intent.getStringExtra("com.galrenex.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        service.broadcastErrorFile(message);
                    else
                        service.broadcastError();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies only when FILENAME equals loadingFile, so replies for a
     * superseded load are dropped. Each handled outcome clears the loading state.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service) {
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
                    // The whole map is replaced by the parcelled one, and entries of the previous
                    // map are discarded. switchCache saves them before loading.
                    service.cache = (AudioCacheMap) intent.getParcelableExtra("com.galrenex.extra.AUDIO_CACHE");
                    if (fileName.equals(service.pendingFile))
                        service.pendingFile = "";
                    // The new map gets a CacheLoadListener built from this receiver in place of
                    // the listener set on the earlier map.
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

    /**
     * Handles AudioCacheSaver replies that match savingFile. SAVED, CANCELLED and ERROR each clear
     * the saving state and then start any pending load, so a cache switch goes ahead even when the
     * save failed or was cancelled.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service) {
            super();
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrenex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastSaved(fileName);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself when the names match, and the next
                        // line clears it again.
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("com.galrenex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastCancelled(fileName);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            } else if ("com.galrenex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.galrenex.extra.FILENAME");
                if (fileName != null && fileName.equals(service.savingFile)) {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingFile != null && service.pendingFile.length() > 0) {
                        service.loadCache(service.pendingFile);
                        service.pendingFile = "";
                    }
                }
            }
        }
    }
}
