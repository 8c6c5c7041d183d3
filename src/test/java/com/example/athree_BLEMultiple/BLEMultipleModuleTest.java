/*
 * Exercises the module's page-callable methods end to end on Robolectric's Bluetooth shadows. Each
 * test builds Peripheral objects, which register themselves for scans as they are built, then
 * calls methods through HostRun.call and reads back the replies that each call's Page collected.
 * HostRun.call only runs main-thread work that is already due, so tests use waitFor to move the
 * clock through scan timeouts and write intervals. The module and BleManager's single instance
 * keep state across calls, so tests call init, then openBluetoothAdapter, then connect before they
 * notify or write. The setup and teardown methods clear whatever would leak into the next test.
 */
package com.example.athree_BLEMultiple;

import static com.example.athree_BLEMultiple.HostRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.clj.fastble.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import device.Peripheral;

@RunWith(RobolectricTestRunner.class)
public class BLEMultipleModuleTest {
    /**
     * Tail of the Bluetooth Base UUID; prefixed with 0000ffe0, ffe1 and ffe2, it spells out the
     * full 128-bit service, write and notify UUIDs.
     */
    private static final String UUID = "-0000-1000-8000-00805f9b34fb";
    /**
     * An argument fragment with no braces, spliced after other fields and wrapped by call();
     * fastjson reads its single quotes and unquoted keys.
     */
    private static final String LINK = "serviceUUID:'0000ffe0" + UUID + "',writeUUID:'0000ffe1" + UUID
            + "',notifyUUID:'0000ffe2" + UUID + "'";

    private final BLEMultipleModule module = HostRun.module();

    @Before
    public void freshManager() {
        // The connected device is held in a static field, so without this reset it would outlive
        // this test's module instance.
        BLEMultipleModule.mBleDevice = null;
    }

