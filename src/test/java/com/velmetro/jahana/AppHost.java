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

    Audio569010 launch() {
        ActivityController<Audio569010> controller = Robolectric.buildActivity(Audio569010.class).setup();
        run();
        return controller.get();
    }

    /**
     * Delivers the started services' intents, the bound services' to the bound instances, until none
     * is left; then lets the main looper run what is due within the given time.
     */
    void run() {
        for (int i = 0; i < 100; i++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                break;
            }
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, i);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the screen's bind among the starts; a bind reaches onBind only.
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, i);
                }
            } else {
                handle(name, intent);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    void runFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * Creates the service and starts it; an IntentService's worker is waited for.
     */
    private void handle(String name, Intent intent) {
        try {
            Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                    .create().get();
            service.onStartCommand(intent, 0, 0);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
