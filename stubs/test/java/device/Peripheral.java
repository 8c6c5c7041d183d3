/* Stand-in for a BLE device (a device is not rebuilt), driving Robolectric's Bluetooth shadows. */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

/** Advertises; unless it refuses, serves a write and a notify characteristic, and echoes writes while notifying. */
public class Peripheral {
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private boolean notifying;

    public Peripheral(String address, String name, int rssi, String serviceUUID, String writeUUID,
                      String notifyUUID, boolean refuses) {
        BluetoothGattService service = new BluetoothGattService(uuid(serviceUUID), 0);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(writeUUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notifier = new BluetoothGattCharacteristic(uuid(notifyUUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifier.addDescriptor(new BluetoothGattDescriptor(uuid("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notifier);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            BluetoothGattCallback app = link.getGattCallback();
            Handler air = new Handler(Looper.getMainLooper());
            if (refuses) {
                air.post(() -> app.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE,
                        BluetoothProfile.STATE_DISCONNECTED));
                return;
            }
            link.addDiscoverableService(service);
            link.allowCharacteristicNotification(notifier);
            // The device hears the link's traffic and passes it all on to the app.
            link.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                    app.onMtuChanged(g, mtu, mtu > 517 ? BluetoothGatt.GATT_FAILURE : status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                    // One flag covers the whole device: whichever descriptor was written last
                    // decides whether every later write is echoed.
                    notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    app.onDescriptorWrite(g, descriptor, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
                    byte[] value = written.getValue();
                    // Records every written value in arrival order, whichever characteristic it
                    // targets.
                    received.write(value, 0, value.length);
                    app.onCharacteristicWrite(g, written, status);
                    if (!notifying) return;
                    notifier.setValue(value);
                    app.onCharacteristicChanged(g, notifier, value);
                }
            });
            air.post(() -> link.notifyConnection(address));
        });
        // The scanner is there only while Bluetooth is on.
        boolean on = adapter.isEnabled();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
        shadowOf(adapter).setEnabled(on);
    }

    private static UUID uuid(String text) {
        return text == null ? UUID.randomUUID() : UUID.fromString(text);
    }
}
