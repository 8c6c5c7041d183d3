/*
 * Bridges a Weex JavaScript page to Bluetooth Low Energy through the FastBle BleManager singleton,
 * and replies to every call as a JSON object whose "type" field names the event. Call init first,
 * because it configures the shared BleManager and asks for location permission. After that,
 * startDiscovery streams nearby named devices, and connect scans for one advertised name and
 * connects to it. The connected device is kept in the static mBleDevice and the service UUID in
 * the instance field serviceUUID, and startNotify, stopNotify, sendText and send all read these
 * two. send reads a file, asks for a larger MTU, and writes the text only after the MTU change is
 * reported.
 */
package com.example.athree_BLEMultiple;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanAndConnectCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BLEMultipleModule extends WXModule {
    private static final String TAG = "####PGShot";

    private static JSCallback Shot_CB = null;


    /**
     * Set only in connect's onConnectSuccess and cleared in onDisConnected when the same object
     * disconnects. While it is null, startNotify, sendText and send reply onDisConnected instead
     * of touching the radio.
     */
    public static BleDevice mBleDevice;
    /**
     * Refreshed at the start of most JS methods from the Weex instance's context; the cast throws
     * ClassCastException if that context is not an Activity.
     */
    public static Activity Mainactivity;
    public static Context mContext;

    /**
     * Set only by connect, so notify and write calls use the service UUID from this module
     * instance's most recent connect call.
     */
    public String serviceUUID;
    public String name;

    /**
     * uiThread = true makes Weex run the method on the main thread. The permission request is
     * asynchronous and its result is not waited for, so init continues and reports success whether
     * or not permission is granted.
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        isGrantLocationPermission(Mainactivity);

        // BleManager must be initialised with the Application before any scan, connect or write
        // made through the singleton below.
        BleManager.getInstance().init(Mainactivity.getApplication());
        // Zero reconnect attempts with a 5000 ms interval, 20-byte packets for split writes, 15000
        // ms connect timeout and 5000 ms operation timeout; these settings persist on the
        // singleton for later calls.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(0, 5000)
                .setSplitWriteNum(20)
                .setConnectOverTime(15000)
                .setOperateTimeout(5000);


        JSONObject object = new JSONObject();
        object.put("type", "0");
        object.put("msg", "初始化成功");
        // keepAlive is true, so the same JS callback can still be invoked after this reply.
        detailData(callback, true, object);
    }

    @JSMethod(uiThread = true)
    public void openBluetoothAdapter(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // Only asks the adapter to turn on; nothing is sent back through the callback.
        BleManager.getInstance().enableBluetooth();
    }

    @JSMethod(uiThread = true)
    public void startDiscovery(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        // With Bluetooth off, a final (not keep-alive) reply of type BLENOEnable ends this call.
        if (!BleManager.getInstance().isBlueEnable()) {
            final JSONObject object = new JSONObject();
            object.put("type", "BLENOEnable");
            detailData(callback, false, object);
            return;
        }
        // initScanRule replaces the singleton's rule, so the empty builder drops any name filter
        // or timeout left by an earlier connect call.
        BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder().build());
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                JSONObject object = new JSONObject();
                object.put("type", success ? "onScanStarted" : "onScanFailure");
                detailData(callback, true, object);
            }

            @Override
            public void onScanning(BleDevice device) {
                JSONObject object = new JSONObject();
                object.put("type", "onScanning");

                // Devices with a null or empty name are dropped and produce no message, even
                // though the object above was already built.
                if (device.getName() == null || device.getName().length() == 0)
                    return;

                JSONObject deviceJson = new JSONObject();
                deviceJson.put("name", device.getName());
                deviceJson.put("rssi", device.getRssi());
                object.put("device", deviceJson);

                detailData(callback, true, object);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                JSONObject object = new JSONObject();
                object.put("type", "onScanFinished");
                // keepAlive false makes this the last message of the discovery stream.
                detailData(callback, false, object);
            }
        });


    }

    @JSMethod(uiThread = true)
    public void stopDiscovery(JSONObject jsonObject, final JSCallback callback) {
        // Stops a scan started by startDiscovery or connect; no reply is sent.
        BleManager.getInstance().cancelScan();
    }

    @JSMethod(uiThread = true)
    public void connect(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        // The name filters the scan below; serviceUUID is stored for the later notify and write
        // calls on the connected device.
        name = jsonObject.getString("name");
        serviceUUID = jsonObject.getString("serviceUUID");

        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setDeviceName(true, name)         // 只扫描指定广播名的设备
                .setAutoConnect(false)      // 连接时的autoConnect参数
                .setScanTimeOut(10000)              // 扫描超时时间
                .build();
        // This rule stays on the singleton until the next initScanRule, so it also applies to
        // later scans that set no rule of their own.
        BleManager.getInstance().initScanRule(scanRuleConfig);

        // scanAndConnect scans with the rule above and connects to the device it finds. Every
        // event is sent keep-alive, so this one JS callback receives the whole scan and connection
        // lifecycle, including later disconnection.
        BleManager.getInstance().scanAndConnect(new BleScanAndConnectCallback() {
            @Override
            public void onScanStarted(boolean success) {
                JSONObject object = new JSONObject();
                object.put("type", success ? "onScanStarted" : "onScanFailure");
                detailData(callback, true, object);
            }

            @Override
            public void onScanning(BleDevice result) {
                Log.e("###on onScanning ", result.getName());
            }

            @Override
            public void onScanFinished(BleDevice scanResult) {
                JSONObject object = new JSONObject();
                object.put("type", "onScanFinished");
                detailData(callback, true, object);
            }


            @Override
            public void onStartConnect() {
                Log.e("on onStartConnect ", " s");
                JSONObject object = new JSONObject();
                object.put("type", "onStartConnect");
                detailData(callback, true, object);
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                Log.e("###on onConnectFail ", exception.getDescription() + "  " + bleDevice.getName());
                JSONObject object = new JSONObject();
                object.put("type", "onConnectFail");
                object.put("msg", exception.getDescription());
                detailData(callback, true, object);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                JSONObject object = new JSONObject();
                object.put("type", "onConnectSuccess");
                object.put("msg", bleDevice.getName());
                detailData(callback, true, object);

                // Stored after the success reply is sent, so JS calls made on the main thread
                // after this callback see the device.
                mBleDevice = bleDevice;
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                JSONObject object = new JSONObject();
                object.put("type", "onDisConnected");
                // Compares references, so a disconnect reported for a different BleDevice object
                // leaves mBleDevice as it is.
                if (device == mBleDevice) mBleDevice = null;
                detailData(callback, true, object);
            }

        });
    }

    @JSMethod(uiThread = true)
    public void stopNotify(JSONObject jsonObject, final JSCallback callback) {
        // Returns silently without a reply when no device is connected.
        if (mBleDevice == null)
            return;

        String notifyUUID = jsonObject.getString("notifyUUID");

        BleManager.getInstance().stopNotify(mBleDevice, this.serviceUUID, notifyUUID);
    }

    @JSMethod(uiThread = true)
    public void startNotify(JSONObject jsonObject, final JSCallback callback) {
        // A missing connection is reported with the same onDisConnected type that connect uses.
        if (mBleDevice == null) {
            JSONObject object = new JSONObject();
            object.put("type", "onDisConnected");
            detailData(callback, true, object);
            return;
        }

        String notifyUUID = jsonObject.getString("notifyUUID");

        BleManager.getInstance().notify(mBleDevice, this.serviceUUID, notifyUUID,

                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        JSONObject object = new JSONObject();
                        object.put("type", "onNotifySuccess");
                        detailData(callback, true, object);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.e("###on onNotifyFailure ", " " + exception.getDescription());
                        JSONObject object = new JSONObject();
                        object.put("type", "onNotifyFailure");
                        object.put("msg", exception.getDescription());
                        detailData(callback, true, object);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        JSONObject object = new JSONObject();
                        object.put("type", "onNotifyValue");
                        // Each notification becomes its own onNotifyValue message; the bytes are
                        // decoded with the platform default charset, which is UTF-8 on Android.
                        object.put("msg", new String(data));
                        detailData(callback, true, object);
                    }


                });
    }

    @JSMethod(uiThread = true)
    public void disconnect(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        // Disconnects every device FastBle holds, not only mBleDevice; mBleDevice is cleared by
        // connect's onDisConnected handler.
        BleManager.getInstance().disconnectAllDevice();
    }

    @JSMethod(uiThread = true)
    public void sendText(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();
        String text = jsonObject.getString("text");

        String writeUUID = jsonObject.getString("writeUUID");

        if (mBleDevice != null) {
            // The two true arguments and the 0 make FastBle split the bytes into packets of the
            // current split-write size and send each one after the previous succeeds, with no
            // delay. That size is 20 from init unless an earlier send changed it. No write result
            // is returned to JS on this path.
            BleManager.getInstance().write(
                    mBleDevice,
                    this.serviceUUID,
                    writeUUID,
                    text.getBytes(),
                    true,
                    true,
                    0,   // 发送延时
                    null);
        } else {
            JSONObject object = new JSONObject();
            object.put("type", "onDisConnected");
            detailData(callback, true, object);
        }

    }

    @JSMethod(uiThread = true)
    public void send(JSONObject jsonObject, final JSCallback callback) {
        mContext = mWXSDKInstance.getContext();
        Mainactivity = (Activity) mWXSDKInstance.getContext();

        String filename = jsonObject.getString("file");
        // size and interval must be present, because unboxing a missing Integer from getInteger
        // throws NullPointerException.
        final int size = jsonObject.getInteger("size");
        final String writeUUID = jsonObject.getString("writeUUID");

        // Changes the split size on the singleton, so later sendText calls also use this size.
        BleManager.getInstance().setSplitWriteNum(size);

        final int interval = jsonObject.getInteger("interval");

        // readFile returns an empty string when the file cannot be read, so a bad path leads to an
        // empty write, not an error reply.
        String text = readFile(filename);

        // Strips at most one quote from each end; for example, file content "AB" in quotes becomes
        // AB, and an unquoted file is left as it is.
        if (text.startsWith("\"")) {
            text = text.substring(1);
        }
        if (text.endsWith("\"")) {
            text = text.substring(0, text.length() - 1);
        }
        final String data = text;

        if (mBleDevice != null) {
            // The MTU request is size+3 because ATT write payload is MTU minus 3 bytes of header,
            // so size 20 asks for MTU 23; the write only starts once the new MTU is reported.
            BleManager.getInstance().setMtu(mBleDevice, size+3, new BleMtuChangedCallback() {
                @Override
                public void onSetMTUFailure(BleException exception) {
                    Log.i(TAG, "onsetMTUFailure" + exception.toString());
                    JSONObject object = new JSONObject();
                    object.put("type", "onWriteFailure");
                    object.put("msg", exception.getDescription());
                    detailData(callback, true, object);
                }

                @Override
                public void onMtuChanged(int mtu) {
                    Log.i(TAG, "onMtuChanged: " + mtu);

                    // Set again after the MTU exchange so that the split write below uses
                    // size-byte packets.
                    BleManager.getInstance().setSplitWriteNum(size);

                    BleManager.getInstance().write(
                            mBleDevice,
                            serviceUUID,
                            writeUUID,
                            data.getBytes(),
                            true,
                            true,
                            interval,   // 发送延时
                            new BleWriteCallback() {
                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                    JSONObject object = new JSONObject();
                                    object.put("type", "onWriteSuccess");
                                    detailData(callback, true, object);
                                }

                                @Override
                                public void onWriteFailure(BleException exception) {
                                    JSONObject object = new JSONObject();
                                    object.put("type", "onWriteFailure");
                                    object.put("msg", exception.getDescription());
                                    detailData(callback, true, object);
                                }
                            });
                }
            });
        } else {
            JSONObject object = new JSONObject();
            object.put("type", "onDisConnected");
            detailData(callback, true, object);
        }
    }


    // 把文件内容读成字串
    public static String readFile(String fileName) {
        // Collects the raw bytes; toString decodes them with the platform default charset.
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        // try-with-resources closes the stream on both success and failure.
        try (FileInputStream inputStream = new FileInputStream(new File(fileName))) {
            byte[] buf = new byte[1024];
            int readLen = inputStream.read(buf);
            // read returns -1 at end of stream; the loop also stops on a read of 0 bytes.
            while (readLen > 0) {
                builder.write(buf, 0, readLen);
                readLen = inputStream.read(buf);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Returns true below API 23, where runtime permissions do not exist, or when fine location is
     * already granted. Otherwise it requests fine and coarse location with request code 321 and
     * returns false at once; the user's answer arrives later in the Activity's permission-result
     * callback.
     */
    public static boolean isGrantLocationPermission(Activity context) {
        // 判断动态权限是否授权，如果没有就动态申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                context.requestPermissions(
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 321);
                return false;
            }
        }
        return true;
    }

    /**
     * Parses A as "yyyy-MM-dd HH:mm:ss" in the default time zone and returns 1 when that moment is
     * before the current time, 0 when it is now or later. An unparseable string also returns 1.
     */
    private int TimeCompare(String A) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date startDate = new Date(System.currentTimeMillis());
            Date endDate = dateFormat.parse(A);
            long diff = startDate.getTime() - endDate.getTime();
            if (diff > 0) {
                Log.w("ddd", "ddddddd");
                return 1;
            } else {
                Log.w("2ddd", "2ddddddd");
                return 0;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 1;
    }


    /**
     * Returns true only for a non-empty string made of ASCII digits, at most 10 long, which is the
     * digit count of Integer.MAX_VALUE. Only the length is checked, so "12a" and null give false
     * while any ten-digit string gives true.
     */
    public static boolean isNumeric(String str) {
        if (str == null || str.equals("") || !str.matches("\\d*")) {
            return false;
        } else {
            return str.length() <= String.valueOf(Integer.MAX_VALUE).length();
        }
    }


    /**
     * Activity生命周期回调，onResume
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    /**
     * Activity生命周期回调，onDestroy
     */
    @Override
    public void onActivityDestroy() {
        // Only delegates to WXModule; no BLE connection or scan is released here.
        super.onActivityDestroy();

    }

    /**
     * Activity生命周期回调，onPause
     */
    @Override
    public void onActivityPause() {
        super.onActivityPause();

    }

    /**
     * When keepAlive is true the callback stays alive for further events; false is a final reply, after
     * which the JS callback can no longer be called, so onScanFinished and the disabled-Bluetooth
     * reply end the startDiscovery stream.
     */
    public static void detailData(JSCallback callback, boolean keepAlive, JSONObject object) {
        // Every reply is logged at error level before it is sent to JS.
        Log.e("#####", object.toJSONString() + " ");
        if (keepAlive) {
            callback.invokeAndKeepAlive(object);
        } else {
            callback.invoke(object);
        }
    }

}
