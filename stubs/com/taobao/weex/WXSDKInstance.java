package com.taobao.weex;

import android.content.Context;

/**
 * Stand-in for the host's page instance: it holds the Context that modules run over.
 */
public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
