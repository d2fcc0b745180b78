package com.mellazo.ahmeddeedat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the device's part for a screen under Robolectric: opens it as the launcher does, hands the playback and
 * cache services to whoever binds them, runs every service the app starts, and lets the loopers settle.
 * AsyncTasks run at once on the thread that executes them.
 */
final class Device {
    /**
     * Services the app binds rather than starts; settle skips their bind intents, which carry no
     * action.
     */
    private static final List<String> BOUND = Arrays.asList(AudioService.class.getName(), AudioCacheService.class.getName());
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final List<String> started = new ArrayList<>();
    private ActivityController<? extends Activity> opened;
    private int startId;

    Device() {
        // AsyncTasks run to the end inside execute(); results they post wait on the main looper
        // until settle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binding AudioService by its component yields the binder of the same instance service()
        // returns, so tests see what the screen plays.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service(AudioService.class).onBind(null));
        Intent cache = new Intent(app, AudioCacheService.class);
        // The cache service is matched by its whole intent, and its binder comes from onBind with
        // that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                cache, cache.getComponent(), service(AudioCacheService.class).onBind(cache));
    }

    /** The running service of the class (created on first use). */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Keyed by class name, since settle knows a service only by the class name in its intent.
        ServiceController<?> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Opens the screen from its launcher entry, as a tap on its icon does, and lets it settle. */
    Activity launch(String screen) {
        open(screen);
        settle();
        return opened.get();
    }

    /** Opens the screen from its launcher entry; what it started has not run yet. */
    ActivityController<? extends Activity> open(String screen) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                launcher.setClassName(app, entry.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(entry.activityInfo.name);
                    // Setup takes the screen through create, start and resume. Opened is replaced,
                    // so close, turn and restart act on the newest screen.
                    return opened = Robolectric.buildActivity(type, launcher).setup();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError(screen + " is not a launcher entry");
    }

    /** Leaves the screen opened last: it is paused, stopped and destroyed. */
    void close() {
        // Throws NullPointerException if no screen was opened.
        opened.pause().stop().destroy();
        settle();
    }

    /** The screen turns: it is made anew from its saved state; what it started has not run yet. */
    Activity turn() {
        return opened.recreate().get();
    }

    /** The user leaves the screen (e.g. for the home screen) and comes back to it. */
    void restart() {
        opened.pause().stop();
        // Work posted while stopping runs before the screen comes back, as it would while the user
        // is away.
        settle();
        opened.restart().resume();
        settle();
    }

    /** Lets the app settle, then gives the actions of the services started since the last call. */
    List<String> started() {
        settle();
        // Copy, then clear: each call gives only the actions started since the previous call, in
        // start order.
        List<String> actions = new ArrayList<>(started);
        started.clear();
        return actions;
    }

    /** Runs what is due: started services, messages of every looper, until nothing is left. */
    void settle() {
        // At most 100 rounds, so work that keeps rescheduling itself ends the wait instead of
        // hanging the test.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            for (Intent intent, last = null; (intent = shadowOf(app).getNextStartedService()) != null; last = intent) {
                String name = intent.getComponent().getClassName();
                // Robolectric lists bound intents among the started ones: a bind here carries no action (the cache)
                // or repeats the intent just started (play, when not bound yet).
                if (intent == last || intent.getAction() == null && BOUND.contains(name)) {
                    continue;
                }
                try {
                    // Creates the service on its first start so the controller used below exists.
                    service(Class.forName(name).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                started.add(intent.getAction());
                // Start ids rise by one per start over the device's life (1, 2, 3), so each start
                // gets its own.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
                // A start may post messages or start more services, so another round follows.
                busy = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Running one looper may post to another or start a service, so any looper that
                // had work counts as busy.
                if (!shadowOf(looper).isIdle()) {
                    shadowOf(looper).idle();
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
        }
    }
}
