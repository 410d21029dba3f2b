/*
 * Tests the anchor watch from the main screen. Tapping the anchor icon starts or stops
 * AnchorWatchService, each Host.fix moves the boat, and the page and the service's notification
 * report the distance from where the anchor went down. The tests check that the alarm plays only
 * past the radius, and that the notification reopens the app and can stop the watch. They also
 * check how the radius is entered and then shown in metres or feet.
 */
package com.belsarel.crewbob.anchorwatch;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.belsarel.crewbob.Host;
import com.belsarel.crewbob.MainActivity;
import com.belsarel.crewbob.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnchorWatchTest {

    /**
     * The activity built in launch; the notification test builds a second one.
     */
    MainActivity activity;

    @Before
    public void launch() {
        Host.setUp();
        activity = start(null);
    }

    static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Services the activity started are run before the test acts.
        Host.runServices();
        return activity;
    }

    // The page redraws every second.
    String shown(int id) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView view = (TextView) activity.findViewById(id);
        // null means hidden, so a hidden line is told apart from an empty one.
        return view.isShown() ? view.getText().toString() : null;
    }

    void tapAnchor() {
        activity.findViewById(R.id.iv_anchor).performClick();
        // Running services after the tap makes a started service exist, or a stopped one go,
        // before the next check.
        Host.runServices();
    }

    Notification notification() {
        // null when no notification with this id is posted.
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(AnchorWatchService.NOTIFICATION_ID);
    }

    void enterRadius(String text) {
        activity.findViewById(R.id.tv_radius).performClick();
        // The radius dialog's view is its EditText; the positive button applies the entry.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void dropWatchesDistanceAlarmsOnlyPastRadiusAndLiftEndsIt() {
        tapAnchor();
        assertEquals("No GPS fix: the anchor cannot be dropped", ShadowToast.getTextOfLatestToast());
        assertNull(Host.service(AnchorWatchService.class));
        assertNull(shown(R.id.tv_anchor_distance));

        // The anchor goes down at this fix.
        Host.fix(54.5, 10.25);
        tapAnchor();
        AnchorWatchService service = Host.service(AnchorWatchService.class);
        assertEquals("Distance from anchor: 0 m", shown(R.id.tv_anchor_distance));
        assertEquals("Watching the anchor", notification().extras.getString(Notification.EXTRA_TEXT));

        // 0.0004° of latitude is about 44.5 m, shown as 45 m, inside the 50 m radius, so no player
        // exists yet.
        Host.fix(54.5004, 10.25);
        assertEquals("Distance from anchor: 45 m", shown(R.id.tv_anchor_distance));
        assertNull(service.alarmPlayer);

        // 0.0005° is about 55.6 m, shown as 56 m, past 50 m, so the service starts a looping
        // alarm.
        Host.fix(54.5005, 10.25);
        MediaPlayer player = service.alarmPlayer;
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals("Anchor alarm: 56 m from the anchor", notification().extras.getString(Notification.EXTRA_TEXT));

        // The second tap lifts the anchor: the service is gone, its player has reached END and the
        // notification is cancelled.
        tapAnchor();
        assertNull(Host.service(AnchorWatchService.class));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(notification());
        assertNull(shown(R.id.tv_anchor_distance));
    }

    @Test
    public void notificationOpensAnchorPageAndStopEndsWatch() throws Exception {
        Host.fix(54.5, 10.25);
        tapAnchor();
        Notification notification = notification();

        // The notification's content intent, replayed into a new MainActivity, opens page 0 of the
        // main pager.
        MainActivity opened = start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(0, ((ViewPager) opened.findViewById(R.id.vp_main)).getCurrentItem());

        assertEquals("Stop", notification.actions[0].title);
        // Sending the Stop action's intent and then running services ends the watch.
        notification.actions[0].actionIntent.send();
        Host.runServices();
        assertNull(Host.service(AnchorWatchService.class));
        assertNull(shown(R.id.tv_anchor_distance));
    }

    @Test
    public void radiusInMetresOrFeetAfterUnitsAndEmptyEntryKeepsIt() {
        TextView radius = (TextView) activity.findViewById(R.id.tv_radius);
        assertEquals("50 m", shown(R.id.tv_radius));
        assertTrue((radius.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);

        enterRadius("30");
        assertEquals("30 m", radius.getText().toString());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Host.idle();
        activity.findViewById(R.id.tv_feet).performClick();
        Host.idle();
        // 30 m is 98.4 ft, shown as 98 ft.
        assertEquals("98 ft", radius.getText().toString());

        enterRadius("164");
        assertEquals("164 ft", radius.getText().toString());
        enterRadius("");
        assertEquals("164 ft", radius.getText().toString());
        Host.fix(54.5, 10.25);
        tapAnchor();
        Host.fix(54.5004, 10.25);
        // 45 m is 146 ft, below the 164 ft radius (about 50 m), so no alarm plays.
        assertEquals("Distance from anchor: 146 ft", shown(R.id.tv_anchor_distance));
        assertNull(Host.service(AnchorWatchService.class).alarmPlayer);
        // Lifts the anchor so the service does not outlive the test.
        tapAnchor();
    }
}
