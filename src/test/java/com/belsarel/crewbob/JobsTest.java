/*
 * Walks the app's jobs outside the crew lists: the splash and disclaimer, permission and hardware
 * prompts, the drawer screens, external links, settings and the distress call, FAQ and About
 * pages. start builds an activity and then runs the services it asked for, and nav and open drive
 * the drawer. open stores the shown fragment's view in screen, which view and text then read, so
 * open must come before them. Dialogs are answered through ok, which checks their text before
 * tapping the positive button.
 */
package com.belsarel.crewbob;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static com.belsarel.crewbob.AppSettings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * The settings the app reads, set and checked directly.
     */
    AppSettings settings = AppSettings.getInstance();
    MainActivity main;
    View screen;

    @Before
    public void setUp() {
        Host.setUp();
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start and resume, then runServices carries out
        // any start or stop the activity requested.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.runServices();
        return activity;
    }

    Activity splash(Intent extras) {
        // The package's launch intent targets the splash screen, and the test's extras are added
        // to it.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        return start(SplashActivity.class, launch.putExtras(extras));
    }

    void launch() {
        main = start(MainActivity.class, null);
    }

    // Taps a drawer entry and returns what it started.
    Intent nav(int item) {
        // performIdentifierAction runs the item's action without opening the drawer.
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        Host.idle();
        // Returns null when the entry started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    Fragment open(int item) {
        nav(item);
        // The fragment in the container after the tap. Its view becomes the screen for view and
        // text.
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.fragment_container);
        screen = shown.getView();
        return shown;
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    // Checks the latest dialog's text and taps its positive button.
    void ok(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Title and message are joined, so the expected text can be in either.
        assertTrue((shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()).contains(text));
        // Tapping the positive button is followed by an idle so the dialog's action runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    void addActivity(String name, IntentFilter filter) {
        // Implicit activity starts only resolve to filters with the default category, so it is
        // added before registering.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName app = ComponentName.unflattenFromString(name);
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    int settingsBroadcasts() {
        int count = 0;
        // Broadcasts are kept from the start of the test, so the count is cumulative.
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            count += sent.getAction().equals("com.belsarel.crewbob.settings") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void disclaimerOkOrNoSplashExtraOpensMainScreen() {
        // An empty extras intent shows the disclaimer, and OK starts the main screen.
        Activity splash = splash(new Intent());
        assertTrue(splash.findViewById(R.id.bt_OKDisclaimer).isShown());
        splash.findViewById(R.id.bt_OKDisclaimer).performClick();
        start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());

        // With the extra set, the splash starts the main screen at once, without the disclaimer.
        splash = splash(new Intent().putExtra("no_splash_screen", true));
        start(MainActivity.class, shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withoutBleToastAndSplashCloses() {
        // Without the BLE feature the splash closes with a toast and starts nothing.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(FEATURE_BLUETOOTH_LE, false);
        assertTrue(splash(new Intent()).isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bluetooth LE is not supported"));
    }

    @Test
    public void refusedLocationClosesApp() {
        // Location is denied, so launching the main screen explains the need before asking.
        shadowOf(Host.app()).denyPermissions(ACCESS_FINE_LOCATION);
        launch();
        ok("This app needs location access");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(ACCESS_FINE_LOCATION, asked[0]);
        // The denial is delivered directly, as the system would after the permission dialog.
        main.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_DENIED});
        ok("App closes");
        // After "App closes" is confirmed, the background service is stopped along with the
        // activity.
        Host.runServices();
        assertTrue(main.isFinishing());
        assertNull(Host.service(BackgroundService.class));
    }

    // The tracker was first bound before the user answered.
    @Test
    public void grantedLocationStartsGps() {
        shadowOf(Host.app()).denyPermissions(ACCESS_FINE_LOCATION);
        // The tracker is recreated after the denial so it starts without the permission.
        Host.create(GPSTracker.class);
        launch();
        ok("This app needs location access");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // The permission is granted before the result arrives, because the app checks it again
        // when handling the result.
        shadowOf(Host.app()).grantPermissions(asked);
        main.onRequestPermissionsResult(1, asked, new int[]{PERMISSION_GRANTED});
        // The fix reaching the banner shows GPS started once location was granted.
        Host.fix(54.5, 10.25);
        assertEquals(View.GONE, main.findViewById(R.id.tvNoGPS).getVisibility());
    }

    @Test
    public void internetAndGpsOffDialogs() {
        shadowOf(Host.app()).denyPermissions(INTERNET);
        launch();
        // Without internet permission the app warns on launch.
        ok("Internet Access");

        shadowOf(Host.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // A second main activity is launched with GPS off, and its dialog's OK opens the location
        // settings.
        launch();
        ok("GPS is disabled, do you want to enable it?");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    // Refused, the crew page shows its Bluetooth panel.
    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // With Bluetooth off the app asks to enable it.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, main.mainFragment.homeFragment.bluetoothDisabledView.getVisibility());
    }

    // Robolectric draws no frames, so the drawer's slide runs on computeScroll here.
    @Test
    public void drawerEntriesOpenTheirScreensAndBackReturns() {
        launch();
        String[] screens = "DistressCall Settings Purchase Faq - About".split(" ");
        // Entry 4 is skipped, and its "-" placeholder keeps the names aligned with the menu
        // positions.
        for (int i : new int[]{0, 1, 2, 3, 5}) {
            main.findViewById(R.id.ivMenu).performClick();
            // Sixty 16 ms steps give the drawer just under a second to finish sliding open.
            for (int frame = 0; frame < 60; frame++) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
                main.drawerLayout.computeScroll();
            }
            assertTrue(main.drawerLayout.isDrawerOpen(main.navigationView));
            Fragment shown = open(main.navigationView.getMenu().getItem(i).getItemId());
            // Each screen's class name is its name plus "Fragment".
            assertEquals(screens[i] + "Fragment", shown.getClass().getSimpleName());
            // Back from any of these screens returns to the main fragment in the container.
            view(R.id.ivBack).performClick();
            Host.idle();
            assertSame(main.mainFragment, main.getFragmentManager().findFragmentById(R.id.fragment_container));
        }
    }

    // Android's own chooser is always there, so it opens even when no mail app can take the mail.
    @Test
    public void feedbackAndManoeuvresLinks() {
        launch();
        // The manoeuvres entry opens a link and needs no resolving app.
        assertEquals("http://www.seamark.example/pob-manoeuvres/", nav(R.id.nav_manoeuvres).getDataString());
        // From here, activity starts that match no registered activity fail, as on a phone.
        shadowOf(Host.app()).checkActivities(true);
        addActivity("android/.Chooser", new IntentFilter(Intent.ACTION_CHOOSER));
        // Only the chooser is registered, so the feedback entry starts nothing and shows a toast.
        assertNull(nav(R.id.nav_feedback));
        assertEquals("No email client found", ShadowToast.getTextOfLatestToast());

        IntentFilter mail = new IntentFilter(Intent.ACTION_SENDTO);
        mail.addDataScheme("mailto");
        // Once a mailto handler exists, the chooser is started and wraps the mail intent as its
        // extra.
        addActivity("org.example.mail/.Compose", mail);
        Intent chooser = nav(R.id.nav_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@seamark.example", chooser.getDataString());
    }

    // Units are stored and broadcast on each tap, the vessel details on leaving; the volume slider
    // is hidden until the title is long-pressed; a new text size relaunches the app.
    @Test
    public void settingsStoredAndBroadcast() {
        launch();
        open(R.id.nav_settings);
        ((TextView) view(R.id.et_vessel_name)).setText("Aurora");
        ((TextView) view(R.id.et_mssi)).setText("211234560");
        ((TextView) view(R.id.et_call_sign)).setText("DABC");
        // Each unit tap stores and broadcasts, hence two broadcasts for two taps.
        view(R.id.tv_feet).performClick();
        view(R.id.tv_fahrenheit).performClick();
        assertTrue(settings.isUseFeet() && settings.isUseFahrenheit());
        assertEquals(2, settingsBroadcasts());
        assertEquals(View.GONE, view(R.id.ll_volume).getVisibility());
        view(R.id.tv_title).performLongClick();
        assertEquals(View.VISIBLE, view(R.id.ll_volume).getVisibility());
        ((SeekBar) view(R.id.sbVolume)).setProgress(40);
        assertEquals(40, settings.getVolume());
        // Leaving the screen stores the three vessel fields and sends the third broadcast.
        view(R.id.ivBack).performClick();
        Host.idle();
        assertEquals("Aurora DABC 211234560", settings.getPreference(KEY_VESSEL_NAME) + " "
                + settings.getPreference(KEY_CALL_SIGN) + " " + settings.getPreference(KEY_MMSI));
        assertEquals(3, settingsBroadcasts());

        open(R.id.nav_settings);
        // Large text relaunches through the splash screen, skipping the disclaimer, with
        // FLAG_ACTIVITY_CLEAR_TOP set.
        view(R.id.tv_large).performClick();
        assertTrue(settings.isLargeText());
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("no_splash_screen", false));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // Without a fix the position is unknown; each blank field brings up the notice.
    @Test
    public void distressCallReadsVesselPositionAndTime() {
        launch();
        String[] keys = {KEY_VESSEL_NAME, KEY_CALL_SIGN, KEY_MMSI}, values = {"Aurora", "DABC", "211234560"};
        // Each pass blanks one of the three fields and fills the other two.
        for (int blank = 0; blank < 3; blank++) {
            for (int k = 0; k < 3; k++) {
                settings.setPreference(keys[k], k == blank ? "" : values[k]);
            }
            open(R.id.nav_call);
            // No fix has arrived yet, so the position reads as unknown.
            assertTrue(text(R.id.tvCallText).contains("POSITION Unknown Position AT "));
            assertEquals(View.VISIBLE, view(R.id.tv_missing_settings).getVisibility());
            view(R.id.ivBack).performClick();
            Host.idle();
        }
        // All three fields are filled again before the fix, so the notice should be gone.
        settings.setPreference(KEY_MMSI, "211234560");
        Host.fix(54.5, 10.25);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        // The clock is read before and after building the call, so a second passing in between
        // still matches.
        String before = clock.format(new Date());
        open(R.id.nav_call);
        String text = text(R.id.tvCallText), at = "MAYDAY, MAYDAY, MAYDAY\n\nThis is Aurora, Aurora, Aurora.\nDABC\n"
                + "211234560\n\nMAYDAY\n\nAurora, DABC, 211234560\n\nPOSITION 54° 30.000' N, 010° 15.000' E AT ";
        assertTrue(text, text.startsWith(at + before) || text.startsWith(at + clock.format(new Date())));
        assertEquals(View.GONE, view(R.id.tv_missing_settings).getVisibility());
    }

    @Test
    public void faqEntriesExpandAndCollapse() {
        launch();
        open(R.id.nav_faq);
        ViewGroup list = (ViewGroup) view(R.id.llFAQ);
        // Six entries, each toggled on its header, the first child of its row.
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < 6; i++) {
            View entry = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            View body = entry.findViewById(R.id.tvText);
            entry.performClick();
            assertEquals(View.VISIBLE, body.getVisibility());
            entry.performClick();
            // A second of looper time passes before the collapsed body is checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, body.getVisibility());
        }
    }

    @Test
    public void aboutShowsVersionAndText() {
        launch();
        open(R.id.nav_about);
        // The version line and the body text from the app's own string resource.
        assertEquals("Version 1.0", text(R.id.tvVersion));
        assertEquals(main.getString(R.string.about_text), text(R.id.tvTextBody));
    }
}
