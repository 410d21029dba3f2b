/*
 * Drives the person-overboard screen, POBAlarm, from start to end. Before each test a saved crew
 * tag connects, gets a fix and drops out, which makes the app start POBAlarm, and the test builds
 * that activity from the recorded intent. The tests check the sound, volume, torch blinking and
 * elapsed time, dismissing and alarming again, and the silent info mode opened from DeviceInfo.
 * They also check steering data from fixes and the compass, the restore after a rotation and where
 * the dial puts the person. Time moves only through idle, which steps the main looper in 16 ms
 * frames.
 */
package com.belsarel.crewbob.alarm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.belsarel.crewbob.AppSettings;
import com.belsarel.crewbob.BleDevice;
import com.belsarel.crewbob.ConnectionManager;
import com.belsarel.crewbob.DeviceInfo;
import com.belsarel.crewbob.GPSTracker;
import com.belsarel.crewbob.Host;
import com.belsarel.crewbob.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Instrumented, the app's System.currentTimeMillis follows the looper clock.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.belsarel.crewbob")
public class AlarmTest {

    /**
     * The tag's address, also used as the name of its own shared-preferences file.
     */
    static final String MAC = "C0:FF:EE:00:00:01";
    /**
     * Both sensors are added to the shadow sensor manager before Host.setUp, so they exist when
     * the app looks them up.
     */
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    ShadowSensorManager sensors;
    /**
     * The BleDevice that ConnectionManager restored for MAC; drop drives its gattCallback by hand.
     */
    BleDevice tag;
    /**
     * Controller for the current alarm screen, kept so tests can destroy it or save its state.
     */
    ActivityController<POBAlarm> screen;
    POBAlarm alarm;

    @Before
    public void crewTagDropsOut() {
        // Anna's tag is saved crew: ConnectionManager.initialize restores and connects it.
        Host.app().getSharedPreferences("settings", 0).edit().putStringSet("crew", Collections.singleton(MAC)).commit();
        Host.app().getSharedPreferences(MAC, 0).edit().putBoolean("isCrewMember", true).putString("name", "Anna").commit();
        sensors = shadowOf(Host.app().getSystemService(SensorManager.class));
        sensors.addSensor(accel);
        sensors.addSensor(mag);
        // Frames only as the clock moves: the dial's animations ask for them without end.
        ShadowChoreographer.setPaused(true);
        // Called only after the crew preferences, the sensors and the paused choreographer are in
        // place.
        Host.setUp();
        // A looping ShadowMediaPlayer doubles its events each loop; a long sound avoids it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        AppSettings.getInstance().setVolume(60);
        tag = ConnectionManager.getInstance().getDevice(MAC);
        drop();
    }

    // The tag connects, a fix comes while it is aboard, then it drops out.
    void drop() {
        // A shadow GATT bound to the tag's remote device, passed to the callback with status 0.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        tag.gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        // This fix comes while the tag is connected, and it is the position the screen shows: 54.5
        // N, 10.25 E becomes 54° 30.000' N, 010° 15.000' E.
        Host.fix(54.5, 10.25);
        // The disconnect makes the app start POBAlarm, which open then picks up.
        tag.gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        open();
    }

    void open() {
        // getNextStartedActivity takes the intent off the application's started list, so each drop
        // or info tap is used once.
        screen = Robolectric.buildActivity(POBAlarm.class, shadowOf(Host.app()).getNextStartedActivity()).setup();
        alarm = screen.get();
        // One 16 ms frame after setup.
        idle(16);
    }

    String text(int id) {
        return ((TextView) alarm.findViewById(id)).getText().toString();
    }

