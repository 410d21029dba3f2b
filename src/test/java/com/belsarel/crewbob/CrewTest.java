/*
 * Drives the crew screens end to end under Robolectric with three tags: A strong, B weak, and C
 * without a name. Sightings enter through the scan callbacks the app registered, and connections
 * are answered through the shadow of each device's GATT object. Results are read back from the two
 * list adapters, the app settings and the activities the app starts. Each test starts from
 * Host.setUp, and most call launch first, because editRow reads through the main field that launch
 * sets. Steps that post work are followed by a looper idle so the assertions see the outcome.
 */
package com.belsarel.crewbob;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsarel.crewbob.alarm.POBAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Crew monitoring as a user meets it: three tags (strong, weak, unnamed) seen by the scan. */
@RunWith(RobolectricTestRunner.class)
public class CrewTest {

    /**
     * Three fixed addresses, so a tag keeps the same identity across sightings and across a
     * restart inside one test.
     */
    static final String A = "AA:00:00:00:00:0A", B = "AA:00:00:00:00:0B", C = "AA:00:00:00:00:0C";
    /**
     * The same accessor the app calls, so the tests read the device table the app itself fills.
     */
    final ConnectionManager manager = ConnectionManager.getInstance();
    MainActivity main;

    @Before
    public void setUp() {
        Host.setUp();
    }