    @After
    public void closeLinks() {
        // BleManager is one instance for the whole run, so a scan or link left open would feed
        // callbacks into the next test; idling lets the disconnect callbacks run now.
        BleManager.getInstance().cancelScan();
        BleManager.getInstance().disconnectAllDevice();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Peripheral device(String name, boolean refuses) {
        // The last address digit is the name's length, e.g. Printer gives 00:11:22:33:44:07 and
        // the empty name gives 00:11:22:33:44:00, so the names within one test differ in length;
        // an empty name means the device advertises none.
        return new Peripheral("00:11:22:33:44:0" + name.length(), name.isEmpty() ? null : name, -50,
                "0000ffe0" + UUID, "0000ffe1" + UUID, "0000ffe2" + UUID, refuses);
    }

    private HostRun.Page call(String method, String args) throws Exception {
        // An empty string gives {}.
        return HostRun.call(module, method, JSON.parseObject("{" + args + "}"));
    }

    private static String types(HostRun.Page page) {
        return page.replies.stream().map(r -> r.getString("type")).collect(Collectors.joining(" "));
    }

    private HostRun.Page connected() throws Exception {
        call("init", "");
        call("openBluetoothAdapter", "");
        // The page of this call keeps receiving after onConnectSuccess, which is how a later
        // disconnect shows up on it.
        return call("connect", "name:'Printer'," + LINK);
    }

    @Test
    public void initRepliesAndRequestsLocation() throws Exception {
        // init answers once, with type 0, and asks for fine location with request code 321.
        assertEquals("[{\"msg\":\"初始化成功\",\"type\":\"0\"}]", JSON.toJSONString(call("init", "").replies));
        ShadowActivity.PermissionsRequest request =
                shadowOf((Activity) module.mWXSDKInstance.getContext()).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void startDiscoveryAfterOpenReportsNamedDevicesUntilTimeout() throws Exception {
        device("Printer", false);
        // This device has no name, so the scan does not report it; only Printer's onScanning
        // appears below.
        device("", false);
        call("init", "");
        // Peripheral leaves the adapter off, so before openBluetoothAdapter the scan is refused.
        assertEquals("[{\"type\":\"BLENOEnable\"}]", JSON.toJSONString(call("startDiscovery", "").replies));
        call("openBluetoothAdapter", "");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        HostRun.Page page = call("startDiscovery", "");
        // replies[0] is onScanStarted; the device JSON carries only rssi and name.
        assertEquals("{\"rssi\":-50,\"name\":\"Printer\"}", page.replies.get(1).getString("device"));
        // The call itself moved no time, so the scan's timeout is still pending at 9999 ms and
        // fires at exactly 10000 ms.
        waitFor(9999);
        assertEquals("onScanStarted onScanning", types(page));
        waitFor(1);
        assertEquals("onScanStarted onScanning onScanFinished", types(page));
    }

    @Test
    public void stopDiscoveryFinishesTheScanAtOnce() throws Exception {
        call("init", "");
        call("openBluetoothAdapter", "");
        HostRun.Page page = call("startDiscovery", "");

        // No device is registered in this test, so the scan ends with no onScanning, right after
        // the stop.
        call("stopDiscovery", "");
        assertEquals("onScanStarted onScanFinished", types(page));
    }

    @Test
    public void connectReportsSuccessOrFailureAndDisconnectEndsTheLink() throws Exception {
        device("Printer", false);
        device("Locked", true);

        HostRun.Page link = connected();
        // Replies 0 to 3 are these four; the msg of reply 3 is the device name.
        assertEquals("onScanStarted onScanFinished onStartConnect onConnectSuccess", types(link));
        assertEquals("Printer", link.replies.get(3).getString("msg"));

        // Locked reports a failed disconnect, so the attempt ends in onConnectFail with a message.
        HostRun.Page refused = call("connect", "name:'Locked'," + LINK);
        assertEquals("onScanStarted onScanFinished onStartConnect onConnectFail", types(refused));
        assertFalse(refused.replies.get(3).getString("msg").isEmpty());

        // No device matches, so the scan runs its full 10 s and ends without onStartConnect.
        HostRun.Page nobody = call("connect", "name:'Nobody'," + LINK);
        waitFor(9999);
        assertEquals("onScanStarted", types(nobody));
        waitFor(1);
        assertEquals("onScanStarted onScanFinished", types(nobody));

        // The refusing device still answers scans after the failed connect.
        assertTrue(call("startDiscovery", "").replies.toString().contains("Locked"));
        call("disconnect", "");
        // The first link's page is still open, so disconnect adds onDisConnected after its
        // success.
        assertTrue(types(link).endsWith("onConnectSuccess onDisConnected"));
    }

    @Test
    public void sendTextWritesPacketsThatNotifyEchoesUntilStopped() throws Exception {
        // Before any connection, a write answers onDisConnected.
        assertEquals("onDisConnected", types(call("sendText", "text:'early'," + LINK)));
        Peripheral printer = device("Printer", false);
        connected();
        // ffe9 is not in the service, so notify fails at once with a message.
        HostRun.Page missing = call("startNotify", "notifyUUID:'0000ffe9" + UUID + "'");
        assertEquals("onNotifyFailure", types(missing));
        assertFalse(missing.replies.get(0).getString("msg").isEmpty());

        HostRun.Page notify = call("startNotify", LINK);
        // 30 characters go in packets of 20, 0123456789abcdefghij then 0123456789; with notify on,
        // each packet is echoed as one onNotifyValue.
        call("sendText", "text:'0123456789abcdefghij0123456789'," + LINK);
        call("stopNotify", LINK);
        // This is written after stopNotify, so the device records it but echoes nothing.
        call("sendText", "text:'!'," + LINK);
        assertEquals("0123456789abcdefghij0123456789!", printer.received.toString());
        assertEquals("onNotifySuccess onNotifyValue onNotifyValue", types(notify));
        // Reply 2 is the echo of the second packet.
        assertEquals("0123456789", notify.replies.get(2).getString("msg"));
    }

    @Test
    public void sendWritesTheFileAfterTheMtu() throws Exception {
        File file = File.createTempFile("send", ".txt");
        // This is 1 + 400×3 = 1201 UTF-8 bytes; the leading a shifts packet boundaries so that,
        // e.g., the boundary at byte 200 falls inside a three-byte character, and the bytes must
        // still rejoin exactly.
        String text = "a" + "标签".repeat(200);
        // The file holds a JSON string literal; the device must receive its content without the
        // quotes.
        Files.write(file.toPath(), ("\"" + text + "\"").getBytes(StandardCharsets.UTF_8));
        String send = "file:'" + file.getPath() + "',size:100,interval:50,";
        assertEquals("onDisConnected", types(call("send", send + LINK)));
        Peripheral printer = device("Printer", false);
        connected();

        HostRun.Page page = call("send", send + LINK);
        // size 100 asks for an MTU of 103, which is 3 more than the packet size.
        assertTrue(ShadowLog.getLogsForTag("####PGShot").stream().anyMatch(l -> l.msg.equals("onMtuChanged: 103")));
        // The first packet's success arrives during the call; the next packet is due only 50 ms
        // later.
        waitFor(49);
        assertEquals("onWriteSuccess", types(page));
        waitFor(1000);
        // 1201 bytes in 100-byte packets give 13 writes, the last holding one byte; the 12 gaps of
        // 50 ms end by 600 ms.
        assertEquals("onWriteSuccess ".repeat(13).trim(), types(page));
        assertEquals(text, printer.received.toString(StandardCharsets.UTF_8));

        HostRun.Page wrong = call("send", send + "writeUUID:'0000ffe9" + UUID + "'");
        assertEquals("onWriteFailure", types(wrong));
        assertFalse(wrong.replies.get(0).getString("msg").isEmpty());
        // size 600 asks for an MTU of 603; Peripheral refuses any MTU above 517, so the send
        // fails.
        assertEquals("onWriteFailure", types(call("send", send.replace("100", "600") + LINK)));
    }

    @Test
    public void isNumericTakesUpToTenDigits() {
        // Ten digits pass and eleven fail, as do letters, the empty string and null.
        assertTrue(BLEMultipleModule.isNumeric("0123456789"));
        assertFalse(BLEMultipleModule.isNumeric("01234567890"));
        assertFalse(BLEMultipleModule.isNumeric("12a"));
        assertFalse(BLEMultipleModule.isNumeric(""));
        assertFalse(BLEMultipleModule.isNumeric(null));
    }
}
