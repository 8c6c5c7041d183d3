/* Stand-in for FastBle, which no registry serves. */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/** Scans, connects, notifies and writes over Android's Bluetooth LE API. */
public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager INSTANCE = new BleManager();

    private final Map<String, Link> links = new HashMap<>();
    private Application context;
    private BluetoothAdapter adapter;
    private Handler handler;
    private BleScanRuleConfig rule = new BleScanRuleConfig.Builder().build();
    private final Runnable scanTimeout = this::cancelScan;
    private BluetoothLeScanner scanner;
    private ScanCallback scan;
    private Runnable scanFinished;
    private int splitWriteNum = 20;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        context = app;
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Ignores the flag, while FastBle's enableLog turns its logging on or off.
     */
    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Ignores both values, so a failed connect is never retried; FastBle stores them and retries
     * that many times at that interval.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /** The packet size of a split write; one below 1 is ignored. */
    public BleManager setSplitWriteNum(int num) {
        if (num > 0) splitWriteNum = num;
        return this;
    }

    /**
     * Ignored here; FastBle gives up a connection attempt after this time.
     */
    public BleManager setConnectOverTime(long time) {
        return this;
    }

    /**
     * Ignored here; FastBle uses this value as the timeout of each operation.
     */
    public BleManager setOperateTimeout(int count) {
        return this;
    }

    public void enableBluetooth() {
        // No null check: with no adapter this throws, whereas FastBle's enableBluetooth does
        // nothing in that case.
        adapter.enable();
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        rule = config;
    }

    public void scan(final BleScanCallback callback) {
        final List<BleDevice> found = new ArrayList<>();
        callback.onScanStarted(startScan(device -> {
            found.add(device);
            callback.onScanning(device);
            return false;
        }, () -> callback.onScanFinished(found)));
    }

    /** Scans for the first device that the rule lets through, then connects to it. */
    public void scanAndConnect(final BleScanAndConnectCallback callback) {
        final BleDevice[] match = new BleDevice[1];
        callback.onScanStarted(startScan(device -> {
            callback.onScanning(device);
            match[0] = device;
            return true;
        }, () -> {
            callback.onScanFinished(match[0]);
            if (match[0] == null) return;
            callback.onStartConnect();
            Link link = new Link(match[0], callback);
            links.put(match[0].getDevice().getAddress(), link);
            link.gatt = match[0].getDevice().connectGatt(context, rule.isAutoConnect(), link, BluetoothDevice.TRANSPORT_LE);
        }));
    }

    /** Ends a running scan at once, as its timeout would. */
    public void cancelScan() {
        if (scan == null) return;
        handler.removeCallbacks(scanTimeout);
        scanner.stopScan(scan);
        scan = null;
        scanFinished.run();
    }

    public void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) {
            link.active = true;
            link.gatt.disconnect();
        }
    }

    public void notify(BleDevice device, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic characteristic = find(link, uuidService, uuidNotify);
        if (characteristic != null && link.gatt.setCharacteristicNotification(characteristic, true)) {
            link.notifying.put(characteristic.getUuid(), callback);
            if (link.configure(characteristic, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
            link.notifying.remove(characteristic.getUuid());
        }
        callback.onNotifyFailure(new BleException("this characteristic not support notify!"));
    }

    public void stopNotify(BleDevice device, String uuidService, String uuidNotify) {
        Link link = link(device);
        BluetoothGattCharacteristic characteristic = find(link, uuidService, uuidNotify);
        if (characteristic == null || link.notifying.remove(characteristic.getUuid()) == null) return;
        link.gatt.setCharacteristicNotification(characteristic, false);
        link.configure(characteristic, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /** Writes data in packets of the split size, each one the interval after the last succeeded. */
    public void write(BleDevice device, String uuidService, String uuidWrite, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        Link link = link(device);
        BluetoothGattCharacteristic characteristic = find(link, uuidService, uuidWrite);
        if (characteristic == null) {
            if (callback != null) callback.onWriteFailure(new BleException("this characteristic not support write!"));
            return;
        }
        int size = split ? splitWriteNum : Math.max(data.length, 1);
        handler.removeCallbacks(link.sendNext);
        link.packets.clear();
        for (int i = 0; i < data.length; i += size) {
            link.packets.add(Arrays.copyOfRange(data, i, Math.min(i + size, data.length)));
        }
        link.total = link.packets.size();
        link.writing = characteristic;
        link.interval = intervalBetweenTwoPackage;
        link.writeCallback = callback;
        link.sendNext();
    }

    public void setMtu(BleDevice device, int mtu, BleMtuChangedCallback callback) {
        Link link = link(device);
        if (link != null) link.mtu = callback;
        if (link == null || !link.gatt.requestMtu(mtu)) callback.onSetMTUFailure(new BleException("gatt requestMtu fail"));
    }

    private Link link(BleDevice device) {
        return links.get(device.getDevice().getAddress());
    }

    private static BluetoothGattCharacteristic find(Link link, String uuidService, String uuidCharacteristic) {
        BluetoothGattService service = link == null || uuidService == null ? null
                : link.gatt.getService(UUID.fromString(uuidService));
        return service == null || uuidCharacteristic == null ? null
                : service.getCharacteristic(UUID.fromString(uuidCharacteristic));
    }

    private boolean startScan(Predicate<BleDevice> found, Runnable finished) {
        BluetoothLeScanner leScanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (leScanner == null || scan != null) return false;
        Set<String> seen = new HashSet<>();
        BleScanRuleConfig config = rule;
        scanner = leScanner;
        scanFinished = finished;
        scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> {
                    BleDevice device = new BleDevice(result.getDevice(), result.getRssi());
                    if (scan == this && config.accepts(device.getName())
                            && seen.add(result.getDevice().getAddress()) && found.test(device)) {
                        cancelScan();
                    }
                });
            }
        };
        handler.postDelayed(scanTimeout, config.getScanTimeOut());
        scanner.startScan(null, null, scan);
        return true;
    }

    /** A GATT connection and the operations waiting on it. */
    private final class Link extends BluetoothGattCallback {
        final BleDevice device;
        final BleScanAndConnectCallback callback;
        final Map<UUID, BleNotifyCallback> notifying = new HashMap<>();
        BluetoothGatt gatt;
        boolean connected;
        boolean active;
        BleMtuChangedCallback mtu;
        final Queue<byte[]> packets = new ArrayDeque<>();
        final Runnable sendNext = this::sendNext;
        BluetoothGattCharacteristic writing;
        BleWriteCallback writeCallback;
        long interval;
        int total;

        Link(BleDevice device, BleScanAndConnectCallback callback) {
            this.device = device;
            this.callback = callback;
        }

        boolean configure(BluetoothGattCharacteristic characteristic, byte[] value) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            return descriptor != null && descriptor.setValue(value) && gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) g.disconnect();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                links.remove(device.getDevice().getAddress());
                g.close();
                if (connected) {
                    callback.onDisConnected(active, device, g, status);
                } else {
                    callback.onConnectFail(device, new BleException("Gatt Exception Occurred! status: " + status));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            connected = true;
            callback.onConnectSuccess(device, g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BleNotifyCallback notify = notifying.get(descriptor.getCharacteristic().getUuid());
            if (notify == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notify.onNotifySuccess();
            } else {
                notify.onNotifyFailure(new BleException("gatt status: " + status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            BleNotifyCallback notify = notifying.get(characteristic.getUuid());
            if (notify != null) notify.onCharacteristicChanged(characteristic.getValue());
        }

        void sendNext() {
            if (packets.isEmpty()) {
                writeFailed("data is empty");
                return;
            }
            writing.setValue(packets.peek());
            if (!gatt.writeCharacteristic(writing)) writeFailed("gatt writeCharacteristic fail");
        }

        void writeFailed(String description) {
            packets.clear();
            if (writeCallback != null) writeCallback.onWriteFailure(new BleException(description));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                writeFailed("gatt status: " + status);
                return;
            }
            byte[] packet = packets.poll();
            if (writeCallback != null) writeCallback.onWriteSuccess(total - packets.size(), total, packet);
            if (!packets.isEmpty()) handler.postDelayed(sendNext, interval);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int size, int status) {
            if (mtu == null) return;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu.onMtuChanged(size);
            } else {
                mtu.onSetMTUFailure(new BleException("gatt status: " + status));
            }
        }
    }
}