    MainActivity launch() {
        // Keeps the activity in main because editRow, restart checks and the alarm checks all
        // reach the screens through it.
        return main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // A scan result through the callback BLEScanner registered, then the lists' one-second refresh.
    static void sight(String mac, String name, int rssi) {
        // getRemoteDevice with the same address is used again when a test simulates a connection
        // change, so the name set here applies to that device too.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered callback gets the result, so this works whichever scan the app has
            // running. A null name models an unnamed tag.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    // The tag answers the app's latest connection, offering its name in the Generic Access service.
    void answer(String mac, String name) {
        // The name goes into a readable characteristic of this service, so the app can only learn
        // it by connecting and reading.
        BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
        characteristic.setValue(name);
        access.addCharacteristic(characteristic);
        // The service must be registered before the connection notice, since the app's discovery
        // runs on that notice.
        shadowOf(manager.getDevice(mac).gatt).addDiscoverableService(access);
        // A second of looper time follows so the discovery, the read and the release the app posts
        // all run before the caller checks.
        shadowOf(manager.getDevice(mac).gatt).notifyConnection(mac);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    static View row(BaseAdapter adapter, List<String> items, String mac) {
        // Passing null as the recycled view makes the adapter inflate a fresh row. An address not
        // in the list gives null, so a chained findViewById would fail there.
        return items.contains(mac) ? adapter.getView(items.indexOf(mac), null, null) : null;
    }

    View editRow(String mac) {
        // Rows of the edit page, which lists both crew and scanned tags.
        return row(main.mainFragment.crewFragment.adapter, main.mainFragment.crewFragment.items, mac);
    }

    int place(List<String> items, String mac) {
        // Gives 1 for an address after the "section" marker and -1 for one before it. For example,
        // in [A, section, B], A gives 0 - 1 = -1 and B gives 2 - 1 = 1. An absent address has
        // index -1 and also gives -1 whenever the marker is present, so -1 alone does not prove
        // the address is listed.
        return Integer.signum(items.indexOf(mac) - items.indexOf("section"));
    }

    static void restart() {
        // stopSelf only marks the service; runServices then destroys it and drops it from Host's
        // map.
        Host.service(BackgroundService.class).stopSelf();
        Host.runServices();
        // A fresh instance is created and bound as at start-up, and the idle lets its start-up
        // work run before the caller reads state.
        Host.create(BackgroundService.class);
        Host.idle();
    }

    @Test
    public void editPageListsStrongSightingsAndReadsMissingNames() throws Exception {
        CrewEditFragment edit = launch().mainFragment.crewFragment;
        // At -65, A is listed after the marker. At -75, B is left out. C at -60 is listed without
        // a name until it answers.
        sight(A, "Tag A", -65);
        sight(B, "Tag B", -75);
        sight(C, null, -60);
        assertEquals(1, place(edit.items, A));
        assertFalse(edit.items.contains(B));
        // -65 shows three bars. After the -85 sighting below, the same row shows one bar.
        ImageView signal = (ImageView) editRow(A).findViewById(R.id.v_signalStrength);
        assertEquals(R.drawable.ic_signal_3_bar_24dp, shadowOf(signal.getDrawable()).getCreatedFromResId());
        // Answering connects C, reads "Tag C" and releases the connection, which the next two
        // checks confirm.
        answer(C, "Tag C");
        assertEquals("Tag C", ((TextView) editRow(C).findViewById(R.id.tv_deviceName)).getText().toString());
        // The name read, the scanned tag is let go.
        assertFalse(manager.getDevice(C).isConnected());

        // Repeat sightings count at any strength and keep the name learned; a weak first one did not.
        sight(A, "Tag A", -85);
        // Weak repeat sightings of A and C keep them listed, while B at -65 now enters after the
        // marker.
        sight(C, null, -88);
        sight(B, "Tag B", -65);
        signal = (ImageView) editRow(A).findViewById(R.id.v_signalStrength);
        assertEquals(R.drawable.ic_signal_1_bar_24dp, shadowOf(signal.getDrawable()).getCreatedFromResId());
        assertEquals("Tag C", manager.getDevice(C).getDisplayName());
        assertEquals(1, place(edit.items, B));

        // The running scan is captured before the refresh so the check below can show it was
        // replaced.
        Object scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0);
        // The support library exposes no getter for the refresh listener, so its private field is
        // read by reflection. The field name ties this test to that library's internals.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(edit.swipeRefresh)).onRefresh();
        // The refresh empties the scanned set and starts a different scan, and the idle runs what
        // it posted.
        Host.idle();
        assertTrue(manager.getScannedAddresses().isEmpty());
        assertNotSame(scan, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().get(0));
        // After the refresh B has to be seen again before it is listed, and one strong sighting is
        // enough.
        sight(B, "Tag B", -65);
        assertEquals(1, place(edit.items, B));
    }

    @Test
    public void addMakesCrewAndRemoveMakesItScannedAgain() {
        // A is sighted as well as B so that, once A is crew, B shows what a second crew candidate
        // is offered.
        CrewEditFragment edit = launch().mainFragment.crewFragment;
        sight(A, "Tag A", -65);
        sight(B, "Tag B", -60);
        // Tapping add moves A before the marker and stores it in the crew setting.
        editRow(A).findViewById(R.id.v_add).performClick();
        Host.idle();
        assertEquals(-1, place(edit.items, A));
        assertTrue(AppSettings.getInstance().getCrew().contains(A));
        // Only after the connection notice does the connected mark show on A's row.
        shadowOf(manager.getDevice(A).gatt).notifyConnection(A);
        assertEquals(View.VISIBLE, editRow(A).findViewById(R.id.v_connected).getVisibility());

        // Without a running package a second crew device is offered the packages instead.
        assertEquals(View.GONE, editRow(B).findViewById(R.id.v_add).getVisibility());
        // The package panel stands in for the hidden add button, and its button opens the purchase
        // screen.
        assertEquals(View.VISIBLE, edit.packageView.getVisibility());
        edit.packageView.findViewById(R.id.bt_get_package).performClick();
        Host.idle();
        assertTrue(main.purchaseFragment.isAdded());

        // Removing A puts it back among the scanned tags. No started activity means no alarm was
        // raised for the dropped crew member.
        editRow(A).findViewById(R.id.v_remove).performClick();
        Host.idle();
        assertEquals(1, place(edit.items, A));
        assertFalse(AppSettings.getInstance().getCrew().contains(A));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void addingWhileTheNameIsReadKeepsTheNewConnection() {
        launch();
        sight(C, null, -60);
        // The GATT object opened for the name read is kept, because addCrew opens a new one on the
        // same device.
        BluetoothGatt reading = manager.getDevice(C).gatt;
        shadowOf(reading).notifyConnection(C);
        // addCrew is called while the read connection is still up.
        manager.addCrew(manager.getDevice(C));
        // The first connection's late drop is no overboard.
        shadowOf(reading).notifyDisconnection(C);
        // The device is looked up again so the checks use the GATT object that addCrew left in
        // place.
        BleDevice c = manager.getDevice(C);
        assertNotNull(c.gatt);
        // The old connection's drop left the new GATT object in place and started no alarm
        // activity.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // A failed name read leaves the name unknown.
        c.gattCallback.onCharacteristicRead(c.gatt, new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0), BluetoothGatt.GATT_READ_NOT_PERMITTED);
        // A read that fails with GATT_READ_NOT_PERMITTED, on an unrelated characteristic, gives
        // the fallback name.
        assertEquals("Unknown Name", c.getName());
    }

    @Test
    public void showPageHasCrewStateAndBluetoothPanel() {
        // Bluetooth is off at launch, so the main activity asks for it with an activity started
        // for a result.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        CrewShowFragment show = launch().mainFragment.homeFragment;
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        // Cancelling shows the panel. Switching the adapter on and answering OK hides it again.
        shadowOf(main).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, show.bluetoothDisabledView.getVisibility());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        assertEquals(View.GONE, show.bluetoothDisabledView.getVisibility());

        sight(A, "Tag A", -65);
        // Adding straight through the manager skips the edit page. The one-second idle lets the
        // show page refresh.
        manager.addCrew(manager.getDevice(A));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A new crew member shows as connecting until the connection notice, then as connected.
        assertEquals(View.VISIBLE, row(show.adapter, show.items, A).findViewById(R.id.v_connecting).getVisibility());
        shadowOf(manager.getDevice(A).gatt).notifyConnection(A);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, row(show.adapter, show.items, A).findViewById(R.id.v_connected).getVisibility());
    }

