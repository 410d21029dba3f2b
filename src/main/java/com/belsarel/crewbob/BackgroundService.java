/*
 * Owns the app's long-lived pieces. onCreate sets up the settings and ConnectionManager
 * singletons, starts a scanner that reports straight to ConnectionManager, binds GPSTracker and
 * registers for the command broadcast, and onDestroy undoes each of these. Fixes reach
 * ConnectionManager only after the GPS binding connects and registers this service as a listener.
 * One action string serves as both the receiver's filter and the notification's Stop broadcast.
 */
package com.belsarel.crewbob;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.belsarel.crewbob.billing.BluetoothState;

/**
 * Crew monitoring in the foreground: keeps the crew connected through ConnectionManager, scans while
 * Bluetooth is on and hands each GPS fix to the devices. Its notification's Stop ends it, and with
 * it the app.
 */
public class BackgroundService extends Service implements GPSTracker.GpsListener {

    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * The last fix, null until the tracker delivers one.
     */
    public Location location;
    public BLEScanner bleScanner;
    GPSTracker gpsTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AppSettings.getInstance().initialize(this);
        // Both singletons are initialized before the scanner exists, so scan results reach a
        // set-up ConnectionManager.
        ConnectionManager.getInstance().initialize(this);

        bleScanner = new BLEScanner(this, ConnectionManager.getInstance());
        // Returns silently while Bluetooth is off; only a later cmd 1 tries again.
        bleScanner.startScan();

        // Binding is asynchronous: gpsTracker stays null until gpsConnection connects, hence the
        // null check in onDestroy.
        bindService(new Intent(this, GPSTracker.class), gpsConnection, BIND_AUTO_CREATE);
        registerReceiver(commandReceiver, new IntentFilter("com.belsarel.crewbob.backgroundservice"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("crew", "Crew monitoring", NotificationManager.IMPORTANCE_LOW));
        }
        // Carries cmd 3, which commandReceiver's case 3 turns into stopSelf.
        Intent stop = new Intent("com.belsarel.crewbob.backgroundservice");
        stop.putExtra("cmd", 3);
        // Id 1, apart from the anchor watch's 8, so the two notifications never replace each
        // other.
        startForeground(1, new NotificationCompat.Builder(this, "crew")
                .setSmallIcon(R.drawable.ic_logo_white)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Crew monitoring")
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
                .addAction(0, "Stop", PendingIntent.getBroadcast(this, 3, stop, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a kill the system recreates the service, possibly with a null intent, which this
        // method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so a late cmd 1 cannot start a new scan during teardown.
        unregisterReceiver(commandReceiver);
        if (gpsTracker != null) {
            gpsTracker.removeListener(this);
        }
        unbindService(gpsConnection);
        bleScanner.stopScan();
        ConnectionManager.getInstance().shutdown();
        // Stopping the app stops the clock of the running package.
        BluetoothState.getInstance().pause();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        ConnectionManager.getInstance().updateLocation(location);
    }

    private ServiceConnection gpsConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            gpsTracker = ((GPSTracker.GpsBinder) service).getService();
            gpsTracker.addListener(BackgroundService.this);
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    // cmd 1 (pull to refresh) drops the unsaved devices and scans again; cmd 3 stops monitoring.
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing cmd gives -1; it and any other unknown value are ignored.
            switch (intent.getIntExtra("cmd", -1)) {
                case 1:
                    ConnectionManager.getInstance().removeUnsaved();
                    // startScan stops a running scan before starting, so repeated refreshes never
                    // stack scans.
                    bleScanner.startScan();
                    break;
                case 3:
                    stopSelf();
                    break;
            }
        }
    };
}
