/*
 * Hosts the app's main screen, with a navigation drawer whose entries either open settings,
 * purchase, distress call, FAQ and about screens on top of the main fragment, or launch external
 * mail and web intents. onCreate picks the theme, asks for location, internet and GPS, starts the
 * background service and adds the main fragment as the named base entry of the back stack. onStart
 * binds to the background service and the GPS tracker, and onStop undoes those bindings. A
 * broadcast receiver lets the background service close the activity and lets device info screens
 * open the purchase screen.
 */
package com.belsarel.crewbob;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.belsarel.crewbob.billing.BluetoothState;
import com.belsarel.crewbob.faq.FaqFragment;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends Activity implements NavigationView.OnNavigationItemSelectedListener,
        GPSTracker.GpsListener {

    /**
     * Static so the permission dialogs and onStart can reach the intent that onCreate creates;
     * onStart depends on onCreate having set it.
     */
    static Intent serviceIntent;

    NavigationView navigationView;

    /**
     * Each secondary fragment is created on first use and then reused, so it keeps its state
     * between openings.
     */
    SettingsFragment settingsFragment;
    PurchaseFragment purchaseFragment;
    AboutFragment aboutFragment;
    DistressCallFragment callFragment;
    FaqFragment faqFragment;
    MainFragment mainFragment;

    BluetoothManager bluetoothManager;

    public DrawerLayout drawerLayout;

    /**
     * Set only when the service binding started in onStart connects, and null before that.
     */
    public BackgroundService backgroundService;
    public GPSTracker gpsTracker;

    Context activityContext;

    /**
     * Set when the app closes on purpose, so onDestroy skips the message that work continues in
     * the background.
     */
    boolean exiting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are initialized before the theme choice below, which reads the large text
        // setting. setTheme comes before setContentView so the layout uses the chosen theme.
        AppSettings.getInstance().initialize(this);
        BluetoothState.getInstance().initialize(this);

        if (AppSettings.getInstance().isLargeText()) {
            setTheme(R.style.AppTheme_LargeText);
        } else {
            setTheme(R.style.AppTheme_SmallText);
        }

        setContentView(R.layout.activity_main);

        // The splash screen stays open while this activity starts and is finished here once the
        // main screen exists.
        if (SplashActivity.splashInstance != null) {
            SplashActivity.splashInstance.finish();
        }

        // Crash reporting through Fabric is set up only when AppFlags.ENABLED is true.
        if (AppFlags.ENABLED) {

            final CrashlyticsCore core = new CrashlyticsCore.Builder()
                    .disabled(false)
                    .build();
            // Initialize Fabric with crash reporting enabled.
            Fabric.with(this, new Crashlytics.Builder().core(core).build());
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Set external link icons
        navigationView.getMenu().getItem(4).setActionView(R.layout.icon_external);
        // Both indexes are positions in the menu, so reordering the menu resource changes which
        // entries get the external icon.
        navigationView.getMenu().getItem(6).setActionView(R.layout.icon_external);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // While the main fragment is visible, no drawer entry matches the screen, so every
                // check mark is cleared.
                if (mainFragment.isVisible()) {
                    for (int i = 0; i < navigationView.getMenu().size(); i++) {
                        navigationView.getMenu().getItem(i).setChecked(false);
                    }
                }
            }

        });

        // Bluetooth is checked here only when location is already granted. Otherwise case 1 of
        // onRequestPermissionsResult asks to enable Bluetooth after the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            showLocationPermissionDialog();

        } else {

            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (!isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 1 here is handled by onActivityResult, separately from permission
                // request code 1.
                startActivityForResult(enableBtIntent, 1);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) !=
                PackageManager.PERMISSION_GRANTED) {
            // The dialog appears only when the check reports INTERNET as not granted, and the
            // request it triggers uses code 2.
            showInternetPermissionDialog();
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDialog();
        }

        IntentFilter filters = new IntentFilter();
        filters.addAction("com.belsarel.crewbob.backgroundservice");
        filters.addAction("com.belsarel.crewbob.deviceinfo");

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // this activity instance.
        registerReceiver(commandReceiver, filters);

        mainFragment = new MainFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The entry is named mainFragment so that back presses and the about screen can pop back
        // to it by name.
        transaction.replace(R.id.fragment_container, mainFragment, "mainFragment")
                .addToBackStack("mainFragment");
        transaction.commit();

        String action = getIntent().getAction();
        if (action != null && action.equals("OpenFragment")) {
            // An intent with the OpenFragment action makes the main fragment open on its anchor
            // tab. The committed transaction runs later, so the fragment sees this value when it
            // builds its view.
            mainFragment.currentTab = MainFragment.TAB_ANCHOR;
        }

        serviceIntent = new Intent(this, BackgroundService.class);
        // Started rather than only bound, so the service keeps running after this activity unbinds
        // or is destroyed.
        startService(serviceIntent);

        // The camera request runs only below API level 23 and uses request code 3, which
        // onRequestPermissionsResult does not act on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA
                }, 3);
            }
        }
        // Kept for the dialog listeners, which cast it back to Activity when requesting
        // permissions on older versions.
        activityContext = this;
    }

    @Override
    public void onBackPressed() {
        // Pops everything above the base mainFragment entry but keeps that entry, so back never
        // leaves the activity. On the main screen itself nothing is popped.
        getFragmentManager().popBackStack("mainFragment", 0);

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The enter and pop-exit animations make screens slide in when opened and slide out again
        // when the back stack pops them.
        transaction.setCustomAnimations(R.animator.enter_from_right, 0, 0, R.animator.exit_to_left);

        Fragment fragment = null;

        if (id == R.id.nav_feedback) {

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@seamark.example"));
            try {
                // Android's chooser opens even when no mail app can take the intent.
                if (emailIntent.resolveActivity(getPackageManager()) == null) throw new ActivityNotFoundException();
                startActivity(Intent.createChooser(emailIntent, "Choose an email client"));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getApplicationContext(), "No email client found",
                        Toast.LENGTH_SHORT).show();
            }
            // Both external entries only close the drawer and leave the fragment stack as it is.
            drawerLayout.closeDrawers();

        } else if (id == R.id.nav_manoeuvres) {

            Intent manoeuvres = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.seamark.example/pob-manoeuvres/"));
            startActivity(manoeuvres);
            drawerLayout.closeDrawers();

        } else {

            if (id == R.id.nav_settings) {

                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                }
                fragment = settingsFragment;

            } else if (id == R.id.nav_purchase) {

                if (purchaseFragment == null) {
                    purchaseFragment = new PurchaseFragment();
                }
                fragment = purchaseFragment;

            } else if (id == R.id.nav_call) {

                if (callFragment == null) {
                    callFragment = new DistressCallFragment();
                }
                // The distress screen gets the background service's latest location each time it
                // is opened, which relies on backgroundService having been set by the binding.
                callFragment.location = backgroundService.location;
                fragment = callFragment;
            } else if (id == R.id.nav_faq) {

                if (faqFragment == null) {
                    faqFragment = new FaqFragment();
                }
                fragment = faqFragment;

            } else if (id == R.id.nav_about) {

                if (aboutFragment == null) {
                    aboutFragment = new AboutFragment();
                }
                fragment = aboutFragment;
            }

            // fragment stays null for any other menu id, so nothing is committed and the drawer
            // stays open.
            if (fragment != null) {
                // A fragment is added with an unnamed back stack entry only the first time. Later
                // it is only shown, because adding an already added fragment throws.
                if (!fragment.isAdded()) {
                    transaction.add(R.id.fragment_container, fragment).addToBackStack(null);
                }
                transaction.show(fragment);
                transaction.commit();

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.closeDrawers();
            }

        }
        // Returning true marks the selected item as handled, so it shows as checked.
        return true;
    }

    /**
     * Explains the request first. The actual permission request, with code 1, runs when the dialog
     * is dismissed by any means, including the OK button.
     */
    private void showLocationPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("This app needs location access");
        builder.setMessage("Please grant location access so this app can track the position of the crew");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // From API 23 the activity's own requestPermissions is used, while older versions
                // go through ActivityCompat.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                } else {
                    ActivityCompat.requestPermissions((Activity) activityContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            }
        });
        builder.show();

    }

    /**
     * Follows the same pattern as the location dialog, with request code 2.
     */
    private void showInternetPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Internet Access");
        builder.setMessage("To receive live weather updates, please allow the app to access the internet");
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.INTERNET},
                            2);
                } else {
                    ActivityCompat.requestPermissions((Activity) activityContext, new String[]{Manifest.permission.INTERNET},
                            2);
                }
            }
        });
        builder.show();
    }

    /**
     * The dialog cannot be dismissed with back. Yes opens the system location settings without
     * waiting for a result, and No only closes the dialog.
     */
    private void showGpsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("GPS is disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                        @SuppressWarnings("unused") final int id) {
                        MainActivity.this.startActivity
                                (new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {

            // On success, scanning starts, saved devices reconnect through ConnectionManager and
            // the home screen's Bluetooth-disabled view is hidden. If the user declines, that view
            // is shown instead.
            if (resultCode == RESULT_OK) {

                backgroundService.bleScanner.startScan();
                ConnectionManager.getInstance().reconnectAll();
                mainFragment.homeFragment.bluetoothDisabledView.setVisibility(View.GONE);

            } else {
                mainFragment.homeFragment.bluetoothDisabledView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers no results; onCreate asks again.
        if (grantResults.length == 0) return;

        // Code 1 is the location request and code 2 the internet request. The camera request's
        // code 3 matches no case and does nothing.
        switch (requestCode) {

            case 1: {

                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // With location granted, tracking starts, then Bluetooth is either requested
                    // or scanning begins, the same follow-up onCreate performs when the permission
                    // was already present.
                    gpsTracker.startTracking();
                    if (!isBluetoothEnabled()) {

                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                    } else {
                        backgroundService.bleScanner.startScan();
                        System.out.println("Location permission granted");
                    }
                } else {

                    // The only button stops the background service and closes the activity.
                    // exiting is set so that no background message appears.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("App closes");
                    builder.setMessage("Since location access has not been granted, this app will close");
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    stopService(serviceIntent);
                                    exiting = true;
                                    finish();
                                }
                            });
                    builder.show();
                }
                break;
            }
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, "Thanks", Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Caches the service instance from its local binder for direct calls such as starting scans.
     */
    private ServiceConnection backgroundConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            BackgroundService.LocalBinder binder = (BackgroundService.LocalBinder) service;
            backgroundService = binder.getService();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Toast.makeText(getApplicationContext(), "onServiceDisconnected called", Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Once connected, both this activity and the main fragment are registered for GPS updates, and
     * onStop removes both before unbinding.
     */
    private ServiceConnection gpsConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {

            GPSTracker.GpsBinder binder = (GPSTracker.GpsBinder) service;
            gpsTracker = binder.getService();

            gpsTracker.addListener(MainActivity.this);
            gpsTracker.addListener(mainFragment);
        }

        public void onServiceDisconnected(ComponentName arg0) {

        }
    };

    @Override
    protected void onStart() {
        // Both services are bound with BIND_AUTO_CREATE, so the GPS tracker is created if it is
        // not running. The connections above complete asynchronously.
        bindService(serviceIntent, backgroundConnection, BIND_AUTO_CREATE);

        Intent gpsIntent = new Intent(this, GPSTracker.class);
        bindService(gpsIntent, gpsConnection, BIND_AUTO_CREATE);

        super.onStart();
    }

    @Override
    protected void onStop() {
        unbindService(backgroundConnection);

        // gpsTracker is null if the GPS binding never connected, in which case no listeners need
        // removing.
        if (gpsTracker != null) {
            gpsTracker.removeListener(this);
            gpsTracker.removeListener(mainFragment);
        }
        unbindService(gpsConnection);

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        unregisterReceiver(commandReceiver);
        // The started background service outlives this activity, so the message appears unless the
        // app is closing on purpose.
        if (!exiting) {
            Toast.makeText(getApplicationContext(), "Seamark continuous in Background", Toast.LENGTH_SHORT).show();
        }
        super.onDestroy();
    }

    /**
     * Looks up the manager again on every call. Returns true only when the manager and the adapter
     * both exist and the adapter is enabled.
     */
    public boolean isBluetoothEnabled() {

        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bluetoothManager != null) {

            BluetoothAdapter adapter = bluetoothManager.getAdapter();

            if (adapter != null && adapter.isEnabled()) {

                return true;
            }
        }
        return false;
    }

    // Receives commands broadcast by the background service and the device info screens

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("com.belsarel.crewbob.backgroundservice")) {

                // A missing cmd extra reads as -1 and matches no case. cmd 3 closes the activity
                // as an intentional exit.
                switch (intent.getIntExtra("cmd", -1)) {

                    case 3:
                        exiting = true;
                        finish();
                        break;
                }

            } else if (intent.getAction().equals("com.belsarel.crewbob.deviceinfo")) {

                // cmd 1 opens the purchase screen, reusing the cached fragment and adding it to
                // the back stack only once.
                switch (intent.getIntExtra("cmd", -1)) {

                    case 1:

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.animator.enter_from_right, 0, 0, R.animator.exit_to_left);
                                if (purchaseFragment == null) {
                                    purchaseFragment = new PurchaseFragment();
                                }
                                if (!purchaseFragment.isAdded()) {
                                    transaction.add(R.id.fragment_container, purchaseFragment).addToBackStack(null);
                                }
                                transaction.show(purchaseFragment);
                                // Allows state loss because the broadcast can arrive after the
                                // activity has saved its state, when a plain commit would throw.
                                transaction.commitAllowingStateLoss();

                            }
                        });

                        break;
                }
            }
        }
    };

    @Override
    public void onGpsAvailabilityChanged(boolean on) {
    }
    /**
     * Latest fix from the GPS tracker, replaced on each update and null until the first one
     * arrives.
     */
    Location location;

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
