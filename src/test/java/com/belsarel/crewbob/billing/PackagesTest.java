/*
 * Tests the paid packages on the purchase page. StoreClient.answerPaid decides whether a purchase
 * goes through, BluetoothState holds the packages as Sku entries with a state and time left, and
 * ShadowSystemClock moves the clock they count with. Each test starts with two scanned devices,
 * the first already in the crew, so the crew limit can be checked. The tests cover a refused
 * purchase, a bought package that runs, pauses across a stop and restart and then expires, and
 * BluetoothState's rules called directly.
 */
package com.belsarel.crewbob.billing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.StoreClient;
import com.android.billingclient.api.h;
import com.belsarel.crewbob.BackgroundService;
import com.belsarel.crewbob.ConnectionManager;
import com.belsarel.crewbob.DeviceAdapter;
import com.belsarel.crewbob.Host;
import com.belsarel.crewbob.MainActivity;
import com.belsarel.crewbob.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Instrumented, the package's System.currentTimeMillis() reads the clock that ShadowSystemClock moves.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belsarel.crewbob.billing")
public class PackagesTest {

    MainActivity main;
    /**
     * The purchase page's list, one row per package.
     */
    ListView list;

    @Before
    public void setUp() {
        // Set before setup, so every purchase is refused unless a test turns paid answers on.
        StoreClient.answerPaid(false);
        Host.setUp();
        start();
        // Two devices in range; the first joins the crew for free.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            for (String mac : new String[]{"00:11:22:33:44:01", "00:11:22:33:44:02"}) {
                callback.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), null, -50, 0));
            }
        }
        addButton("00:11:22:33:44:01").performClick();
    }

    void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opens the purchase page through the drawer's handler, then idles so the list is filled.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_purchase));
        Host.idle();
        list = main.findViewById(R.id.lvSKUItems);
    }

    // The crew screen's add button for a scanned device
    View addButton(String mac) {
        ArrayList<String> macs = new ArrayList<String>();
        macs.add(mac);
        // A new DeviceAdapter over one address builds that device's row; its v_add view is the add
        // button.
        return new DeviceAdapter(main, macs).getView(0, null, null).findViewById(R.id.v_add);
    }

    String text(int row, int id) {
        // Each call builds a fresh row, so it reads the adapter's current data.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    void tap(int row) {
        // Idling after the tap lets the purchase's posted work finish.
        list.getAdapter().getView(row, null, list).findViewById(R.id.btSKUAction).performClick();
        Host.idle();
    }

    @Test
    public void unpaidPurchaseKeepsThePriceAndOneDevice() {
        // Three packages: row 0 is the 3-day one and row 2 is priced €29.99.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3 Days", text(0, R.id.tvSKUName));
        assertEquals("€29.99", text(2, R.id.btSKUAction));
        tap(0);
        assertEquals("Store not available: nothing was bought", ShadowToast.getTextOfLatestToast());
        assertEquals("€2.99", text(0, R.id.btSKUAction));
        assertFalse(BluetoothState.getInstance().isEnabled());
        // Without a running package the second device's add button is hidden, so the crew stays at
        // one.
        assertEquals(View.GONE, addButton("00:11:22:33:44:02").getVisibility());
    }

    @Test
    public void paidPackageRunsPausesWhenStoppedAndExpires() {
        StoreClient.answerPaid(true);
        // A paid purchase turns the button to Activate; the second tap starts the package.
        tap(0);
        assertEquals("Activate", text(0, R.id.btSKUAction));
        tap(0);
        // One hour of the 3 days used leaves 2d 23:00:00.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertEquals("2d 23:00:00 left", text(0, R.id.tvSKUTimeLeft));
        assertTrue(BluetoothState.getInstance().isEnabled());
        // With a package running, a second device can join the crew.
        addButton("00:11:22:33:44:02").performClick();
        assertEquals(2, ConnectionManager.getInstance().getSavedAddresses().size());

        // The notification's Stop ends the app; a day passes before it starts again.
        main.sendBroadcast(new Intent("com.belsarel.crewbob.backgroundservice").putExtra("cmd", 3));
        Host.idle();
        Host.runServices();
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        // A fresh BackgroundService and MainActivity act as the app's next start.
        Host.create(BackgroundService.class);
        start();
        assertFalse(BluetoothState.getInstance().isEnabled());
        // The package comes back paused, offering Continue.
        assertEquals("Continue", text(0, R.id.btSKUAction));
        // The stopped day was not counted: the time left is the same as before the stop.
        assertEquals("2d 23:00:00 left", text(0, R.id.tvSKUTimeLeft));
        tap(0);
        assertTrue(BluetoothState.getInstance().isEnabled());

        // Three days pass the 2d 23h left, so the package ends and the row offers the price again.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertFalse(BluetoothState.getInstance().isEnabled());
        assertEquals("€2.99", text(0, R.id.btSKUAction));
    }

    @Test
    public void stateRules() {
        BluetoothState state = BluetoothState.getInstance();
        Sku three = state.skuMap.get("package_3_days");
        Sku seven = state.skuMap.get("package_7_days");
        // Activating a package that was not bought leaves its state at 0.
        state.activate("package_3_days");
        assertEquals(0, three.getState());

        // History credits a purchase once; one package runs at a time.
        state.addPurchase(new h("package_3_days", 1000));
        state.addPurchase(new h("package_3_days", 1000));
        state.onPurchased("package_7_days");
        state.activate("package_3_days");
        state.activate("package_7_days");
        // The 3-day package is paused (2) once the 7-day one runs (3).
        assertEquals(2, three.getState());
        assertEquals(3, seven.getState());

        // Re-initialized in the same process, the running package runs on.
        state.initialize(main);
        assertEquals(3, seven.getState());

        // Saved as running by an earlier process: paused with the time left as saved.
        main.getSharedPreferences("packages", 0).edit().putInt("package_3_days.state", 3)
                .putLong("package_3_days.left", 3600 * 1000).commit();
        // The saved state 3 with one hour left is read back as paused with 0d 01:00:00.
        state.initialize(main);
        assertEquals("0d 01:00:00 left", three.getTimeLeft());
        assertEquals(2, three.getState());

        // Used up, the old purchase in the history does not come back.
        state.activate("package_3_days");
        // Running again, its one hour runs out and the state returns to 0.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        assertEquals(0, three.getState());
        state.addPurchase(new h("package_3_days", 1000));
        // Adding the same purchase again keeps it at 0, and the 7-day package stays paused.
        assertEquals(0, three.getState());
        assertEquals(2, seven.getState());
    }
}