    @Test
    public void renameShowsInBothListsAndSurvivesRestart() {
        launch();
        sight(A, "Tag A", -65);
        // A must be crew before its row opens the device info screen, and the click only starts
        // that screen; Robolectric does not run it.
        editRow(A).findViewById(R.id.v_add).performClick();
        Host.idle();
        editRow(A).performClick();
        // The info screen is built from the intent the row click started, so it gets the same
        // extras the app passed.
        ActivityController<DeviceInfo> info = Robolectric.buildActivity(DeviceInfo.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup();
        ((EditText) info.get().findViewById(R.id.et_device_name)).setText("Bow");
        // The info button starts the alarm activity with silent set, so it does not sound.
        info.get().findViewById(R.id.bt_pob_info).performClick();
        Intent pobInfo = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(POBAlarm.class.getName(), pobInfo.getComponent().getClassName());
        assertTrue(pobInfo.getBooleanExtra("silent", false));
        // The new name takes effect when the info screen pauses, and the idle lets both lists
        // redraw.
        info.pause();
        Host.idle();
        CrewShowFragment show = main.mainFragment.homeFragment;
        assertEquals("Bow", ((TextView) editRow(A).findViewById(R.id.tv_deviceName)).getText().toString());
        assertEquals("Bow", ((TextView) row(show.adapter, show.items, A).findViewById(R.id.tv_deviceName)).getText().toString());
        // The name survives the background service being replaced.
        restart();
        assertEquals("Bow", manager.getDevice(A).getDisplayName());
    }

    @Test
    public void restartBringsCrewBackReconnectingWithLastPosition() {
        launch();
        sight(A, "Tag A", -65);
        // A connected crew member is the state that the restart is expected to rebuild.
        manager.addCrew(manager.getDevice(A));
        shadowOf(manager.getDevice(A).gatt).notifyConnection(A);
        // The fix comes after the connection, so it is recorded as A's last position.
        Host.fix(54.3233, 10.1228);
        restart();
        BleDevice a = manager.getDevice(A);
        // After the restart A is crew and not yet connected, but holds a GATT object, which means
        // a reconnect is under way.
        assertTrue(a.isCrewMember() && !a.isConnected() && a.gatt != null);
        // The tolerance of 1e-9 degrees only allows for floating-point rounding, so the stored
        // position must match the fix.
        assertEquals(54.3233, a.getLastLocation().getLatitude(), 1e-9);
        assertEquals(10.1228, a.getLastLocation().getLongitude(), 1e-9);
    }

    @Test
    public void notificationStopEndsServiceAndClosesApp() throws Exception {
        launch();
        sight(A, "Tag A", -65);
        manager.addCrew(manager.getDevice(A));
        shadowOf(manager.getDevice(A).gatt).notifyConnection(A);
        // Sends the first action of the foreground notification, the stop action.
        shadowOf(Host.service(BackgroundService.class)).getLastForegroundNotification().actions[0].actionIntent.send();
        Host.idle();
        // runServices carries out the stop the action asked for. The service must then be gone and
        // the main activity finishing.
        Host.runServices();
        assertNull(Host.service(BackgroundService.class));
        assertTrue(main.isFinishing());
        // Stopping is no overboard: the crew member's disconnect raises nothing.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void overboardRaisesAlarmOnce() {
        launch();
        // C is named through answer first, so the read connection has already been released before
        // C becomes crew.
        sight(C, null, -60);
        answer(C, "Tag C");
        manager.addCrew(manager.getDevice(C));
        shadowOf(manager.getDevice(C).gatt).notifyConnection(C);
        // Status 0 with STATE_DISCONNECTED is delivered to the app's callback on C's GATT object,
        // as a drop in range would be.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(C))
                .simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        // The alarm names C by address and is not silent.
        Intent alarm = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(POBAlarm.class.getName(), alarm.getComponent().getClassName());
        assertEquals(C, alarm.getStringExtra("mac"));
        assertFalse(alarm.getBooleanExtra("silent", true));
        // A second started activity would mean the alarm was raised twice for the one drop.
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }
}
