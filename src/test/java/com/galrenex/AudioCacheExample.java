package com.galrenex;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Runs AudioCacheService in its host here, Robolectric, with the words of -Dactions in order:
 * LOAD_CACHE=file, SAVE_CACHE=file, DOWNLOAD=uri and DELETE=uri as startService intents,
 * SWITCH=file and CANCEL=uri as a bound client's switchCache and cancelDownload. Prints each
 * broadcast of the service, then the status and path of each URI named.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    private int printed;

    @Test
    public void run() {
        // Robolectric prints each broadcast's matching receivers to standard error.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        ServiceHost host = new ServiceHost();
        host.send("START", null, null);
        AudioCacheService service = ((ServiceBinder) host.service().onBind(new Intent())).getService();
        Set<String> uris = new LinkedHashSet<>();
        for (String word : System.getProperty("actions", "").trim().split("\\s+")) {
            if (word.isEmpty())
                continue;
            int split = word.indexOf('=');
            String action = split < 0? word : word.substring(0, split);
            String value = split < 0? "" : word.substring(split + 1);
            System.out.println("> " + word);
            if (action.equals("SWITCH")) {
                service.switchCache(value);
            } else if (action.equals("CANCEL")) {
                uris.add(value);
                service.cancelDownload(value);
            } else if (action.equals("DOWNLOAD") || action.equals("DELETE")) {
                uris.add(value);
                host.send(action, "FROM_URI", value);
            } else {
                host.send(action, "FILENAME", value);
            }
            settle(host);
        }
        for (String uri : uris)
            System.out.println(uri + ": " + service.getStatus(uri) + " " + service.getPath(uri));
        service.onDestroy();
        settle(host);
    }

    /** Pumps until no broadcast has come for half a second, printing each one as it comes. */
    private void settle(ServiceHost host) {
        long[] last = {System.currentTimeMillis()};
        host.runUntil(() -> {
            for (; printed < host.broadcasts.size(); printed++) {
                last[0] = System.currentTimeMillis();
                Intent intent = host.broadcasts.get(printed);
                StringBuilder line = new StringBuilder(intent.getAction().substring(ServiceHost.BROADCAST.length()));
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet())
                    line.append(' ').append(key.substring("com.galrenex.extra.".length())).append('=').append(extras.get(key));
                System.out.println(line);
            }
            return System.currentTimeMillis() - last[0] > 500;
        });
    }
}
