package com.chinaums.pppay.unify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in for the payment SDK, a billing service that can't be had here. It checks the request
 * and answers later, on the main looper, to the listener set by then. It never pays: a good
 * request is answered NOT_PAID.
 */
public class UnifyPayPlugin {
    public static final String CODE_BAD_REQUEST = "BAD_REQUEST";
    public static final String CODE_NOT_PAID = "NOT_PAID";
    private static UnifyPayPlugin instance;
    private UnifyPayListener listener;

    public static synchronized UnifyPayPlugin getInstance(Context context) {
        if (instance == null) {
            instance = new UnifyPayPlugin();
        }
        return instance;
    }

    public void setListener(UnifyPayListener listener) {
        this.listener = listener;
    }

    public void sendPayRequest(UnifyPayRequest request) {
        final String code;
        final String info;
        if (!"01".equals(request.payChannel)) {
            code = CODE_BAD_REQUEST;
            info = "unknown payChannel " + request.payChannel;
        } else if (!isJsonObject(request.payData)) {
            code = CODE_BAD_REQUEST;
            info = "payData is no JSON object";
        } else {
            code = CODE_NOT_PAID;
            info = "not paid (stand-in SDK)";
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onResult(code, info);
            }
        });
    }

    private static boolean isJsonObject(String data) {
        try {
            return JSON.parse(data) instanceof JSONObject;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
