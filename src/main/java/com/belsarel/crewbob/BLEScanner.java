package com.belsarel.crewbob;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * Scans for BLE devices while Bluetooth is on and hands each result to the listener as a BleDevice.
 */
public class BLEScanner {

    public interface ScanListener {
        void onDeviceScanned(BleDevice device);
    }

    Context context;
    ScanListener listener;
    BluetoothLeScanner scanner;

    public BLEScanner(Context context, ScanListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // A running scan is stopped first, so a refresh starts a new one.
    public void startScan() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
    }

    public void stopScan() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            listener.onDeviceScanned(new BleDevice(context, result.getDevice(), result.getRssi()));
        }
    };
}
