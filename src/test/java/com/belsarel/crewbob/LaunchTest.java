package com.belsarel.crewbob;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;

import com.belsarel.crewbob.faq.FaqFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    static Activity start(Class<? extends Activity> type, Intent intent) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.runServices();
        return activity;
    }

    static Intent launchIntent() {
        return Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
    }

    static AlertDialog okDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        return dialog;
    }

    @Test
    public void disclaimerOkOpensMainScreenAndClosesSplash() {
        Host.setUp();
        Activity splash = start(SplashActivity.class, launchIntent());
        assertTrue(splash.findViewById(R.id.bt_OKDisclaimer).isShown());
        splash.findViewById(R.id.bt_OKDisclaimer).performClick();
        start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutBleToastAndSplashCloses() {
        Host.setUp();
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity splash = start(SplashActivity.class, launchIntent());
        assertEquals("Bluetooth LE is not supported on this device. Seamark is being closed",
                ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void noSplashExtraGoesStraightToMainScreen() {
        Host.setUp();
        Activity splash = start(SplashActivity.class, launchIntent().putExtra("no_splash_screen", true));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        start(MainActivity.class, next);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedLocationClosesApp() {
        Host.setUp();
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        okDialog("This app needs location access");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        main.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        okDialog("App closes");
        Host.runServices();
        assertTrue(main.isFinishing());
        assertNull(Host.service(BackgroundService.class));
    }

    @Test
    public void internetDialogAsksForInternet() {
        Host.setUp();
        shadowOf(Host.app()).denyPermissions(Manifest.permission.INTERNET);
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        okDialog("Internet Access");
        assertArrayEquals(new String[]{Manifest.permission.INTERNET},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void gpsOffDialogOpensLocationSettings() {
        Host.setUp();
        shadowOf(Host.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is disabled, do you want to enable it?", shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    // Asked at launch, and again when location is granted later; the answer shows or hides the crew
    // page's Bluetooth panel.
    @Test
    public void bluetoothOffAsksToEnableIt() {
        Host.setUp();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        View panel = main.mainFragment.homeFragment.bluetoothDisabledView;
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackReturns() {
        Host.setUp();
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        int[] ids = {R.id.nav_settings, R.id.nav_purchase, R.id.nav_call, R.id.nav_faq, R.id.nav_about};
        Class<?>[] screens = {SettingsFragment.class, PurchaseFragment.class, DistressCallFragment.class,
                FaqFragment.class, AboutFragment.class};
        for (int i = 0; i < ids.length; i++) {
            main.findViewById(R.id.ivMenu).performClick();
            Host.idle();
            assertTrue(main.drawerLayout.isDrawerOpen(Gravity.START));
            main.navigationView.getMenu().performIdentifierAction(ids[i], 0);
            Host.idle();
            android.app.Fragment screen = main.getFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(screens[i], screen.getClass());
            assertTrue(screen.isVisible());
            screen.getView().findViewById(R.id.ivBack).performClick();
            Host.idle();
            assertFalse(screen.isAdded());
            assertSame(main.mainFragment, main.getFragmentManager().findFragmentById(R.id.fragment_container));
        }
    }

    // Android's chooser opens even with no mail app to list, so the app must ask first.
    @Test
    public void feedbackStartsMailChooserOrToast() {
        Host.setUp();
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        shadowOf(Host.app()).checkActivities(true);
        addActivity(new ComponentName("android", "android.ChooserActivity"), new IntentFilter(Intent.ACTION_CHOOSER));
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        assertEquals("No email client found", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        addActivity(new ComponentName("org.example.mail", "org.example.mail.Compose"), mail);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:feedback@seamark.example",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    static void addActivity(ComponentName name, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    @Test
    public void manoeuvresOpensTheLink() {
        Host.setUp();
        MainActivity main = (MainActivity) start(MainActivity.class, null);
        main.navigationView.getMenu().performIdentifierAction(R.id.nav_manoeuvres, 0);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.seamark.example/pob-manoeuvres/", link.getDataString());
    }
}
