/*
 * Plays the host's side for the module. It builds the module on a Robolectric Activity, calls
 * @JSMethod methods by reflection with a Page that records the replies, and drives the main
 * looper, either for tests through call and waitFor or from a JSON script in run. Peripherals must
 * exist before the first call, since each one registers its scan result when it is built.
 */
package com.example.athree_BLEMultiple;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import device.Peripheral;

/** The start: does the uni-app host's part under Robolectric for a script, as README says. */
@RunWith(RobolectricTestRunner.class)
public class HostRun {
    /** A page's callback as the host gives it: after a final reply it delivers nothing more. */
    public static class Page implements JSCallback {
        /**
         * Kept in arrival order, keep-alive and final replies alike.
         */
        public final List<JSONObject> replies = new ArrayList<>();
        private boolean done;

        @Override
        public void invoke(Object data) {
            deliver(data, true);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            deliver(data, false);
        }

        private void deliver(Object data, boolean last) {
            // After a final reply everything is dropped: keep-alive a, then final b, then
            // keep-alive c stores only a and b.
            if (done) return;
            done = last;
            // Replies must be JSONObject; anything else throws ClassCastException here.
            replies.add((JSONObject) data);
            System.out.println((last ? "  final " : "  reply ") + JSON.toJSONString(data));
        }
    }

    /** The module on a page instance, as the host makes it. */
    public static BLEMultipleModule module() {
        BLEMultipleModule module = new BLEMultipleModule();
        // setup() takes the Activity through create, start and resume; tests cast the context back
        // to Activity.
        module.mWXSDKInstance = new WXSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        return module;
    }

    /** Calls a JS method by name, then runs what the main thread has due. */
    public static Page call(BLEMultipleModule module, String method, JSONObject args) throws Exception {
        // Only public methods taking exactly (JSONObject, JSCallback) are found; any other name
        // throws NoSuchMethodException.
        Method target = BLEMultipleModule.class.getMethod(method, JSONObject.class, JSCallback.class);
        if (!target.isAnnotationPresent(JSMethod.class)) throw new NoSuchMethodException(method);
        Page page = new Page();
        target.invoke(module, args, page);
        // idle runs only the tasks due now and does not move the clock, so delayed work such as
        // timeouts and packet intervals waits for waitFor.
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    public static void waitFor(long ms) {
        // Moves the clock forward, running each task as it comes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void run() throws Exception {
        // The script file is named by the system property script and holds devices and calls.
        JSONObject script = JSON.parseObject(Files.readString(Paths.get(System.getProperty("script"))));
        List<JSONObject> specs = script.getJSONArray("devices").toJavaList(JSONObject.class);
        List<Peripheral> devices = new ArrayList<>();
        // These are built before any call so that their scan results exist; they are kept in spec
        // order so each one's received bytes can be printed.
        for (JSONObject d : specs) {
            devices.add(new Peripheral(d.getString("address"), d.getString("name"), d.getIntValue("rssi"),
                    d.getString("service"), d.getString("write"), d.getString("notify"), d.getBooleanValue("refuses")));
        }
        BLEMultipleModule module = module();
        for (JSONObject c : script.getJSONArray("calls").toJavaList(JSONObject.class)) {
            JSONObject args = c.containsKey("args") ? c.getJSONObject("args") : new JSONObject();
            System.out.println(c.getString("call") + " " + args);
            call(module, c.getString("call"), args);
            // A call without wait gets 0, which still runs the tasks already due.
            waitFor(c.getLongValue("wait"));
        }
        for (int i = 0; i < specs.size(); i++) {
            // received is printed with the default charset.
            System.out.println(specs.get(i).getString("address") + " received: " + devices.get(i).received);
        }
    }
}
