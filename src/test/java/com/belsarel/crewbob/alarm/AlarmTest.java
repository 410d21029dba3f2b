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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

    static final String MAC = "C0:FF:EE:00:00:01";
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    SensorManager sensors;
    BleDevice tag;
    ActivityController<POBAlarm> screen;
    POBAlarm alarm;

    @Before
    public void crewTagDropsOut() {
        Host.app().getSharedPreferences("settings", 0).edit().putStringSet("crew", Collections.singleton(MAC)).commit();
        Host.app().getSharedPreferences(MAC, 0).edit().putBoolean("isCrewMember", true).putString("name", "Anna").commit();
        sensors = Host.app().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(accel);
        shadowOf(sensors).addSensor(mag);
        Host.setUp();
        AppSettings.getInstance().setVolume(60);
        tag = ConnectionManager.getInstance().getDevice(MAC);
        drop(54.5, 10.25);
    }

    // The tag connects, a fix is taken while it is aboard, then it drops out; the alarm screen starts.
    void drop(double lat, double lon) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        tag.gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        Host.fix(lat, lon);
        tag.gattCallback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        open();
    }

    void open() {
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertNotNull(intent);
        screen = Robolectric.buildActivity(POBAlarm.class, intent).setup();
        alarm = screen.get();
    }

    String text(int id) {
        return ((TextView) alarm.findViewById(id)).getText().toString();
    }

    void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    boolean torch() {
        return shadowOf(alarm.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    @Test
    public void alarmSoundsBlinksCountsAndShowsLastPosition() {
        assertEquals("POB Alarm", text(R.id.tvPOBAlarmTitle));
        assertEquals("Anna", text(R.id.tvPOBName));
        assertEquals("00:00 ago", text(R.id.tvPOBTime));
        assertEquals(GPSTracker.formatLatitude(54.5) + ", " + GPSTracker.formatLongitude(10.25), text(R.id.tvPOBPosition));
        AudioManager audio = alarm.getSystemService(AudioManager.class);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 60 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(alarm.alarmPlayer.isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(alarm.alarmPlayer).getState());
        assertTrue(torch());
        idle(500);
        assertFalse(torch());
        idle(500);
        assertTrue(torch());
        idle(64000);
        assertEquals("01:05 ago", text(R.id.tvPOBTime));

        alarm.findViewById(R.id.bt_silence).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(alarm.alarmPlayer).getState());
    }

    @Test
    public void dismissClosesAndALaterDropAlarmsAgain() {
        alarm.findViewById(R.id.btPOBDismiss).performClick();
        assertTrue(alarm.isFinishing());
        screen.destroy();
        assertFalse(torch());
        assertFalse(shadowOf(sensors).hasListener(alarm.headingSensor));

        ConnectionManager.getInstance().addCrew(tag);
        drop(54.6, 10.3);
        assertEquals("POB Alarm", text(R.id.tvPOBAlarmTitle));
    }

    @Test
    public void infoFromDeviceInfoIsSilent() {
        screen.destroy();
        Intent intent = new Intent(Host.app(), DeviceInfo.class).putExtra("mac", MAC);
        Robolectric.buildActivity(DeviceInfo.class, intent).setup().get().findViewById(R.id.bt_pob_info).performClick();
        open();
        idle(1000);
        assertEquals("POB Info", text(R.id.tvPOBAlarmTitle));
        assertNull(alarm.alarmPlayer);
        assertFalse(torch());
        assertEquals(View.GONE, alarm.findViewById(R.id.bt_silence).getVisibility());
    }

    void heading(float... magnetic) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag).setValues(magnetic).build());
        idle(600);
    }

    void fix(double lat, double lon, float cog) {
        Location at = new Location("gps");
        at.setLatitude(lat);
        at.setLongitude(lon);
        at.setBearing(cog);
        Host.service(GPSTracker.class).onLocationChanged(at);
        idle(600);
    }

    @Test
    public void fixesAndCompassSteerToThePerson() {
        fix(54.5, 10.2, 45);
        assertEquals("90", text(R.id.tvPOBHeading));
        assertEquals("3243", text(R.id.tvPOBDistance));
        assertEquals("45", text(R.id.tvPOBCOGog));
        fix(54.5, 10.3, 0);
        assertEquals("270", text(R.id.tvPOBHeading));

        // Magnetic field to the device's -x: its top points east.
        heading(-20, 0, -40);
        assertEquals("90", text(R.id.tvHeading));
        POBAlarmInstrumentView dial = POBAlarm.instrumentFragment.instrumentView;
        assertEquals(90, dial.lookoutView.getRotation(), 0.5);
        heading(20, 0, -40);
        // rest
    }

    @Test
    public void personSitsOnTheDialAtTheRelativeBearing() throws Exception {
        ViewPager pager = (ViewPager) alarm.findViewById(R.id.vp_alarm);
        pager.setCurrentItem(1);
        POBAlarmInstrumentView dial = POBAlarm.instrumentFragment.instrumentView;
        fix(54.5, 10.2, 0);
        View person = dial.personView;
        System.out.println("dial " + dial.getWidth() + "x" + dial.getHeight() + " r " + dial.radius + " person " + person.getX() + "," + person.getY() + " " + person.getWidth());
        fix(54.5, 10.2, 90);
        System.out.println("dial " + dial.getWidth() + "x" + dial.getHeight() + " r " + dial.radius + " person " + person.getX() + "," + person.getY() + " " + person.getWidth());
        shot("alarm-dial");
        pager.setCurrentItem(0);
        idle(600);
        shot("alarm-data");
    }

    void shot(String name) throws Exception {
        View root = alarm.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
