package com.taobao.weex.bridge;

/**
 * Stand-in for the host's callback into JS: the host hands one to each module call.
 */
public interface JSCallback {
    void invoke(Object data);
}
