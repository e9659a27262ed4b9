/*
 * Downloads one URI per queued intent over HTTP into a temporary file beside the target, and
 * renames it into place only after the whole body is read. Every broadcast carries FROM_URI;
 * DOWNLOADING and DOWNLOADED also carry TO_PATH. The two volatile fields are shared between the
 * queue's worker thread and the main thread. The worker sets them around a transfer, and
 * onStartCommand on the main thread raises the flag when a CANCEL names the current URI. The copy
 * loop checks that flag before each read, so a cancel stops the transfer within one buffer.
 */
package com.galrenex;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on a worker thread, one request at a time in order.
 * The bytes go to TO_PATH + ".tmp" first, which is renamed to TO_PATH when complete. Broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR with an ERROR_MESSAGE; no partial file stays.
 * The CANCEL action is handled at once in onStartCommand, not queued behind the download.
 */
public class FileDownloader extends IntentService {
    /**
     * Written on the worker thread and read by onStartCommand on the main thread; volatile makes
     * each write visible to the other thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.galrenex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
            // A CANCEL with no URI, or for any URI other than the one now downloading, is dropped,
            // and it does not remove a queued request.
            if (fromUri != null && fromUri.equals(this.downloadingUri))
                this.cancelled = true;
            // Returning here keeps CANCEL out of the IntentService queue, where it would wait
            // behind the very download it is meant to stop.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent result(String action, String fromUri) {
        Intent intent = new Intent("com.galrenex.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrenex.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = result("ERROR", fromUri);
        intent.putExtra("com.galrenex.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.galrenex.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.galrenex.extra.TO_PATH");
        String accept = intent.getStringExtra("com.galrenex.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.galrenex.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        File temp = new File(toPath + ".tmp");
        // Without OVERWRITE, an existing target is an error before any network use.
        if (file.exists() && !intent.getBooleanExtra("com.galrenex.extra.OVERWRITE", false)) {
            broadcastError(fromUri, "File already exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setInstanceFollowRedirects(true);
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404, gives a message like "HTTP 404" followed
            // by the server's reason phrase.
            if (code < 200 || code > 299) {
                broadcastError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(fromUri, "Unacceptable content type: " + type);
                return;
            }
            // Reset before the transfer so that a cancel aimed at an earlier download does not
            // stop this one.
            this.cancelled = false;
            this.downloadingUri = fromUri;
            Intent downloading = result("DOWNLOADING", fromUri);
            downloading.putExtra("com.galrenex.extra.TO_PATH", toPath);
            sendBroadcast(downloading);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!this.cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            // A cancelled transfer deletes only the temp file and leaves the target untouched.
            if (this.cancelled) {
                temp.delete();
                sendBroadcast(result("CANCELLED", fromUri));
                return;
            }
            // A failed rename falls into the catch below, which deletes the temp file and
            // broadcasts ERROR.
            if (!temp.renameTo(file))
                throw new IOException("Cannot rename " + temp + " to " + file);
            Intent downloaded = result("DOWNLOADED", fromUri);
            downloaded.putExtra("com.galrenex.extra.TO_PATH", toPath);
            downloaded.putExtra("com.galrenex.extra.AUTOPLAY", intent.getBooleanExtra("com.galrenex.extra.AUTOPLAY", false));
            sendBroadcast(downloaded);
        } catch (IOException e) {
            temp.delete();
            broadcastError(fromUri, e.toString());
        } finally {
            this.downloadingUri = null;
            if (connection != null)
                connection.disconnect();
        }
    }
}
