package com.belsarel.crewbob.anchorwatch;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belsarel.crewbob.AppSettings;
import com.belsarel.crewbob.GPSTracker;
import com.belsarel.crewbob.MainActivity;
import com.belsarel.crewbob.R;

/**
 * Watches the anchor sent in the "anchor" extra from the foreground, with its own notification,
 * until it is stopped or sent the "stop" action. Once a fix lies farther from the anchor than the
 * radius, the alarm loops until then.
 */
public class AnchorWatchService extends Service implements GPSTracker.GpsListener {

    static final float FEET_PER_METRE = 3.28084f;
    static final int NOTIFICATION_ID = 8;

    /**
     * The dropped anchor, null while no watch runs, and the last fix's distance from it in metres.
     * The anchor page reads both.
     */
    static Location anchor;
    static float distance;

    GPSTracker gpsTracker;
    MediaPlayer alarmPlayer;
    NotificationManager notificationManager;
    NotificationCompat.Builder notification;

    private ServiceConnection gpsConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            gpsTracker = ((GPSTracker.GpsBinder) iBinder).getService();
            gpsTracker.addListener(AnchorWatchService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // A redelivered start may come before any screen has read the settings.
        AppSettings.getInstance().initialize(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("anchor_watch",
                    "Anchor Watcher", NotificationManager.IMPORTANCE_LOW));
        }
        bindService(new Intent(this, GPSTracker.class), gpsConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        anchor = intent.getParcelableExtra("anchor");
        distance = 0;

        // Tapping the notification opens the main screen on the anchor page.
        Intent open = new Intent(this, MainActivity.class).setAction("OpenFragment")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent stop = new Intent(this, AnchorWatchService.class).setAction("stop");
        notification = new NotificationCompat.Builder(this, "anchor_watch")
                .setSmallIcon(R.drawable.ic_anchor_white)
                .setContentTitle("Anchor Watcher")
                .setContentText("Watching the anchor")
                .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                .addAction(0, "Stop", PendingIntent.getService(this, 0, stop, 0));
        startForeground(NOTIFICATION_ID, notification.build());
        // If the system kills the watch, it comes back with the same anchor.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (anchor == null) {
            return;
        }
        distance = location.distanceTo(anchor);
        if (distance > AppSettings.getInstance().getRadius()) {
            if (alarmPlayer == null) {
                alarmPlayer = MediaPlayer.create(this, R.raw.alarm);
                alarmPlayer.setLooping(true);
                alarmPlayer.start();
            }
            notification.setContentText("Anchor alarm: " + formatDistance(distance) + " from the anchor");
            notificationManager.notify(NOTIFICATION_ID, notification.build());
        }
    }

    @Override
    public void onDestroy() {
        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
        }
        if (gpsTracker != null) {
            gpsTracker.removeListener(this);
        }
        unbindService(gpsConnection);
        anchor = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Whole metres, or whole feet when the settings ask for feet: 50 gives "50 m" or "164 ft".
     */
    static String formatDistance(float metres) {
        if (AppSettings.getInstance().isUseFeet()) {
            return Math.round(metres * FEET_PER_METRE) + " ft";
        }
        return Math.round(metres) + " m";
    }
}
