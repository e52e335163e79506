/*
 * Stands in for the system in tests. It creates the player and cache services and registers them
 * with the shadow application, so a screen's bindService reaches these running instances. It then
 * drains the queue of started services by handing each start to the matching instance or to a
 * fresh IntentService. Call withServices before a screen binds, runStartedServices after actions
 * that start work, and stop at the end.
 */
package com.mivorio.dev702461.app843920;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does for the tests what the device does with the app's services: runs the work that has been
 * started, and binds the screens to the running player and cache.
 */
class Device {

    /**
     * Both fields stay null until withServices runs, and runStartedServices checks them before
     * forwarding starts.
     */
    ServiceController<AudioService> audio;
    ServiceController<AudioCacheService> cache;

    /** Starts the player and the cache, and hands them to the screens that bind to them. */
    Device withServices() {
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The bind intent's action is ACTION_PLAY with PLAY replaced by START. It has to equal the
        // intent the screens bind with, or Robolectric will not hand them this service.
        bindable(new Intent(AudioService.ACTION_PLAY.replace("PLAY", "START"), null,
                RuntimeEnvironment.getApplication(), AudioService.class), audio.get());
        bindable(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class), cache.get());
        return this;
    }

    private static void bindable(Intent intent, Service service) {
        // Robolectric returns this binder for any bindService call made with an equal intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()), new ServiceBinder(service));
    }

    void stop() {
        // Does nothing if withServices was never called.
        if (cache != null) {
            cache.destroy();
            audio.destroy();
        }
    }

    /** Runs every started service's work, and what that starts, until none is left. */
    void runStartedServices() {
        // Idles first, so that starts queued by already posted work are in the list before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (started.getAction() == null && (name.equals(AudioService.class.getName())
                    || name.equals(AudioCacheService.class.getName()))) {
                continue; // Robolectric lists a bind among the starts; a bind runs no start command
            } else if (audio != null && name.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(started, 0, 1);
            } else if (cache != null && name.equals(AudioCacheService.class.getName())) {
                cache.get().onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other started component must be an IntentService and is built fresh for
                    // each intent. A class that cannot be loaded or is not an IntentService fails
                    // the test with the intent in the message.
                    Class<? extends IntentService> worker = Class.forName(name).asSubclass(IntentService.class);
                    IntentService service = Robolectric.buildIntentService(worker, started).create().get();
                    // A FileDownloader with an action goes through onStartCommand. Otherwise
                    // onHandleIntent is invoked reflectively, because it is protected in
                    // IntentService and cannot be called through that type from this package.
                    if (service instanceof FileDownloader && started.getAction() != null) {
                        service.onStartCommand(started, 0, 1);
                    } else {
                        worker.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, started);
                    }
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new AssertionError("cannot run " + started, e);
                }
            }
            // Idles after each start so the work it posts runs and any services it starts join the
            // queue. The loop ends when no start is left.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
