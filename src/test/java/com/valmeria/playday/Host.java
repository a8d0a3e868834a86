/*
 * Drives the Android host's side of Robolectric tests: one live ServiceController is kept per
 * service class, queued startService intents become onStartCommand calls with rising start ids,
 * and an IntentService is destroyed once it stops itself for its latest start. runUntil loops by
 * idling the main looper, delivering pending starts and checking the caller's condition, until the
 * condition holds or twenty seconds pass. The running map is shared by service, bind, stop and
 * runUntil, so a test gets the same instance the host starts. Create the Host before the code
 * under test checks the storage state, because the constructor is what mounts it.
 */
package com.valmeria.playday;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of running the app under Robolectric, and no more: the main looper is idled, so
 * local broadcasts and main-thread posts are delivered, and each service the app starts gets a
 * live instance and its start on the main thread, as Android would give them. The device's
 * external storage is mounted.
 */
final class Host {

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Holds one controller per service class. service() adds it, and stop() or a finished
     * IntentService removes it, so a class absent here gets a new instance on its next use.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Holds the start id of each class's latest start, which is compared with the id the service
     * passed to stopSelf.
     */
    private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
    /**
     * One counter for all classes, so ids rise across services: starts of A, B, A get 1, 2, 3, and
     * A's last id is then 3.
     */
    private int startId;

    /**
     * The live instance of a service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            try {
                // create() runs onCreate once, before any start. A class without a usable
                // no-argument constructor fails the test with an AssertionError.
                controller = ServiceController.of(type.getDeclaredConstructor().newInstance(), null).create();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            running.put(type, controller);
        }
        // The unchecked cast holds because each controller is stored under the class it was built
        // from.
        return (T) controller.get();
    }

    IBinder bind(Class<? extends Service> type) {
        // Calls onBind directly on the live instance, creating it first if needed. No
        // ServiceConnection is involved.
        return service(type).onBind(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Destroys the live instance of a service, so the next start makes a new one.
     */
    void stop(Class<? extends Service> type) {
        // Stopping a class that isn't running does nothing.
        ServiceController<? extends Service> controller = running.remove(type);
        if (controller != null) {
            controller.destroy();
        }
    }

    void startService(Intent intent) {
        RuntimeEnvironment.getApplication().startService(intent);
    }

    /**
     * Does the host's part until {@code done} holds, for 20 seconds at most.
     */
    void runUntil(BooleanSupplier done) {
        // The deadline is only checked after a full pass, so a pass that blocks is not cut short.
        long deadline = System.currentTimeMillis() + 20000;
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        while (true) {
            // Idling first lets posts and broadcasts from the last step run, and these may queue
            // new starts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            // Starts handled here can queue further starts, and this inner loop picks them up in
            // the same pass.
            while ((intent = application.getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    // Creates the instance on its first start, so onCreate runs before
                    // onStartCommand.
                    service(type);
                    lastStartId.put(type, ++startId);
                    // For an IntentService this hands the intent to its worker thread. The id
                    // given here is the one the service later passes to stopSelf.
                    running.get(type).withIntent(intent).startCommand(0, startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                // Idling after each start runs the main-thread work that start posted before the
                // next intent is taken.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // An IntentService is done once it has stopped itself for its last start.
            for (Class<?> type : lastStartId.keySet()) {
                ServiceController<? extends Service> controller = running.get(type);
                if (controller != null && controller.get() instanceof IntentService
                        && shadowOf(controller.get()).getStopSelfId() == lastStartId.get(type)) {
                    // Removing the class here means the next start creates a new instance.
                    running.remove(type).destroy();
                }
            }
            // Delivers what the destroyed or working services posted, so done sees it.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                // The short sleep gives service worker threads time to progress between passes.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
