package com.chinaums.pppay.unify;

/**
 * Stand-in for the payment SDK's request: the channel ("01" is WeChat) and the payment data.
 */
public class UnifyPayRequest {
    public String payChannel;
    public String payData;
}
