package com.galrenex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the example. Robolectric only records startService
 * intents, so each recorded one is started here, one service instance per class. It also keeps
 * the service's com.galrenex.AudioCache.broadcast.* broadcasts, in the order they arrive.
 */
final class ServiceHost {
    static final String BROADCAST = "com.galrenex.AudioCache.broadcast.";
    final Application application = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    private int startId;

    ServiceHost() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED", "ERROR",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** Sends an action to AudioCacheService as an app's startService does, and starts it. */
    AudioCacheService send(String action, String extra, String value) {
        Intent intent = new Intent(application, AudioCacheService.class);
        intent.setAction("com.galrenex.AudioCache.action." + action);
        if (extra != null)
            intent.putExtra("com.galrenex.extra." + extra, value);
        application.startService(intent);
        pump();
        return service();
    }

    AudioCacheService service() {
        return (AudioCacheService) services.get(AudioCacheService.class);
    }

    /** Starts the recorded services, then delivers what the main looper holds. */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> cls = startedClass(intent);
            Service service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create().get();
                services.put(cls, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<? extends Service> startedClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Pumps until done, for at most ten seconds. */
    void runUntil(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); pump()) {
            if (System.currentTimeMillis() > end)
                fail("timed out; broadcasts: " + actions());
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Pumps until the service has broadcast the action, and returns the first such broadcast. */
    Intent await(String action) {
        runUntil(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(BROADCAST + action))
                return intent;
        return null;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(BROADCAST.length()));
        return actions;
    }
}
