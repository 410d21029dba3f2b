package com.belsarel.crewbob;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;

import com.belsarel.crewbob.alarm.POBAlarm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps every BLE device the app knows, keyed by address, and receives scan results. Crew devices
 * are kept connected; other devices stay only as scan entries until removeUnsaved or shutdown
 * drops them.
 */
public class ConnectionManager implements BLEScanner.ScanListener {

    // Singleton instance
    private static volatile ConnectionManager instance = new ConnectionManager();

    // Collection of scanned devices
    private static HashMap<String, BleDevice> devices;

    // Application context for shared preferences access and others
    private Context context;

    // Flag for indicating an active connection manager
    boolean active;

    // Returns the singleton instance
    public static ConnectionManager getInstance() {
        return instance;
    }

    private ConnectionManager() {
    }

    // Called when a scan has found a device
    @Override
    public void onDeviceScanned(BleDevice newDevice) {
        // Device was already scanned
        if(devices.containsKey(newDevice.value)) {
            // Repeat sightings are accepted at any signal strength; only a first sighting must be
            // stronger than -70 (-65 is kept, -75 is dropped and not remembered).
            BleDevice oldDevice = devices.get(newDevice.value);

            // Update values and status information
            oldDevice.lastSeenTime = System.currentTimeMillis();
            // An advertisement without a name keeps the name learned earlier.
            if(newDevice.name != null)
                oldDevice.name = newDevice.name;
            oldDevice.rssi = newDevice.rssi;

        // Device not yet discovered
        } else {
            // Discard everything obviously too far for comms anyway
            if(newDevice.rssi > -70) {
                // If we didn't receive the device name within the ad
                // connect to the device right away.
                if(newDevice.name == null) {
                    newDevice.connect();
                }
                // Put this device in known devices list
                devices.put(newDevice.value, newDevice);
            }
        }
    }

    /**
     * Must run before the other methods that touch devices. It replaces the map, so a second call
     * drops all scanned devices and re-creates and reconnects the crew entries.
     */
    public void initialize(Context context) {
        // Initialize values
        this.context = context;
        devices = new HashMap<>();

        // Add all crew devices
        Set<String> crew = AppSettings.getInstance().getCrew();
        if (crew != null) {
            for (String address : crew) {
                if(this.context.getSharedPreferences(address, Context.MODE_PRIVATE) != null) {
                    BleDevice newDevice = new BleDevice(this.context, address);
                    newDevice.isCrewMember = true;
                    newDevice.connect();
                    devices.put(newDevice.value, newDevice);
                }
            }
        }

        // Save active state
        active = true;
    }

    /**
     * Only devices connected at this moment take the location; the others keep their previous
     * lastLocation. A null location changes nothing.
     */
    public void updateLocation(Location location) {
        // Store latest location on connected devices
        for (BleDevice device : devices.values()) {
            if(device.connected && location != null) {
                device.lastLocation = location;
            }
        }
    }

    /**
     * Returns a new set, so callers may change it freely; it is empty before initialize.
     */
    public Set<String> getSavedAddresses() {
        // Create copy of addresses as set
        Set<String> addresses = new HashSet<>();
        if(devices != null) {
            for (BleDevice device : devices.values()) {
                if (device.isCrewMember) {
                    addresses.add(device.value);
                }
            }
        }
        return addresses;
    }

    /**
     * Complement of getSavedAddresses: every known address is in exactly one of the two sets.
     */
    public Set<String> getScannedAddresses() {
        // Create copy of addresses as set
        Set<String> addresses = new HashSet<>();
        if(devices != null) {
            for (BleDevice device : devices.values()) {
                if (!device.isCrewMember){
                    addresses.add(device.value);
                }
            }
        }
        return addresses;
    }

