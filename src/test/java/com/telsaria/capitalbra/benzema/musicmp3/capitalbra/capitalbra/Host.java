/*
 * Test support that does the framework's part for the other tests. install resets process-wide
 * statics and answers binds with single service instances kept in one map. run then loops,
 * delivering started intents to those instances and idling the main looper and the IntentService
 * worker loopers until no intent is pending and the main looper is idle. Tests call install first,
 * then launch, run or pass after each action.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Android itself would do and Robolectric doesn't: one instance per service
 * class, started intents delivered to it, binds answered with its own binder, MediaPlayer told the
 * media info of every data source, external storage mounted, and the stand-in server running.
 */
public final class Host {
    /**
     * Length that every played track reports, 3 s, which the player bar shows as 0:03.
     */
    static final int TRACK_MILLIS = 3000;
    /**
     * One instance per service class, created on first use and kept until the next install;
     * insertion order fixes the order in which run idles their worker loopers.
     */
    private static final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Start ids keep increasing across deliveries; install does not reset them.
     */
    private static int startId;

    private Host() {
    }

    public static void install() {
        // After this, services fetched are new instances; references taken before still point at
        // the old ones.
        services.clear();
        try {
            // A new process starts without the statics earlier tests left: their broadcast manager,
            // whose receivers they still hold, the cache maps in memory and the manager's list.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
            Audio470084_PlaylistManager.setCurrentPlaylist(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports a duration of TRACK_MILLIS and no preparation delay, so
        // prepare finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Background work runs to its end when started; its results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrackServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Binds to AudioService and AudioCacheService are answered with the binder of the same
        // instances that service returns, so the screen and the tests share one object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
                service(AudioCacheService.class).onBind(cacheIntent));
    }

    /**
     * Builds and creates the service on the first request; later requests return that instance
     * until install clears the map.
     */
    public static <T extends Service> T service(Class<T> c) {
        Service s = services.get(c);
        if (s == null) {
            s = Robolectric.buildService(c).create().get();
            services.put(c, s);
        }
        return c.cast(s);
    }

    /** Delivers started intents and runs the loopers until nothing is left to do. */
    public static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Capped at 500 rounds, so work that keeps producing more work makes run return silently
        // instead of hanging.
        for (int round = 0; round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent != null) {
                deliver(intent);
                // Each delivered intent can queue more, so the loop starts over before touching
                // the workers.
                continue;
            }
            // Copied first, because the work being run may call service and add entries while the
            // loop iterates.
            for (Service s : new ArrayList<>(services.values())) {
                Looper looper = workerLooper(s);
                if (looper != null) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Done only when no started intent is waiting and the main looper has nothing due.
            if (app.peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    static void deliver(Intent intent) {
        // Robolectric records binds as starts too: the activity binds with these two, and starts neither.
        String name = intent.getComponent().getClassName();
        // Cache binds carry no action and AudioService binds carry the START action; both are
        // dropped.
        if (name.equals(AudioCacheService.class.getName()) && intent.getAction() == null
                || name.equals(AudioService.class.getName()) && "com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra.audio.action.START".equals(intent.getAction())) {
            return;
        }
        try {
            Class<? extends Service> c = Class.forName(name).asSubclass(Service.class);
            // Delivered straight to onStartCommand with flags 0 and a fresh start id; for an
            // IntentService this queues the work on its worker looper.
            service(c).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The worker looper of an IntentService, or null for other services. */
    static Looper workerLooper(Service s) {
        if (!(s instanceof IntentService)) {
            return null;
        }
        try {
            // IntentService keeps its looper in a private field, which is read by reflection.
            Field f = IntentService.class.getDeclaredField("mServiceLooper");
            f.setAccessible(true);
            return (Looper) f.get(s);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Passes time on the main looper, so playback moves on, and runs what follows. */
    public static void pass(long millis) {
        // Advancing the main looper's clock makes scheduled callbacks such as playback progress
        // fire; run then drains what they started.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    public static ActivityController<Audio470084> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), Audio470084.class));
        // setup takes the activity through create, start and resume; run then handles the binds
        // and intents this produces.
        ActivityController<Audio470084> controller = Robolectric.buildActivity(Audio470084.class, intent).setup();
        run();
        return controller;
    }
}
