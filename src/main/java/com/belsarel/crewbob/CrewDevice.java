/*
 * Holds the shared state of a tracked crew device: names, last location, connection and crew
 * flags, alarm state and signal strength, which BleDevice fills in and updates. Two devices are
 * equal when their inherited value fields are equal. getDisplayName prefers the user's name, then
 * the Bluetooth name, then the fixed text Unknown Name.
 */
package com.belsarel.crewbob;

import android.location.Location;

public class CrewDevice extends ValueHolder {

    Location lastLocation;

    Long disconnectedTimeStamp;

    // Name given by Bluetooth
    String name;

    // Name given by user
    String customName;

    boolean connected;
    boolean isCrewMember;
    /**
     * Set once an alarm has been raised for a disconnect; resetNotified clears it again.
     */
    boolean notified = false;

    long lastSeenTime;

    int rssi;

    public CrewDevice(String id) {
        super(id);
    }

    @Override
    public boolean equals(Object o) {

        boolean result = false;

        if (o != null) {

            CrewDevice otherDevice = (CrewDevice) o;

            if (value.equals(otherDevice.value)) result = true;
        }
        return result;
    }

    public String getDisplayName() {
        return (customName != null ? customName : getName());
    }

    public String getName() {
        return (name != null ? name : "Unknown Name");
    }

    public void resetNotified() {
        notified = false;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public long getDisconnectedTimeStamp() {
        return disconnectedTimeStamp;
    }

    public boolean isCrewMember() {
        return isCrewMember;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getRssi() {
        return rssi;
    }

    public ValueHolder getIdentity() {
        return this;
    }
}
