package com.taobao.weex;

/**
 * Stand-in for the hybrid-app host's engine, which can't be had here: only the module base class
 * that the plug-in extends.
 */
public class WXSDKEngine {
    public abstract static class DestroyableModule {
        /** Set by the host to the instance the module runs in. */
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();
    }
}
