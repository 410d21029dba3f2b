package com.belsarel.crewbob;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static com.belsarel.crewbob.AppSettings.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    AppSettings settings = AppSettings.getInstance();
    MainActivity main;
    View screen;

    @Before
    public void launch() {
        Host.setUp();
        main = LaunchTest.start(MainActivity.class, null);
    }

    void open(int item) {
        main.navigationView.getMenu().performIdentifierAction(item, 0);
        Host.idle();
        screen = main.getFragmentManager().findFragmentById(R.id.fragment_container).getView();
    }

    View view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void store(String name, String callSign, String mmsi) {
        settings.setPreference(KEY_VESSEL_NAME, name);
        settings.setPreference(KEY_CALL_SIGN, callSign);
        settings.setPreference(KEY_MMSI, mmsi);
    }

    int settingsBroadcasts() {
        int count = 0;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            count += sent.filterEquals(new Intent("com.belsarel.crewbob.settings")) ? sent.getIntExtra("cmd", 0) : 0;
        }
        return count;
    }

    @Test
    public void settingsStoredWithBroadcast() {
        open(R.id.nav_settings);
        ((TextView) view(R.id.et_vessel_name)).setText("Aurora");
        ((TextView) view(R.id.et_mssi)).setText("211234560");
        ((TextView) view(R.id.et_call_sign)).setText("DABC");
        view(R.id.tv_feet).performClick();
        view(R.id.tv_fahrenheit).performClick();
        assertTrue(settings.isUseFeet() && settings.isUseFahrenheit());
        assertEquals(2, settingsBroadcasts());
        view(R.id.ivBack).performClick();
        Host.idle();
        assertEquals("Aurora DABC 211234560", settings.getPreference(KEY_VESSEL_NAME) + " "
                + settings.getPreference(KEY_CALL_SIGN) + " " + settings.getPreference(KEY_MMSI));
        assertEquals(3, settingsBroadcasts());

        open(R.id.nav_settings);
        view(R.id.tv_meters).performClick();
        view(R.id.tv_celcius).performClick();
        assertFalse(settings.isUseFeet() || settings.isUseFahrenheit());
    }

    @Test
    public void textSizeStoredAndAppRelaunchedWithoutSplash() {
        open(R.id.nav_settings);
        view(R.id.tv_large).performClick();
        assertTrue(settings.isLargeText());
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("no_splash_screen", false));
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void longPressOnTitleShowsVolumeSlider() {
        open(R.id.nav_settings);
        View volume = screen.findViewById(R.id.ll_volume);
        assertEquals(View.GONE, volume.getVisibility());
        view(R.id.tv_title).performLongClick();
        assertEquals(View.VISIBLE, volume.getVisibility());
        ((SeekBar) volume.findViewById(R.id.sbVolume)).setProgress(40);
        assertEquals(40, settings.getVolume());
    }

    @Test
    public void distressCallReadsVesselPositionAndTime() {
        store("Aurora", "DABC", "211234560");
        Host.fix(54.5, 10.25);
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        String before = clock.format(new Date());
        open(R.id.nav_call);
        String text = text(R.id.tvCallText), at = "This is Aurora, Aurora, Aurora.\nDABC\n211234560\n\nMAYDAY\n\n"
                + "Aurora, DABC, 211234560\n\nPOSITION 54° 30.000' N, 010° 15.000' E AT ";
        assertTrue(text, text.contains(at + before) || text.contains(at + clock.format(new Date())));
        assertEquals(View.GONE, view(R.id.tv_missing_settings).getVisibility());
    }

    // Without a fix the position is unknown; each blank field brings up the notice.
    @Test
    public void distressCallWithoutFixOrSettings() {
        String[][] cases = {{"", "DABC", "2112"}, {"Aurora", "", "2112"}, {"Aurora", "DABC", ""}};
        for (String[] fields : cases) {
            store(fields[0], fields[1], fields[2]);
            open(R.id.nav_call);
            assertTrue(text(R.id.tvCallText).contains("POSITION Unknown Position AT "));
            assertEquals(View.VISIBLE, view(R.id.tv_missing_settings).getVisibility());
            view(R.id.ivBack).performClick();
            Host.idle();
        }
    }

    @Test
    public void faqEntriesExpandAndCollapse() {
        open(R.id.nav_faq);
        ViewGroup list = (ViewGroup) screen.findViewById(R.id.llFAQ);
        assertEquals(6, list.getChildCount());
        for (int i = 0; i < 6; i++) {
            View entry = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
            View body = entry.findViewById(R.id.tvText);
            entry.performClick();
            assertEquals(View.VISIBLE, body.getVisibility());
            entry.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, body.getVisibility());
        }
    }

    @Test
    public void aboutShowsVersionAndText() {
        open(R.id.nav_about);
        assertEquals("Version 1.0", text(R.id.tvVersion));
        assertEquals(main.getString(R.string.about_text), text(R.id.tvTextBody));
    }
}
