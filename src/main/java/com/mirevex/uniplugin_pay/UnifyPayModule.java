/*
 * Exposes show and wxPay to the Weex JS side. Both act only when the instance context is an
 * Activity; otherwise the callback is never invoked. wxPay builds a single UnifyPay lazily and
 * routes its results to the callback of the latest call.
 */
package com.mirevex.uniplugin_pay;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

public class UnifyPayModule extends WXSDKEngine.DestroyableModule {
    JSCallback mJsCallback;
    public String CONTENT="content";
    UnifyPay unifyPay=null;
    @JSMethod(uiThread = true)
    public void show(JSONObject options,JSCallback callback) {
        if(mWXSDKInstance.getContext()instanceof Activity){
            String content=options.getString(CONTENT);
            // Builds a fresh UnifyPay just to show the toast and reports success right away,
            // without waiting for the toast.
            new UnifyPay(mWXSDKInstance.getContext()).show(content);
            JSONObject result=new JSONObject();
            result.put("status","success");
            callback.invoke(result);
        }
    }
    //微信支付
    @JSMethod(uiThread = true)
    public void wxPay(JSONObject options,JSCallback jsCallback){
        if(mWXSDKInstance.getContext()instanceof Activity){
            // UnifyPay and its listener are built once per module; each result goes to the latest
            // call's callback.
            mJsCallback=jsCallback;
            if(unifyPay==null){
                unifyPay=new UnifyPay(mWXSDKInstance.getContext());
                unifyPay.setPayListener(new UnifyPay.PayListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        mJsCallback.invoke(result);
                    }
                });
            }
            unifyPay.wxPay(options);
        }
    }
    /**
     * destroy your module when WXSDKInstance destroy
     */
    @Override
    public void destroy() {
    }

}
