/*
 * Application hook for AppHookProxy; its onCreate does nothing.
 */
package com.mirevex.uniplugin_pay;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class UnifyPayProxy implements AppHookProxy {

  @Override
  public void onCreate(Application application) {
  }
}
