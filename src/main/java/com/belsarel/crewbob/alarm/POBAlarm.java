/*
 * Shows a full-screen alarm for the crew device named by the "mac" extra of the starting intent,
 * which is looked up through the connection manager. onCreate fills in the device's name, its last
 * recorded position and a running time since it disconnected. Unless the "silent" extra is true,
 * it also switches on the torch and plays a looping alarm sound at the configured volume. A
 * two-page pager shows a data fragment and an instrument fragment held in static fields. GPS fixes
 * from the bound tracker service and azimuth values from onAzimuthChanged are forwarded to
 * whichever of those fragments currently has a view.
 */
package com.belsarel.crewbob.alarm;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.belsarel.crewbob.AppSettings;
import com.belsarel.crewbob.ConnectionManager;
import com.belsarel.crewbob.CrewDevice;
import com.belsarel.crewbob.GPSTracker;
import com.belsarel.crewbob.OrientationSensor;
import com.belsarel.crewbob.R;
import com.belsarel.crewbob.TorchController;

import java.util.concurrent.TimeUnit;

public class POBAlarm extends AppCompatActivity implements GPSTracker.GpsListener, OrientationSensor.OrientationListener {
    /**
     * Static, so the pager adapter and the sensor and location callbacks reach the same two
     * instances; onCreate replaces both each time the activity is created.
     */
    static PobAlarmDataFragment dataFragment;
    static PobAlarmInstrumentFragment instrumentFragment;


    TorchController alarmNotifier;
    MediaPlayer alarmPlayer;
    TextView timeView;
    /**
     * Last known position of the device, read once in onCreate; when it is null, location updates
     * are ignored and the position text shows a placeholder.
     */
    Location pobLocation;
    CrewDevice crewDevice;
    Handler handler;
    GPSTracker gpsTracker;
    OrientationSensor headingSensor;
    TabLayout tabLayout;

