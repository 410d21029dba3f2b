/*
 * Plays Android's part around the app for tests: setUp makes the device look ready, then creates
 * the GPS tracker and the background service. Services live in a map keyed by class name. create
 * registers a service's binder for binds, runServices carries out the starts and stops the app has
 * asked for since its last call, and service looks one up. fix delivers a GPS position, and idle
 * runs the main looper's due work. Tests call setUp first, because it clears the map and sets the
 * permissions and hardware that the other helpers rely on.
 */
package com.belsarel.crewbob;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android plays on a phone, for tests and the start command: BLE present,
 * permissions granted, Bluetooth on, GPS on, a camera with a flash, media that plays, and services
 * created, bound, started and stopped as Android does.
 */
public final class Host {

    /**
     * Holds only services that are created and not destroyed, so service returns null once
     * runServices has destroyed one.
     */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() {
        Application app = app();
        // The map is static, so it is cleared here to drop controllers left by an earlier test.
        services.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.INTERNET, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // Every media source reports 500 ms of playback and is ready without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Both services exist before any activity binds to them. The idle runs the work their
        // creation posted.
        create(GPSTracker.class);
        create(BackgroundService.class);
        idle();
    }

    /** Creates a service and lets later binds to it reach its binder, as Android would on first bind. */
    public static <T extends Service> T create(Class<T> type) {
        // Only create runs, so the service has no start command until runServices delivers one.
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        Intent intent = new Intent(app(), type);
        // Registers the binder for a bind with this intent, so a later bind reaches this instance
        // instead of building another.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), type), controller.get().onBind(intent));
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> type) {
        // Looked up by class name, the same key runServices uses.
        ServiceController<?> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Hands the app's startService and stopService calls, and stopSelf, to the services. */
    public static void runServices() {
        Intent intent;
        // Start requests are served first, in the order they were queued.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = services.get(intent.getComponent().getClassName());
            if (controller == null) {
                try {
                    // A service started but not created in advance is built here and kept for
                    // later calls.
                    controller = Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(intent.getComponent().getClassName(), controller);
            }
            // Each start is delivered with flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Stop requests follow, so a service started and stopped in the same round is destroyed.
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        // The keys are copied first because destroy removes entries from the map while it is
        // scanned.
        for (String name : services.keySet().toArray(new String[0])) {
            // Catches services that called stopSelf, which start and stop requests do not cover.
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        idle();
    }

    static void destroy(String name) {
        // Removing the entry first means a second stop for the same service does nothing.
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** A GPS fix at that position a second after the last, delivered to whoever listens for GPS. */
    public static Location fix(double latitude, double longitude) {
        // One second of looper time passes first, so the fix is a second newer than the previous
        // one, and delayed work is due.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // An accuracy of 5 m and the current wall and elapsed clocks make the fix fresh and
        // precise.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(location);
        // Lets the app's reactions to the fix, such as hiding the banner, take effect.
        idle();
        return location;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }
}
