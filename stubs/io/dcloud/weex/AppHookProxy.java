package io.dcloud.weex;

import android.app.Application;

/**
 * Stand-in for the host's app hook type: the host calls onCreate once at start.
 */
public interface AppHookProxy {
    void onCreate(Application application);
}
