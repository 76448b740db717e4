// Host (stubs/): what a device does for the app that Robolectric leaves to the caller: it creates a service that an activity
// binds, starts the activities and services that the app asks for, and lets the main thread run. Used by the start command
// and the tests.
package sollerix.test;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sollerix.lib.tracking.TrackingService;

public final class Host {

    private Host() {
    }

    /** Services that activities bind: created when bound, as BIND_AUTO_CREATE does. */
    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(app, TrackingService.class);
        // Only TrackingService is bound here; on a device, binding any service with
        // BIND_AUTO_CREATE creates it.
        Service service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
    }

    /** Lets the main thread run what is due within the next second (the app posts some starts with a delay). */
    public static void idle() {
        // Work posted for later than one second stays queued; a device would run it once due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Starts the activity that the given one asked for, as the host would; null when it asked for none. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    /** Runs the service that the app started last (startService / startForegroundService) through its start; null when none. */
    public static Service runStartedService() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedService();
        if (next == null) {
            return null;
        }
        Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
        Service service = Robolectric.buildService(type, next).create().startCommand(0, 1).get();
        idle();
        return service;
    }
}