    // A frame every 16 ms, as on a phone.
    void idle(long ms) {
        // A request below 16 ms still runs one frame; idle(500) runs 32 frames, so 512 ms pass.
        for (long t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    boolean torch() {
        // Torch state of camera id "0" as recorded by the shadow CameraManager.
        return shadowOf(alarm.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    @Test
    public void alarmSoundsBlinksCountsAndShowsPosition() {
        assertEquals("POB Alarm", text(R.id.tvPOBAlarmTitle));
        assertEquals("Anna", text(R.id.tvPOBName));
        assertEquals("54° 30.000' N, 010° 15.000' E", text(R.id.tvPOBPosition));
        // 60 % of 15
        assertEquals(9, alarm.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(alarm.alarmPlayer.isLooping());
        assertTrue(alarm.alarmPlayer.isPlaying());
        // The torch is lit at open and flips with each 512 ms step of idle(500).
        assertTrue(torch());
        idle(500);
        assertFalse(torch());
        idle(500);
        assertTrue(torch());
        // Elapsed time is 16 ms at open, plus 2 × 512 ms, plus 64 s, which makes 65.04 s, shown as
        // 01:05.
        ShadowLooper.idleMainLooper(64, TimeUnit.SECONDS);
        assertEquals("01:05 ago", text(R.id.tvPOBTime));

        alarm.findViewById(R.id.bt_silence).performClick();
        assertFalse(alarm.alarmPlayer.isPlaying());
    }

    @Test
    public void dismissClosesAndALaterDropAlarmsAgain() {
        alarm.findViewById(R.id.btPOBDismiss).performClick();
        // isFinishing is checked before destroy; the torch and sensor checks come after the
        // controller is destroyed.
        assertTrue(alarm.isFinishing());
        screen.destroy();
        assertFalse(torch());
        assertFalse(sensors.hasListener(alarm.headingSensor));

        // Adding it to the crew again connects the tag.
        ConnectionManager.getInstance().addCrew(tag);
        // drop repeats connect, fix and disconnect, and open must find a newly started POBAlarm.
        drop();
        assertEquals("POB Alarm", text(R.id.tvPOBAlarmTitle));
    }

    @Test
    public void infoFromDeviceInfoIsSilent() {
        // The first alarm is destroyed before the info screen is opened.
        screen.destroy();
        // The mac extra tells DeviceInfo which device to show; its POB info button starts
        // POBAlarm, which open then builds.
        Robolectric.buildActivity(DeviceInfo.class, new Intent().putExtra("mac", MAC)).setup().get()
                .findViewById(R.id.bt_pob_info).performClick();
        open();
        assertEquals("POB Info", text(R.id.tvPOBAlarmTitle));
        assertNull(alarm.alarmPlayer);
        assertFalse(torch());
        assertEquals(View.GONE, alarm.findViewById(R.id.bt_silence).getVisibility());
    }

    /**
     * The fix is at the person's latitude, so only the longitude decides how far east or west the
     * person lies; the bearing is the course over ground.
     */
    void fix(double lon, float cog) {
        Location at = new Location("gps");
        at.setLatitude(54.5);
        at.setLongitude(lon);
        at.setBearing(cog);
        Host.service(GPSTracker.class).onLocationChanged(at);
        // 600 ms of frames let the screen show the new values.
        idle(600);
    }

    @Test
    public void fixesAndCompassSteerToThePerson() throws Exception {
        // From longitude 10.2 the person at 10.25 lies due east, bearing 90, about 3.2 km at this
        // latitude.
        fix(10.2, 45);
        assertEquals("90", text(R.id.tvPOBHeading));
        assertEquals("3239", text(R.id.tvPOBDistance));
        assertEquals("45", text(R.id.tvPOBCOGog));
        // From 10.3 the person lies due west, bearing 270.
        fix(10.3, 0);
        assertEquals("270", text(R.id.tvPOBHeading));

        // Phone flat, its top to the west: magnetic north lies along its +x.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{20, 0, -40}).build());
        idle(600);
        assertEquals("270", text(R.id.tvHeading));
        shot("alarm-data");
        // The lookout turns to the heading.
        idle(5000);
        // The lookout turns by animation, so after 5 s of frames it must be within 10° of 270.
        assertEquals(270, POBAlarm.instrumentFragment.instrumentView.lookoutView.getRotation(), 10);

        // The phone is turned: the screen is made anew.
        Bundle state = new Bundle();
        // Pause, save, stop and destroy in that order act like a rotation; the bundle feeds the
        // new screen's setup.
        screen.pause().saveInstanceState(state).stop().destroy();
        alarm = Robolectric.buildActivity(POBAlarm.class, alarm.getIntent()).setup(state).get();
        idle(16);
        // A fresh fix after the restore must still steer to the same person at 90.
        fix(10.2, 45);
        assertEquals("90", text(R.id.tvPOBHeading));
    }

    @Test
    public void personSitsOnTheDialAtTheRelativeBearing() throws Exception {
        ((ViewPager) alarm.findViewById(R.id.vp_alarm)).setCurrentItem(1);
        POBAlarmInstrumentView dial = POBAlarm.instrumentFragment.instrumentView;
        View person = dial.personView;
        fix(10.2, 0);
        // where the person's centre is on the dial's
        float centre = (dial.getWidth() - person.getWidth()) / 2f;
        // Course 0 with the person due east gives a relative bearing of 90: one radius right of
        // centre, same height.
        assertEquals(centre + dial.radius, person.getX(), 1.5);
        assertEquals(centre, person.getY(), 1.5);
        shot("alarm-dial");
        // Course 180 turns the relative bearing to 270: one radius left of centre.
        fix(10.2, 180);
        assertEquals(centre - dial.radius, person.getX(), 1.5);
        assertEquals(centre, person.getY(), 1.5);
    }

    void shot(String name) throws Exception {
        // The decor view is drawn at its own size and written as a PNG under target/screenshots.
        View root = alarm.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screenshots").mkdirs();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screenshots/" + name + ".png"));
    }
}
