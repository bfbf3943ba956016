package com.soltenia.jefactorymp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric: creates the services the app binds and
 * starts, delivers their start intents (PendingIntents too, as they are sent) and runs the main
 * looper until the app is idle. The media stand-in gets a duration for each track.
 */
final class Host {

    static final int TRACK_MILLIS = 30000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartId = new HashMap<>();

    Host() {
        // A new process holds no playlist yet.
        Audio495781_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Android creates a bound service when it is bound; here they are made ready beforehand,
        // for each intent the app binds them with.
        bindable(AudioService.class, null, "com.soltenia.jefactorymp3.audio.action.START",
                "com.soltenia.jefactorymp3.audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, type), service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Delivers every start intent and runs the main looper until nothing is left to do.
     */
    void run() {
        until(() -> false, 200);
    }

    /**
     * Runs the app until the condition holds; false if it still fails once the app is idle.
     */
    boolean until(BooleanSupplier condition) {
        return until(condition, 10000);
    }

    /**
     * Turns the device: the activity is made anew in the new configuration and, as Android does
     * and Robolectric does not, its managed dialog that showed is dismissed and shown anew.
     */
    <T extends Activity> T turn(ActivityController<T> controller, String qualifiers) {
        Integer id = shadowOf(controller.get()).getLastShownDialogId();
        Dialog dialog = id != null ? shadowOf(controller.get()).getDialogById(id) : null;
        boolean showing = dialog != null && dialog.isShowing();
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange();
        if (showing) {
            dialog.dismiss();
            controller.get().showDialog(id);
        }
        run();
        return controller.get();
    }

    private boolean until(BooleanSupplier condition, long quietMillis) {
        long deadline = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            boolean busy = deliver();
            for (Map.Entry<Service, Integer> e : lastStartId.entrySet())
                busy |= e.getKey() instanceof IntentService
                        && shadowOf(e.getKey()).getStopSelfId() != e.getValue();
            if (busy)
                quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > quietMillis)
                return false;
            sleep();
        }
        return condition.getAsBoolean();
    }

    private boolean deliver() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindService also lists its intent; a bind carries no action or the START action.
            // An IntentService is only started.
            String action = intent.getAction();
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                if (!IntentService.class.isAssignableFrom(type)
                        && (action == null || action.endsWith(".action.START")))
                    continue;
                Service service = service(type);
                int startId = lastStartId.getOrDefault(service, 0) + 1;
                lastStartId.put(service, startId);
                service.onStartCommand(intent, 0, startId);
                delivered = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return delivered;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