    /**
     * Redraws the time since the device disconnected and reposts itself every second on the
     * handler, so it keeps running until onDestroy removes it.
     */
    Runnable ticker = new Runnable() {
        @Override
        public void run() {

            // For example, 125000 ms since the disconnect shows "02:05 ago". Minutes are not
            // capped at 59, so 3725000 ms shows "62:05".
            long millisAgo = System.currentTimeMillis() - crewDevice.getDisconnectedTimeStamp();

            // The seconds field is the total seconds minus the whole minutes converted back to
            // seconds, which leaves the remainder in the range 0 to 59.
            String time = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisAgo),
                    TimeUnit.MILLISECONDS.toSeconds(millisAgo) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisAgo))
            );
            timeView.setText(time + " ago");
            handler.postDelayed(ticker, 1000L);
        }
    };
    /**
     * Receives the tracker service once binding completes and registers this activity for location
     * updates; onStop removes that listener again before unbinding.
     */
    private ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            GPSTracker.GpsBinder binder = (GPSTracker.GpsBinder) iBinder;
            gpsTracker = binder.getService();
            gpsTracker.addListener(POBAlarm.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Without saved state, so that the pager shows the fragments these static fields hold, not
        // ones restored after the phone is turned.
        super.onCreate(null);

        setContentView(R.layout.pob_alarm);

        getSharedPreferences("settings", Context.MODE_PRIVATE);

        Intent intent = getIntent();
        String mac = intent.getStringExtra("mac");
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // The rest of onCreate reads the name and last location from this device, so the mac extra
        // has to name a device the connection manager holds.
        crewDevice = connectionManager.getDevice(mac);

        TextView pobName = (TextView) findViewById(R.id.tvPOBName);

        pobName.setText(crewDevice.getDisplayName());

        // silent chooses between an information view, titled "POB Info" with no silence button,
        // sound or torch, and the full alarm.
        boolean silent = intent.getBooleanExtra("silent", false);

        pobLocation = crewDevice.getLastLocation();
        timeView = (TextView) findViewById(R.id.tvPOBTime);

        // The handler must exist before ticker.run(), because each run posts the next tick through
        // it; the first direct run fills the time view at once rather than after one second.
        handler = new Handler();
        ticker.run();

        TextView position = (TextView) findViewById(R.id.tvPOBPosition);

        // The position shows as "latitude, longitude" using the tracker's formatters, or as a
        // placeholder when the device never reported one.
        if (pobLocation == null) {
            position.setText("No Position Available");
        } else {
            String lat = GPSTracker.formatLatitude(pobLocation.getLatitude());
            String lng = GPSTracker.formatLongitude(pobLocation.getLongitude());
            position.setText(lat + ", " + lng);
        }

        TextView textTitle = (TextView) findViewById(R.id.tvPOBAlarmTitle);
        if (silent) {
            textTitle.setText("POB Info");
        } else {
            textTitle.setText("POB Alarm");
        }

        Button dismiss = (Button) findViewById(R.id.btPOBDismiss);

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                POBAlarm.this.finish();
            }
        });

        Button silence = (Button)findViewById(R.id.bt_silence);
        View bar = findViewById(R.id.v_bar);

        if (silent) {
            silence.setVisibility(View.GONE);
            bar.setVisibility(View.GONE);
        } else {
            silence.setVisibility(View.VISIBLE);
            bar.setVisibility(View.VISIBLE);
            silence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // alarmPlayer is only created in the non-silent branch below, hence the null
                    // check; stopping here leaves release to onDestroy.
                    if (alarmPlayer!= null) {
                        alarmPlayer.stop();
                    }
                }
            });
        }

        alarmNotifier = new TorchController(this);

        if (!silent) {

            //start notification sound
            alarmNotifier.turnOn();
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Sets the music stream to the stored volume percentage of its maximum. With a maximum
            // of 15 and a setting of 60, (int)(15 * 0.6f) gives 9.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * (AppSettings.getInstance().getVolume() / 100f)), AudioManager.FLAG_VIBRATE);
            alarmPlayer = MediaPlayer.create(POBAlarm.this, R.raw.alarm);
            // Looping means the sound ends only through the silence button or onDestroy.
            alarmPlayer.setLooping(true);
            alarmPlayer.start();
        }

        ViewPager viewPager = (ViewPager) findViewById(R.id.vp_alarm);

        viewPager.setAdapter(new PobPagerAdapter(getFragmentManager()));

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabDots);
        // The dot tabs follow the pager, one dot per page, so there are two.
        tabLayout.setupWithViewPager(viewPager, true);

        headingSensor = new OrientationSensor(this);

        //setup fragments
        dataFragment = new PobAlarmDataFragment();
        instrumentFragment = new PobAlarmInstrumentFragment();

        // Lets the alarm appear over the lock screen, wake the display and keep it on while the
        // screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    }

    @Override
    protected void onStart() {
        // Bound here and unbound in onStop, so location updates arrive only while the activity is
        // started.
        bindService(new Intent(this, GPSTracker.class), gpsConnection, Context.BIND_AUTO_CREATE);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // gpsTracker stays null until the service connection fires, so a stop that comes before
        // binding completes skips removing the listener.
        if (gpsTracker != null) {
            gpsTracker.removeListener(this);
        }
        unbindService(gpsConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate started: torch, sensor, sound and ticker. alarmPlayer is null in
        // silent mode.
        alarmNotifier.turnOff();
        headingSensor.stopListening();
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
        }
        handler.removeCallbacks(ticker);
        crewDevice.resetNotified();
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // without a recorded position there is nothing to point at
        if (pobLocation == null) {
            return;
        }
        // A fragment's view is null until the pager has created it, so a fix for a page that has
        // not been built yet is dropped instead of reaching its unset text views.
        if(dataFragment.getView() != null) {
            dataFragment.updateBearingAndDistance(location, pobLocation);
        }
        if(instrumentFragment.getView() != null) {
            instrumentFragment.updateBearing(location, pobLocation);
        }
    }

    @Override
    public void onGpsAvailabilityChanged(boolean on) {

    }

    @Override
    public void onAzimuthChanged(double azimuth) {
        // Azimuth values reach both pages with the same view check that onLocationChanged uses.
        if(dataFragment.getView() != null) {
            dataFragment.updateHeading(azimuth);
        }

        if(instrumentFragment.getView() != null) {
            instrumentFragment.updateHeading(azimuth);
        }
    }

    /**
     * getItem(i) maps index 0 to the data fragment and index 1 to the instrument fragment, and any other
     * index to null. getCount() returns 2, matching those indices.
     */
    private class PobPagerAdapter extends FragmentPagerAdapter {

        public PobPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return dataFragment;
            case 1:
                return instrumentFragment;
        }
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }


    }
}
