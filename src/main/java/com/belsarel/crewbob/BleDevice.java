/*
 * Represents one Bluetooth LE crew device and keeps its name, custom name, last location, crew
 * flag and disconnect time in a preferences file of its own. loadPreferences fills these fields
 * during construction. connect opens a GATT client, and its callback keeps the connected flag
 * current. When a connected crew member drops, the callback raises an alarm through
 * ConnectionManager. When no name is known, it discovers services and reads the name
 * characteristic. Devices that are not crew members are disconnected again once that name lookup
 * ends, so their connection exists only to fetch a name.
 */
package com.belsarel.crewbob;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

public class BleDevice extends CrewDevice {

    BluetoothDevice device;

    BluetoothGatt gatt;
    SharedPreferences preferences;

    Context context;

    /**
     * Used for a device seen by a scan. The scanned name and signal strength are set before
     * loadPreferences runs, so a newly seen name can be written to storage.
     */
    BleDevice(Context context, BluetoothDevice device, int rssi) {

        super(device.getAddress());
        this.context = context;
        name = device.getName();
        lastSeenTime = System.currentTimeMillis();
        this.rssi = rssi;

        loadPreferences();
    }

    /**
     * Used when only the address is known, so the name and the other stored fields come entirely
     * from preferences.
     */
    BleDevice(Context context, String MAC) {

        super(MAC);
        this.context = context;
        loadPreferences();
    }

    void loadPreferences() {

        // Each device has its own preferences file, named by the inherited value that both
        // constructors pass to the superclass.
        preferences = context.getSharedPreferences(value, Context.MODE_PRIVATE);

        if (preferences != null) {

            String storedName = preferences.getString("name", null);
            // A stored name fills in only when the device gave none. A name from the device is
            // written only when none is stored yet, so this method never overwrites a stored name.
            if (name == null && storedName != null) name = storedName;

            if (name != null && storedName == null) {

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("name", name);
                editor.apply();
            }

            // Reads the same costumName key that setCustomName writes, so the two keys must stay
            // identical.
            customName = preferences.getString("costumName", null);
            disconnectedTimeStamp = preferences.getLong("disconnectedTimeStamp", 0);
            Location tempLocation = new Location("Last");
            // Coordinates are stored as the raw bits of a double inside a long. With nothing
            // stored, both read 0 bits, which decode to 0.0, so lastLocation is never null after
            // loading, even for a new device.
            tempLocation.setLongitude(Double.longBitsToDouble(preferences.getLong("Long", 0)));
            tempLocation.setLatitude(Double.longBitsToDouble(preferences.getLong("Lat", 0)));
            lastLocation = tempLocation;

            isCrewMember = preferences.getBoolean("isCrewMember", false);
        }
    }

    void setCustomName(String name) {

        SharedPreferences.Editor editor = preferences.edit();
        customName = name;
        editor.putString("costumName", name);
        editor.apply();
    }

    void connect() {

        // Rebuilds the BluetoothDevice from the identity's string form, so connecting also works
        // for devices created from a stored address only.
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(getIdentity().toString());

        // A running discovery slows down connecting, so it is stopped first.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        // Any earlier client is closed before a new one replaces it, so at most one GATT client is
        // held per device.
        if (gatt != null) gatt.close();
        gatt = device.connectGatt(context, false, gattCallback);

    }

    void disconnect() {

        if (gatt != null) {
            gatt.disconnect();
        }

        // Recorded even when no client exists, so every disconnect request refreshes the last-seen
        // time.
        lastSeenTime = System.currentTimeMillis();
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                connected = true;

                // Services are discovered only to fetch a name, so a device already named by
                // Bluetooth or by the user skips this step.
                if (name == null && customName == null)
                    gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // The client is closed and dropped, so the next connect starts from a null client.
                gatt.close();
                BleDevice.this.gatt = null;

                // connected is read before it is cleared below, so only the loss of a link that
                // had reached the connected state counts. The notified flag limits the alarm to
                // one per drop until resetNotified is called.
                if (connected && isCrewMember) {

                    disconnectedTimeStamp = System.currentTimeMillis();

                    if (!notified) {
                        notified = true;
                        ConnectionManager.getInstance()
                                .startAlarm(gatt.getDevice().getAddress(), false);
                    }
                }
                connected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // The first service with a matching characteristic wins. The read result arrives
                // in onCharacteristicRead, which then takes care of disconnecting.
                for (BluetoothGattService service : gatt.getServices()) {

                    BluetoothGattCharacteristic characteristic = findNameCharacteristic(service);

                    if (characteristic != null) {

                        BleDevice.this.gatt.readCharacteristic(characteristic);

                        return;
                    }
                }

            }
            // Reached when discovery failed or no name characteristic exists. Crew members stay
            // connected.
            if (!isCrewMember) disconnect();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            // The raw characteristic bytes become the name using the platform's default charset. A
            // failed read leaves the existing name unchanged.
            String deviceName = status == BluetoothGatt.GATT_SUCCESS ? new String(characteristic.getValue()) : null;

            if (deviceName != null) {

                name = deviceName;

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("name", name);
                editor.apply();

            }

            if (!isCrewMember) disconnect();
        }
    };

    /**
     * Matches on the first dash-separated segment of each UUID. The service segment must contain
     * 1800, and the characteristic segment, after upper-casing, must contain 2A00. For example, a
     * UUID starting 00001800- gives the segment 00001800, which matches. Returns null when the
     * service does not match or has no such characteristic.
     */
    static BluetoothGattCharacteristic findNameCharacteristic(BluetoothGattService service) {

        String serviceID = service.getUuid().toString();
        String serviceIDPart = serviceID.split("-")[0];

        if (serviceIDPart.contains("1800")) {

            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                String charID = characteristic.getUuid().toString();
                charID = charID.toUpperCase();
                String charIDPart = charID.split("-")[0];

                if (charIDPart.contains("2A00")) {

                    return characteristic;
                }
            }
        }
        return null;
    }
}
