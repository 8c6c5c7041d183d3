/* Stand-in for the Weex host SDK, which no registry serves. */
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Base of a native module; the host sets mWXSDKInstance and forwards the Activity's lifecycle. */
public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }
}
