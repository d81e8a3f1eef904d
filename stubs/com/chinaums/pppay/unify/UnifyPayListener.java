package com.chinaums.pppay.unify;

/**
 * Stand-in for the payment SDK's result listener.
 */
public interface UnifyPayListener {
    void onResult(String resultCode, String resultInfo);
}
