/* Stand-in for the Weex host SDK, which no registry serves. */
package com.taobao.weex;

import android.content.Context;

/** A page instance, made by the host on the page's Activity. */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
