/* Stand-in for FastBle, which no registry serves. */
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

/** A device that a scan found, with the signal strength it was heard at. */
public class BleDevice {
    private final BluetoothDevice device;
    private final int rssi;

    public BleDevice(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    public int getRssi() {
        return rssi;
    }
}
