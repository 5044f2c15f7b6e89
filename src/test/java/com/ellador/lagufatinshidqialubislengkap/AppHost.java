package com.ellador.lagufatinshidqialubislengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the Android system's part around the app under Robolectric: it binds the screen to the
 * app's bound services and runs each service that the app starts, one instance per class while it
 * lives, the way a device would.
 */
final class AppHost {

    private static final String PACKAGE = "com.ellador.lagufatinshidqialubislengkap";
    private static final Map<Class<?>, Service> SERVICES = new HashMap<>();
    private static int startId;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates the bound services and answers the app's bind requests with their binders. Call it
     * before the screen starts.
     */
    static void install() {
        for (final Service service : SERVICES.values()) {
            service.onDestroy();
        }
        SERVICES.clear();
        // The broadcast manager is a static of the app's process: a new test gets a new one, as
        // a new process would.
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bindable(AudioService.class, PACKAGE + ".audio.action.START", PACKAGE + ".audio.action.PLAY");
        bindable(AudioCacheService.class, PACKAGE + ".AudioCache.action.START");
    }

    private static void bindable(final Class<? extends Service> cls, final String... actions) {
        final Service service = service(cls);
        for (final String action : actions) {
            final Intent intent = new Intent(action, null, app(), cls);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app(), cls), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(final Class<T> cls) {
        Service service = SERVICES.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            SERVICES.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Runs every service start the app has asked for, and those they ask for in turn, then lets
     * the main thread handle what they posted. An IntentService works on its own thread, which is
     * waited for; one that stopped itself is destroyed, as on a device.
     */
    static void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            final Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            final Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                shadowOf(workerLooper((IntentService) service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                SERVICES.remove(cls);
            }
        }
    }

    private static Looper workerLooper(final IntentService service) {
        try {
            final Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
