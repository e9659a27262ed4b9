/*
 * Tests AudioCacheService's download path end to end against a local HTTP server. Before each
 * test, startServer binds that server and records its address in base; after each test, stopServer
 * shuts it down. Each test sends DOWNLOAD intents through ServiceHost, which starts the service
 * and delivers its broadcasts. The tests then poll with runUntil or await, because downloads
 * finish off the main thread. Finally they check the broadcast order, the cached file's bytes and
 * the per-URI CacheStatus.
 */
package com.galrenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * JUnit builds a new test instance per method, so each test gets its own host with an empty
     * broadcasts list.
     */
    final ServiceHost host = new ServiceHost();
    HttpServer server;
    String base;

    /** Serves the path's own bytes as audio; /slow.mp3 keeps sending for up to ten seconds. */
    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes();
            // /page.mp3 is labelled text/html so that downloadErrors can expect the service to
            // reject it by content type.
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/missing.mp3")) {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else if (path.equals("/slow.mp3")) {
                    // A length of 0 means chunked output of unknown size; 500 writes at 20 ms each
                    // take about ten seconds, as long as runUntil waits.
                    exchange.sendResponseHeaders(200, 0);
                    for (int i = 0; i < 500; i++) {
                        out.write(body);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away, as a cancelled download does.
            }
        });
        // A cached pool lets other requests be served while /slow.mp3 is still streaming.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * pump runs the recorded start, so the returned instance has already handled this intent.
     */
    private AudioCacheService download(String uri, boolean overwrite) {
        Intent intent = new Intent(host.application, AudioCacheService.class);
        intent.setAction("com.galrenex.AudioCache.action.DOWNLOAD");
        intent.putExtra("com.galrenex.extra.FROM_URI", uri);
        intent.putExtra("com.galrenex.extra.OVERWRITE", overwrite);
        host.application.startService(intent);
        host.pump();
        return host.service();
    }

    @Test
    public void downloadFetchesFilesThenAnswersFromCache() throws IOException {
        String one = base + "/one.mp3";
        String two = base + "/two.mp3";
        download(one, false);
        AudioCacheService service = download(two, false);
        // Downloads finish asynchronously, so runUntil keeps pumping the main looper until both
        // statuses settle.
        host.runUntil(() -> service.getStatus(one) == CacheStatus.DOWNLOADED && service.getStatus(two) == CacheStatus.DOWNLOADED);
        for (String uri : new String[] {one, two}) {
            List<String> statuses = new ArrayList<>();
            for (Intent intent : host.broadcasts)
                if (uri.equals(intent.getStringExtra("com.galrenex.extra.FILE")))
                    statuses.add(intent.getStringExtra("com.galrenex.extra.STATUS"));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
            // Stripping base leaves the request path, e.g. "/two.mp3", which is exactly what the
            // server sent back.
            assertArrayEquals(uri.substring(base.length()).getBytes(), Files.readAllBytes(new File(service.getPath(uri)).toPath()));
            assertTrue(service.isCached(uri));
        }
        assertEquals(2, Collections.frequency(host.actions(), "DOWNLOADING"));
        // find returns the earliest DOWNLOADED broadcast, and this expects it to carry one's path.
        assertEquals(service.getPath(one), host.find("DOWNLOADED").getStringExtra("com.galrenex.extra.TO_PATH"));

        // Clearing first makes await find only the answer to the next request.
        host.broadcasts.clear();
        download(one, false);
        assertEquals(service.getPath(one), host.await("ALREADY_IN_CACHE").getStringExtra("com.galrenex.extra.TO_PATH"));
        assertEquals(CacheStatus.READY, service.getStatus(one));

        String old = service.getPath(one);
        // With overwrite set, a fresh download is expected to land at a different path.
        download(one, true);
        host.runUntil(() -> service.getStatus(one) == CacheStatus.DOWNLOADED);
        assertNotEquals(old, service.getPath(one));
        assertTrue(new File(service.getPath(one)).exists());
    }

    @Test
    public void cancelDownloadEndsItAsCancelled() {
        String slow = base + "/slow.mp3";
        AudioCacheService service = download(slow, false);
        // Waiting for DOWNLOADING makes the cancel hit a transfer still in progress on the slow
        // stream.
        host.runUntil(() -> service.getStatus(slow) == CacheStatus.DOWNLOADING);
        service.cancelDownload(slow);
        host.runUntil(() -> service.getStatus(slow) == CacheStatus.CANCELLED);
        assertFalse(new File(service.getPath(slow)).exists());
        assertFalse(new File(service.getTempPath(slow)).exists());
    }

    @Test
    public void downloadErrors() {
        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            host.broadcasts.clear();
            AudioCacheService service = download(base + name, false);
            // For ERROR, the FILE extra carries a message, expected to contain the 404 code or the
            // rejected content type.
            String message = host.await("ERROR").getStringExtra("com.galrenex.extra.FILE");
            assertTrue(message, message.contains(name.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheStatus.ERROR, service.getStatus(base + name));
            assertFalse(new File(service.getPath(base + name)).exists());
        }

        ConnectivityManager manager = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and must record no service start.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(host.service().download(base + "/one.mp3", false, false));
        assertNull(shadowOf(host.application).getNextStartedService());
    }
}
