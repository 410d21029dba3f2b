package com.belsarel.crewbob;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.runServices();
        return activity;
    }

    static Activity splash(Intent extras) {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        return start(SplashActivity.class, launch.putExtras(extras));
    }

    static Intent nav(MainActivity main, int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        Host.idle();
        return shadowOf(main).getNextStartedActivity();
    }

    // Checks the latest dialog's text and taps its positive button.
    static void ok(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue((shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()).contains(text));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    // Robolectric draws no frames by itself, and the drawer slides on frames.
    static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    static void addActivity(String name, IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName app = ComponentName.unflattenFromString(name);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void disclaimerOkOrNoSplashExtraOpensMainScreen() {
        Activity splash = splash(new Intent());
        assertTrue(splash.findViewById(R.id.bt_OKDisclaimer).isShown());
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.findViewById(R.id.bt_OKDisclaimer).performClick();
        start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        splash = splash(new Intent().putExtra("no_splash_screen", true));
        start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutBleToastAndSplashCloses() {
        shadowOf(Host.app().getPackageManager()).setSystemFeature(FEATURE_BLUETOOTH_LE, false);
        assertTrue(splash(new Intent()).isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth LE is not supported"));
    }

    @Test
    public void refusedLocationClosesApp() {
        shadowOf(Host.app()).denyPermissions(ACCESS_FINE_LOCATION);
        MainActivity main = start(MainActivity.class, null);
        ok("This app needs location access");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION}, asked);
        main.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED});
        ok("App closes");
        Host.runServices();
        assertTrue(main.isFinishing());
        assertNull(Host.service(BackgroundService.class));
    }

    @Test
    public void internetAndGpsOffDialogs() {
        shadowOf(Host.app()).denyPermissions(INTERNET);
        MainActivity main = start(MainActivity.class, null);
        ok("Internet Access");
        assertEquals(INTERNET, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Host.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main = start(MainActivity.class, null);
        ok("GPS is disabled, do you want to enable it?");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    // Refused, the crew page shows its Bluetooth panel.
    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = start(MainActivity.class, null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        assertEquals(1, asked.requestCode);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, main.mainFragment.homeFragment.bluetoothDisabledView.getVisibility());
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndBackReturns() {
        MainActivity main = start(MainActivity.class, null);
        int[] items = {R.id.nav_settings, R.id.nav_purchase, R.id.nav_call, R.id.nav_faq, R.id.nav_about};
        String[] screens = "Settings Purchase DistressCall Faq About".split(" ");
        for (int i = 0; i < items.length; i++) {
            main.findViewById(R.id.ivMenu).performClick();
            frames(main);
            assertTrue(main.drawerLayout.isDrawerOpen(main.navigationView));
            nav(main, items[i]);
            frames(main);
            assertFalse(main.drawerLayout.isDrawerOpen(main.navigationView));
            android.app.Fragment screen = main.getFragmentManager().findFragmentById(R.id.fragment_container);
            assertEquals(screens[i] + "Fragment", screen.getClass().getSimpleName());
            screen.getView().findViewById(R.id.ivBack).performClick();
            Host.idle();
            assertSame(main.mainFragment, main.getFragmentManager().findFragmentById(R.id.fragment_container));
        }
    }

    // Android's own chooser is always there, so it opens even when no mail app can take the mail.
    @Test
    public void feedbackAndManoeuvresLinks() {
        MainActivity main = start(MainActivity.class, null);
        assertEquals("http://www.seamark.example/pob-manoeuvres/", nav(main, R.id.nav_manoeuvres).getDataString());
        shadowOf(Host.app()).checkActivities(true);
        addActivity("android/.Chooser", new IntentFilter(Intent.ACTION_CHOOSER));
        assertNull(nav(main, R.id.nav_feedback));
        assertEquals("No email client found", ShadowToast.getTextOfLatestToast());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        addActivity("org.example.mail/.Compose", mail);
        Intent chooser = nav(main, R.id.nav_feedback);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:feedback@seamark.example",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }
}
