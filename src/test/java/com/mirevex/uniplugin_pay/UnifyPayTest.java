/*
 * Tests ordering end to end against PayServer on a local port. The module finds the server through
 * the unifypay.url system property. Each order goes through a module made by HostExample.start,
 * and the test runs the looper until either a callback or a toast arrives. The server is stopped
 * after each test. The static helpers buildSignString and httpPost are also checked directly.
 */
package com.mirevex.uniplugin_pay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import payserver.PayServer;

/** Ordering through the payment server stand-in, and the signing and posting it rests on. */
@RunWith(RobolectricTestRunner.class)
public class UnifyPayTest {
    private final List<Object> answers = new ArrayList<>();
    private HttpServer server;

    private String serverUrl() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back from the bound
        // address.
        server = PayServer.start(0);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void order(String options) throws Exception {
        UnifyPayModule module = (UnifyPayModule) HostExample.start(Robolectric.buildActivity(Activity.class).setup().get());
        module.wxPay(JSON.parseObject(options), answers::add);
        // A failed order toasts instead of calling back, so either event ends the wait.
        HostExample.runUntil(() -> !answers.isEmpty() || ShadowToast.getTextOfLatestToast() != null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void anOrderIsSignedPostedAndPaidThroughTheSdk() throws Exception {
        System.setProperty("unifypay.url", serverUrl());
        order("{\"merOrderId\":\"O1\",\"mid\":\"M1\",\"tid\":\"T1\",\"msgSrc\":\"S\",\"totalAmount\":\"100\",\"mMd5SecretKey\":\"K\"}");
        JSONObject got = PayServer.lastOrder;
        // instMid, msgType and tradeType are not in the options, so the module must fill them in.
        // requestTimestamp is read back from what the server got, because the module sets it at
        // run time.
        String signed = "instMid=APPDEFAULT&merOrderId=O1&mid=M1&msgSrc=S&msgType=wx.appPreOrder&requestTimestamp="
                + got.getString("requestTimestamp") + "&tid=T1&totalAmount=100&tradeType=APPK";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // The sign is expected to be the MD5 of that string as 32 uppercase hex digits. %032X
        // keeps the leading zeros that BigInteger would drop.
        assertEquals(String.format("%032X", new BigInteger(1, md5)), got.getString("sign"));
        // The server's prepay answer goes on to the stub SDK, which answers NOT_PAID to a good
        // request.
        assertEquals("NOT_PAID", ((JSONObject) answers.get(0)).getString("code"));
    }

    @Test
    public void aFailedOrderIsToastedWithTheServersMessageOrANetworkError() throws Exception {
        System.setProperty("unifypay.url", serverUrl());
        // Without merOrderId the server answers MISSING_FIELD, and its errMsg is expected to
        // appear in the toast after the module's prefix.
        order("{\"mid\":\"M1\",\"tid\":\"T1\",\"totalAmount\":\"100\",\"mMd5SecretKey\":\"K\"}");
        assertEquals("获取预支付订单失败：missing merOrderId", ShadowToast.getTextOfLatestToast());

        // Once the server is stopped the post cannot connect. The module is then expected to toast
        // its network error text.
        server.stop(0);
        ShadowToast.reset();
        order("{\"merOrderId\":\"O1\",\"mid\":\"M1\",\"tid\":\"T1\",\"totalAmount\":\"100\",\"mMd5SecretKey\":\"K\"}");
        assertEquals("获取预支付订单失败：network connect error", ShadowToast.getTextOfLatestToast());
        // Neither failed order ever reaches the callback.
        assertEquals(0, answers.size());
    }

    @Test
    public void buildSignStringSortsAndLeavesOutSignAndEmptyValues() {
        // sign, sign_type, the empty c and the null d should all drop out. The rest comes out
        // sorted by key.
        Map<String, String> map = new HashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        map.put("sign", "s");
        map.put("sign_type", "MD5");
        map.put("c", "");
        map.put("d", null);
        assertEquals("a=1&b=2", UnifyPay.buildSignString(map));
    }

    @Test
    public void httpPostGivesTheBodyOnlyOnStatus200() throws Exception {
        String url = serverUrl();
        String answer = "{\"errCode\":\"BAD_MSG_TYPE\",\"errMsg\":\"unsupported msgType null\"}";
        // This body has no msgType, so the server answers BAD_MSG_TYPE with status 200, and
        // httpPost returns those bytes as sent.
        assertArrayEquals(answer.getBytes(StandardCharsets.UTF_8), UnifyPay.httpPost(url, "{\"merOrderId\":\"O1\",\"mid\":\"M1\",\"tid\":\"T1\",\"totalAmount\":\"1\",\"sign\":\"s\"}"));
        // A body that is not JSON gets HTTP 400, for which httpPost gives null.
        assertNull(UnifyPay.httpPost(url, "no json"));
        // An empty URL is expected to give null rather than throw.
        assertNull(UnifyPay.httpPost("", "{}"));
    }
}