    /**
     * Preferences are written under the identity string, while the map is searched by address. The
     * crew list is saved from the map, so an unknown address gets preferences marked as crew but
     * stays out of the saved crew list.
     */
    public void addCrew(CrewDevice crewDevice) {
        // Add the settings to the shared preferences
        SharedPreferences.Editor editor = context.getSharedPreferences(crewDevice.getIdentity().toString(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCrewMember", true);
        editor.putString("name", crewDevice.name);
        editor.putString("costumName", crewDevice.customName);
        editor.apply();

        // Mark a known device as crew member, otherwise report an error
        if(devices.containsKey(crewDevice.value)) {
            BleDevice device = devices.get(crewDevice.value);
            if(device != null) {
                device.connect();
                device.isCrewMember = true;
            }
        } else {
            Toast.makeText(context, "Error while adding " + crewDevice.getDisplayName(), Toast.LENGTH_SHORT).show();
        }

        // Save crew
        AppSettings.getInstance().setCrew(getSavedAddresses());
        // Send intent to inform system
        broadcastUpdate();
    }

    /**
     * The device stays in the map as a scanned entry, so it remains listed until removeUnsaved
     * runs.
     */
    public void removeCrew(CrewDevice crewDevice) {
        // Mark as no crew member in shared preferences
        SharedPreferences.Editor editor = context.getSharedPreferences(crewDevice.getIdentity().toString(), Context.MODE_PRIVATE).edit();
        editor.putBoolean("isCrewMember", false);
        editor.apply();

        // Set fields to scanned. Keep on showing even unsaved
        if(devices.containsKey(crewDevice.value)) {
            BleDevice device = devices.get(crewDevice.value);
            device.isCrewMember = false;
            device.disconnect();
        }

        // Save crew
        AppSettings.getInstance().setCrew(getSavedAddresses());
        // Send intent to inform system
        broadcastUpdate();
    }

    /**
     * After shutdown, or for an unknown address, only the toast appears.
     */
    public void startAlarm(String address, boolean silent) {
        // Start alarm or display toast
        if(active && devices.containsKey(address)) {
            Intent i = new Intent();
            i.setClass(context, POBAlarm.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("mac", address);
            i.putExtra("silent", silent);
            context.startActivity(i);
        } else {
            Toast.makeText(context, "Error starting Alarm", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes crew devices only, and each of them must already have a lastLocation. Coordinates are
     * stored as raw double bits in longs, so readers need Double.longBitsToDouble. commit blocks
     * until written.
     */
    public void saveState() {
        for (BleDevice device : devices.values()) {
            if (device.isCrewMember) {
                SharedPreferences.Editor editor = context.getSharedPreferences(device.getIdentity().toString(), Context.MODE_PRIVATE).edit();
                editor.putLong("Long", Double.doubleToRawLongBits(device.lastLocation.getLongitude()));
                editor.putLong("Lat", Double.doubleToRawLongBits(device.lastLocation.getLatitude()));
                editor.putLong("disconnectedTimeStamp", device.disconnectedTimeStamp);
                editor.commit();
            }
        }
    }

    // Shutdown manager
    void shutdown() {
        // Clearing active first makes startAlarm refuse. saveState must come before clear, because
        // clear discards the devices it writes.
        active = false;
        disconnectAll();
        saveState();
        devices.clear();
    }

    // Disconnects all devices
    void disconnectAll() {
        for (BleDevice device : devices.values()) {
            if(device.connected) {
                device.disconnect();
            }
        }
    }

    // Reconnects all crew devices
    void reconnectAll() {
        for (BleDevice device : devices.values()) {
            if(device.isCrewMember) {
                device.connect();
            }
        }
    }

    // Removes all devices that are not crew members
    void removeUnsaved() {
        // Iterates a separate set from getScannedAddresses, so removing from devices does not
        // disturb the loop.
        for(String address : getScannedAddresses()) {
            devices.remove(address);
        }
    }

    // Get devices
    public BleDevice getDevice(String mac) {
        // Returns null for an address that is not known.
        return devices.get(mac);
    }

    // Broadcast an intent to notify system changes
    void broadcastUpdate() {
        // The list fragments listen for this action and refresh on cmd 1.
        Intent updateIntent=new Intent("com.belsarel.crewbob.bandmanager");
        updateIntent.putExtra("cmd", 1);
        context.sendBroadcast(updateIntent);
    }
}
