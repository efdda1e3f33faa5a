package com.torlelor.SnoreSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * The host's part under Robolectric, which records startService and bindService but runs no
 * service: each recorded intent goes to one service instance per class (created once), a bind
 * intent gets that service's real binder, a start intent its onStartCommand. Background work of
 * IntentServices and AsyncTasks is waited for, and the main looper idled, until nothing is left.
 */
final class Host {
    /** Track length that the stand-in media player reports for every data source. */
    static final int DURATION = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /** Give the app's binders for the screen's bind intents before anything binds. */
    Host() {
        // Every data source is reported 3000 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Both START and PLAY bind intents get the same AudioService binder.
        for (String action : new String[]{"com.torlelor.SnoreSounds.audio.action.START",
                "com.torlelor.SnoreSounds.audio.action.PLAY"}) {
            bind(new Intent(action, null, app, AudioService.class), AudioService.class);
        }
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        // Registered before anything binds, so bindService finds this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service(cls).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // Created once; later calls return the same instance.
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Binds and starts what was asked for, and runs everything left to do. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        // Capped at 200 rounds, so endless work fails the test instead of hanging it.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                // Nothing queued: wait for background work, then stop only if that work started
                // nothing new.
                waitForBackground();
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowApp.peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            ComponentName component = intent.getComponent();
            Class<? extends Service> cls;
            try {
                cls = Class.forName(component.getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Bind intents also appear in this list. They were answered in the constructor, so
            // only start intents reach onStartCommand.
            if (!isBind(intent)) {
                // startId is round + 1, so it is never 0.
                service(cls).onStartCommand(intent, 0, round + 1);
            }
        }
        throw new AssertionError("the host kept getting work");
    }

    /**
     * The screen binds AudioService with its START action and AudioCacheService with none; other
     * services, such as SetRingtoneService, are started without an action.
     */
    private static boolean isBind(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
        }
        return "com.torlelor.SnoreSounds.audio.action.START".equals(action);
    }

    /** Waits for the IntentServices' worker threads and the AsyncTasks. */
    void waitForBackground() {
        try {
            // Three passes, because finished work can post more to the loopers or executors.
            for (int pass = 0; pass < 3; pass++) {
                for (ServiceController<? extends Service> controller : services.values()) {
                    if (controller.get() instanceof IntentService) {
                        // Read by reflection from a private field; it is null until the service's
                        // onCreate has run.
                        Field field = IntentService.class.getDeclaredField("mServiceLooper");
                        field.setAccessible(true);
                        Looper looper = (Looper) field.get(controller.get());
                        if (looper != null) {
                            shadowOf(looper).idle();
                        }
                    }
                }
                // The serial marker finishes only after the tasks queued before it. Each get
                // throws after 20 s.
                FutureTask<Void> marker = new FutureTask<>(() -> null);
                AsyncTask.SERIAL_EXECUTOR.execute(marker);
                marker.get(20, TimeUnit.SECONDS);
                FutureTask<Void> poolMarker = new FutureTask<>(() -> null);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(poolMarker);
                poolMarker.get(20, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
