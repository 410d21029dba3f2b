/*
 * Checks how GPS state and positions reach the user: the banner for a missing fix, the position in
 * the distress call, and the text format of coordinates. Fixes come from Host.fix, which the app's
 * GPS listener receives, while the formatters are called directly with worked values.
 */
package com.belsarel.crewbob;

import android.location.LocationManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test starts from Host.setUp and a fresh main activity, so GPS is on and no fix has arrived
 * yet.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    MainActivity activity;

    @Before
    public void launch() {
        Host.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void bannerShowsUntilFixAndAgainWhenGpsIsSwitchedOff() {
        View banner = activity.findViewById(R.id.tvNoGPS);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // The first fix hides the banner.
        Host.fix(54.5, 10.25);
        assertEquals(View.GONE, banner.getVisibility());

        // Turning the provider off needs an idle before the banner shows again.
        shadowOf((LocationManager) activity.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void distressCallShowsPositionOfLastFix() {
        Host.fix(54.5, 10.25);
        // Two fixes are sent and the call must use the second, south and west.
        Host.fix(-33.85, -151.2);
        MenuItem call = activity.navigationView.getMenu().findItem(R.id.nav_call);
        activity.onNavigationItemSelected(call);
        Host.idle();

        String text = ((TextView) activity.findViewById(R.id.tvCallText)).getText().toString();
        // 33.85 degrees is 33 and 0.85 × 60 = 51 minutes, and the text continues with the time
        // after "AT".
        assertTrue(text, text.contains("POSITION 33° 51.000' S, 151° 12.000' W AT "));
    }

    @Test
    public void positionsAreDegreesAndDecimalMinutes() {
        assertEquals("54° 30.000' N", GPSTracker.formatLatitude(54.5));
        assertEquals("33° 51.000' S", GPSTracker.formatLatitude(-33.85));
        // Longitude degrees have three digits and latitude degrees two. 10.25 gives 0.25 × 60 = 15
        // minutes.
        assertEquals("010° 15.000' E", GPSTracker.formatLongitude(10.25));
        assertEquals("151° 12.000' W", GPSTracker.formatLongitude(-151.2));
        assertEquals("00° 00.000' N", GPSTracker.formatLatitude(0));
        assertEquals("000° 00.000' E", GPSTracker.formatLongitude(0));
        // 0.9999999 × 60 = 59.999994 minutes rounds to 60.000, which carries into the next degree,
        // here 55° and 180°.
        assertEquals("55° 00.000' N", GPSTracker.formatLatitude(54.9999999));
        assertEquals("180° 00.000' W", GPSTracker.formatLongitude(-179.9999999));
    }
}
