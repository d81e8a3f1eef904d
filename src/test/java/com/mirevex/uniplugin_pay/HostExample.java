package com.mirevex.uniplugin_pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.weex.AppHookProxy;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, and no more, for one call: reads the registration in package.json, runs the
 * app hook, creates the registered module over an Activity and calls the @JSMethod named by
 * -Dmethod with the JSON options in -Doptions. It prints what the callback gets and the latest
 * toast. No test: it asserts nothing, and the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Reads package.json, runs the hook's onCreate and creates the module over the context. */
    static WXSDKEngine.DestroyableModule start(Context context) throws Exception {
        JSONObject android = JSON.parseObject(new String(Files.readAllBytes(Paths.get("package.json")),
                StandardCharsets.UTF_8)).getJSONObject("_dp_nativeplugin").getJSONObject("android");
        AppHookProxy hook = (AppHookProxy) Class.forName(android.getString("hooksClass")).newInstance();
        hook.onCreate(RuntimeEnvironment.getApplication());
        String moduleClass = android.getJSONArray("plugins").getJSONObject(0).getString("class");
        WXSDKEngine.DestroyableModule module = (WXSDKEngine.DestroyableModule) Class.forName(moduleClass).newInstance();
        module.mWXSDKInstance = new WXSDKInstance(context);
        return module;
    }

    /** Runs the main looper, while background work goes on, until done or about ten seconds. */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws Exception {
        WXSDKEngine.DestroyableModule module = start(Robolectric.buildActivity(Activity.class).setup().get());
        Object[] answer = new Object[1];
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(System.getProperty("method")) && method.isAnnotationPresent(JSMethod.class)) {
                method.invoke(module, JSON.parseObject(System.getProperty("options", "{}")),
                        (JSCallback) data -> System.out.println("callback: " + (answer[0] = data)));
            }
        }
        runUntil(() -> answer[0] != null || ShadowToast.getTextOfLatestToast() != null);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
