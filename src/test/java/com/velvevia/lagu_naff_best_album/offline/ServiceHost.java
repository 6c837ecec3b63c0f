package com.velvevia.lagu_naff_best_album.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the device's part for services: each intent that the app starts is handed to the service
 * it names (created once, as the device would), and the main looper runs until a condition holds.
 */
final class ServiceHost {
    /** Running services by class name. */
    private final Map<String, Service> services = new HashMap<>();

    /** Intents of bindService calls, which Robolectric lists among the started ones. */
    private final List<Intent> bindIntents = new ArrayList<>();

    /** Last start id handed out. */
    private int startId;

    /** Local broadcasts received, in order. */
    final List<Intent> broadcasts = new ArrayList<>();

    /** Records the broadcasts. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    /** Records the local broadcasts of the given actions. */
    ServiceHost(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent matches only if the filter holds every category it carries, so broadcasts that
        // carry DEFAULT are still recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    /** Creates a service and connects the app's bindService calls for its class to its binder. */
    <T extends Service> T bind(Class<T> serviceClass) {
        T service = start(serviceClass);
        // Recorded so runUntil skips these intents instead of starting the service for them.
        bindIntents.add(new Intent(RuntimeEnvironment.getApplication(), serviceClass));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), serviceClass), service.onBind(new Intent()));
        return service;
    }

    /** Destroys a running service and creates a new one of its class, as after a restart. */
    <T extends Service> T restart(Class<T> serviceClass) {
        Service old = services.remove(serviceClass.getName());
        // onDestroy runs before the new instance is created, as a device would order them.
        if (old != null) old.onDestroy();
        return start(serviceClass);
    }

    /** Destroys every service and stops recording, as when the app ends. */
    void stop() {
        for (Service service : services.values()) service.onDestroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
    }

    /** Creates a service as the device would and lets it receive the intents for its class. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Class<T> serviceClass) {
        // Keyed by class name, so there is one instance per class. Later intents reach the same
        // object.
        T service = (T) services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return service;
    }

    /** Returns the first broadcast of an action (the short name after "broadcast."), or null. */
    Intent received(String action) {
        // Matches on the ending after a dot, so a short name covers every prefix. The first match
        // is returned.
        for (Intent intent : broadcasts) if (intent.getAction().endsWith("." + action)) return intent;
        return null;
    }

    /** Returns whether an intent is that of a bindService call. */
    private boolean isBind(Intent intent) {
        // A started intent with extras is never taken for a bind, even if its component is the
        // same.
        for (Intent bindIntent : bindIntents) if (bindIntent.filterEquals(intent) && intent.getExtras() == null) return true;
        return false;
    }

    /** Hands started intents on and runs the main looper until the condition holds. */
    @SuppressWarnings("unchecked")
    void runUntil(Callable<Boolean> condition) throws Exception {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Ten seconds, after which the wait fails rather than hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Services can start further services while handling an intent. Those intents are
            // handed on in the next pass.
            for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
                if (isBind(intent)) continue;
                // Start ids increase from 1 for each intent, as startService hands them out.
                start((Class<Service>) Class.forName(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // The pause lets background threads, such as downloads, make progress between passes.
            Thread.sleep(5);
        }
    }
}
