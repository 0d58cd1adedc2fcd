package com.evlanex.masterburungglatikpikat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does and Robolectric leaves to the test: the real services are
 * made, bound and handed the intents that the app starts; media plays for a set time.
 */
final class Host {
    static final int TRACK_MS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    /** The running services, held as Android holds them (their binders hold them weakly). */
    private static final Map<String, Service> services = new HashMap<String, Service>();

    Host() {
        services.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        bind(AudioService.class, "com.evlanex.masterburungglatikpikat.audio.action.START");
        bind(AudioService.class, service(AudioService.class).getPlayAction());
        bind(AudioCacheService.class, "com.evlanex.masterburungglatikpikat.AudioCache.action.START");
    }

    /** The binder that a bind with this action and service's class gets. */
    private void bind(Class<? extends Service> type, String action) {
        ComponentName component = new ComponentName(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(component),
                component, service(type.getName()).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String name) {
        Service service = services.get(name);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        return service;
    }

    /** The last broadcast that the app sent. */
    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** Runs what the main thread has queued. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's work until what a background thread does is done, 5 s at most. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && (System.currentTimeMillis() < end); ) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** Hands each started intent to its service, as Android would, until none is left. */
    void deliver() {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            Service service = service(intent.getComponent().getClassName());
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                finishWork((IntentService) service);
            }
            if (shadowOf(service).isStoppedBySelf()) {
                service.onDestroy();
                services.remove(service.getClass().getName());
            }
            idle();
        }
    }

    /** Waits until an IntentService's worker thread has done what it was handed. */
    static void finishWork(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
