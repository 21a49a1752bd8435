package com.velmetro.jahana;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part of a run under Robolectric, as a device would do it: media info for the host's
 * media player, the app's bound services, and every service start the app asks for, delivered.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService = bind(AudioService.class);
    final AudioCacheService cacheService = bind(AudioCacheService.class);

    AppHost() {
        // Every track the host player is given lasts 90 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
    }

    /**
     * The screen binds the playback service with its START intent (or a play intent) and the cache
     * service with a plain one.
     */
    private <T extends Service> T bind(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        ComponentName name = new ComponentName(app, serviceClass);
        if (serviceClass == AudioService.class) {
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
        } else {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                    name, service.onBind(null));
        }
        return service;
    }

    ActivityController<Audio569010> controller;

    Audio569010 launch() {
        controller = Robolectric.buildActivity(Audio569010.class).setup();
        run();
        return controller.get();
    }

    /**
     * Delivers every service start the app asked for, as the system does: the bound services' to
     * the bound instances, the others' to one running instance of each class, whose IntentService
     * worker then runs through its queue. Repeats until nothing new is started.
     */
    void run() {
        for (int round = 0; round < 50; round++) {
            shadowOf(getMainLooper()).idle();
            Map<String, Service> running = new HashMap<>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (name.equals(AudioCacheService.class.getName())) {
                    // Robolectric lists the screen's bind among the starts; a bind reaches onBind only.
                    if (intent.getAction() != null) {
                        cacheService.onStartCommand(intent, 0, 1);
                    }
                } else {
                    if (!running.containsKey(name)) {
                        running.put(name, create(name));
                    }
                    running.get(name).onStartCommand(intent, 0, 1);
                }
            }
            if (running.isEmpty()) {
                break;
            }
            for (Service service : running.values()) {
                if (service instanceof IntentService) {
                    shadowOf(looperOf((IntentService) service)).idle();
                }
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    void runFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private Service create(String name) {
        try {
            return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper looperOf(IntentService service) {
        try {
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
