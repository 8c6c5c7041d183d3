/* Stand-in for the Weex host SDK, which no registry serves. */
package com.taobao.weex.bridge;

/** The page's callback, as the host hands it to a module method. */
public interface JSCallback {
    /** A final reply. */
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
