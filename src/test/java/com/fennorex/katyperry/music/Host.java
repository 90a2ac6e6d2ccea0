/*
 * Does the Android system's part for the app's services under Robolectric. It keeps one controller
 * per service class, answers binds to the audio and cache services with those instances' binders,
 * and delivers started intents to onStartCommand from a loop that also idles the main looper.
 * install resets the statics an earlier test left and launch builds on it. Any call that starts a
 * service must be followed by pump or pumpUntil, since Robolectric only records the intent. A
 * service is destroyed once it stops itself after its latest start, unless it is bound.
 */
package com.fennorex.katyperry.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Does the host's part that Robolectric leaves undone: the services that the app starts or binds
 * run through their real classes, one instance each while it runs, and the main looper is idled
 * until their answers have arrived. Used by the start (LaunchApp) and by the tests.
 */
final class Host {
    /**
     * One live controller per service class: service() creates entries on demand, and
     * destroyStopped and install remove them.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id last given to each class, which a stopSelf id must match for destroyStopped to
     * act.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    private static final Set<Class<?>> bound = new HashSet<>();
    /**
     * Shared by all classes and never reset, so ids rise across services and never repeat within a
     * run.
     */
    private static int startId;
    /**
     * The intent taken in the previous pump round, compared by identity to spot the bind that
     * follows a start of the same intent.
     */
    private static Intent lastIntent;

    private Host() {
    }

    /** Makes the audio and cache services bindable; call before the activity starts. */
    static void install() {
        // statics outlive a test: services of an earlier test go, with their receivers and caches
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        bound.clear();
        lastIntent = null;
        Audio619854_PlaylistManager.setCurrentPlaylist(null);
        try {
            // The cache maps live in a static of AudioCacheService, so destroying the services
            // alone would carry them into this test.
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
            // the broadcast manager outlives a test too: the receivers of an earlier screen go
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            LocalBroadcastManager broadcasts = (LocalBroadcastManager) instance.get(null);
            if (broadcasts != null) {
                Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
                receivers.setAccessible(true);
                // Copies the keys first because unregisterReceiver changes the map being walked.
                // Only receivers declared inside Audio619854 are removed.
                for (Object receiver : new ArrayList<>(((Map<?, ?>) receivers.get(broadcasts)).keySet())) {
                    if (receiver.getClass().getEnclosingClass() == Audio619854.class) {
                        broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once instead of letting it run on stale state.
            throw new AssertionError(e);
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        // Binds are answered with the binder from this instance's onBind, so the screen talks to
        // the same instance that pump delivers start commands to.
        AudioService audio = service(AudioService.class);
        shadow.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        shadow.setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        // Bound classes are never destroyed by destroyStopped, and pump treats intents to them
        // that carry no action as binds.
        bound.add(AudioService.class);
        bound.add(AudioCacheService.class);
    }

    /** Starts the player screen as Android would and runs what it asks of the services. */
    static ActivityController<Audio619854> launch() {
        install();
        // setup() takes the activity through create, start and resume; pump then delivers whatever
        // those steps started.
        ActivityController<Audio619854> controller = Robolectric.buildActivity(Audio619854.class).setup();
        pump();
        return controller;
    }

    /** The running instance of a service, created when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Runs every started intent through its service until none is left and the main looper is idle. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // Capped at 10000 rounds, after which it returns without error even if intents remain.
        for (int round = 0; round < 10000; round++) {
            // Idling first lets posted work and stopSelf calls land before the queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            // Takes the oldest recorded start or bind intent off Robolectric's list; null means
            // nothing is waiting.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records bindService intents as started ones too; a bind never reaches
            // onStartCommand: the bind right after a start of the same intent, and binds with no action
            boolean bind = intent == lastIntent || (intent.getAction() == null
                    ? bound.contains(componentClass(intent)) : intent.getAction().endsWith(".audio.action.START"));
            // Recorded even for skipped intents, so the same object arriving twice in a row runs
            // only once.
            lastIntent = intent;
            if (!bind) {
                run(intent);
            }
        }
    }

    /** Pumps until the condition holds (background threads may still be working); fails after 10 s. */
    static void pumpUntil(BooleanSupplier condition) {
        // Wall-clock deadline, since the awaited work may run on threads that idling the looper
        // does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            pump();
            // Checked after each pump, so a condition that already holds costs one pump.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                // The short sleep gives those threads time before the next pump.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static Class<? extends Service> componentClass(Intent intent) {
        try {
            // The intent must name an explicit component, whose class is loaded by name and must
            // be a Service.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void run(Intent intent) {
        Class<? extends Service> cls = componentClass(intent);
        Service service = service(cls);
        // The id goes to onStartCommand and is recorded per class, so destroyStopped can tell a
        // stopSelf for this start from one for an earlier start.
        lastStartIds.put(cls, ++startId);
        // Flags 0: delivered as a plain start, neither a redelivery nor a retry.
        service.onStartCommand(intent, 0, startId);
        if (service instanceof IntentService) {
            // the intent went to the service's worker thread: wait until it is handled
            shadowOf(workerLooper((IntentService) service)).idle();
        }
        // Checks again so that a service that stopped itself in onStartCommand or in its worker is
        // gone before the next round.
        destroyStopped();
    }

    /** Destroys the services that stopped themselves after their last start, as Android does. */
    private static void destroyStopped() {
        // Iterates a copy because matching services are removed from running inside the loop.
        for (Class<?> cls : new HashSet<>(running.keySet())) {
            org.robolectric.shadows.ShadowService shadow = shadowOf(running.get(cls).get());
            int last = lastStartIds.getOrDefault(cls, 0);
            // Example: starts with ids 4 and then 5 followed by stopSelf(4) leave the service
            // running, because 5 is the last. stopSelf(5), or a stop that records no id so both
            // ids read 0, destroys it. Bound services stay either way.
            if (!bound.contains(cls) && shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last
                    || shadow.getStopSelfId() == 0 && shadow.getStopSelfResultId() == 0)) {
                running.remove(cls).destroy();
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            // Reads IntentService's private worker looper so the queued intent can be handled
            // synchronously on the test thread.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
