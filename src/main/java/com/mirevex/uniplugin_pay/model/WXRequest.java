/*
 * A plain holder for one order's fields, all kept as strings. The caller fills them in before the
 * object is turned into the request body.
 */
package com.mirevex.uniplugin_pay.model;

import com.alibaba.fastjson.JSON;

/**
 * The order request for wx.appPreOrder. toString gives the body that is posted, as JSON.
 */
public class WXRequest {
    public String tid;
    public String msgSrc;
    public String requestTimestamp;
    public String merOrderId;
    public String mid;
    public String msgType;
    public String totalAmount;
    public String instMid;
    public String tradeType;
    public String subAppId;
    public String sign;
    public String msgId;
    public String secureTransaction;
    public String srcReserve;
    public String divisionFlag;
    public String platformAmount;
    public String subOrders;

    @Override
    public String toString() {
        // By default fastjson writes public fields and leaves out null ones, so a field the caller
        // never set is absent from the body rather than sent as null.
        return JSON.toJSONString(this);
    }
}
