/*
 * Runs a payment from a JS options object through UnifyPayPlugin and reports the outcome to a
 * PayListener. If the options already hold appPayRequest, wxPay hands it straight to payWX.
 * Otherwise GetPrepayIdTask builds a pre-order body with getWeiXinParams, which signs it with
 * buildSignString and signWithMd5, and posts it with httpPost on a background thread. It then
 * parses the JSON reply and passes its appPayRequest to payWX. Results are passed to payListener
 * without a null check, so setPayListener has to be called before wxPay.
 */
package com.mirevex.uniplugin_pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.chinaums.pppay.unify.UnifyPayListener;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.mirevex.uniplugin_pay.model.WXRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class UnifyPay {
    private static final String TAG = "UnifyPay";
    Context mContext;
    /**
     * Receives every result that wxPay's error path and payWX's plugin listener produce; failures
     * inside GetPrepayIdTask are only shown as toasts and never reach it.
     */
    PayListener payListener=null;
    JSONArray divisionInfosArray = new JSONArray();
    public interface PayListener{
        void onResult(JSONObject result);
    }
    public UnifyPay(@NonNull Context context) {
        this.mContext = context;
    }
    public void setPayListener(PayListener listener) {
        this.payListener=listener;
    }
    public void show(String content){
        Toast.makeText(mContext,content,Toast.LENGTH_SHORT).show();
    }
        //微信支付
    public void wxPay(JSONObject options){
        JSONObject result=new JSONObject();
        try{
            //调用银联方法 跳转客户端
            //直接使用appPayRequest数据
            String appPayRequest = options.getString("appPayRequest");
            // fastjson's getString yields null for a missing key, so only an absent appPayRequest
            // triggers a pre-order first; an empty string is still sent to payWX as is.
            if (appPayRequest == null) new GetPrepayIdTask(options).execute();//先下单
            else payWX(appPayRequest);
        }catch (Exception e){
            // Any exception thrown while reading the options or starting the task is reported with
            // status "error" and the exception message instead of being thrown to the JS caller.
            result.put("status","error");
            result.put("msg",e.getMessage());
            payListener.onResult(result);
        }
    }


    /**
     * Sends entity as a UTF-8 body and returns the raw response bytes only for HTTP 200. An empty
     * or null url, any other status or any exception gives null, which callers treat as a network
     * failure.
     */
    public static byte[] httpPost(String url, String entity) {
        if (url == null || url.length() == 0) {
            Log.e("SDK_Sample.Util", "httpPost, url is null");
            return null;
        }
        HttpClient httpClient = createHttpClient();
        HttpPost request = new HttpPost(url);
        try {
            request.setEntity(new StringEntity(entity, "utf-8"));
            request.setHeader("Content-Type", "text/xml;charset=UTF-8");
            HttpResponse response = httpClient.execute(request);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return EntityUtils.toByteArray(response.getEntity());
            } else {
                Log.e("SDK_Sample.Util", "httpGet fail, status code = " + response.getStatusLine().getStatusCode());
                return null;
            }
        } catch (Exception e) {
            Log.e("SDK_Sample.Util", "httpPost exception, e = " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds an HTTP/1.1 client with UTF-8 content charset and a thread-safe connection manager,
     * with http on port 80 and https on 443. If that setup throws, it falls back to a default
     * client.
     */
    private static HttpClient createHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    /**
     * The plugin listener is set on the same singleton returned by getInstance, so each call
     * replaces the previous listener. The result map uses the keys code and msg rather than the
     * status key used by wxPay's error path.
     */
    private void payWX(String payParams){
        UnifyPayRequest msg = new UnifyPayRequest();
        // "01" 为微信支付渠道
        msg.payChannel = "01";
        msg.payData = payParams;
        UnifyPayPlugin.getInstance(mContext).sendPayRequest(msg);
        UnifyPayPlugin.getInstance(mContext).setListener(new UnifyPayListener() {
            @Override
            public void onResult(String resultCode,String resultInfo) {
                JSONObject result=new JSONObject();
                result.put("code",resultCode);
                result.put("msg",resultInfo);
                payListener.onResult(result);
            }
        });
    }
    /**
     * 构建微信支付请求数据
     */
    private String getWeiXinParams(JSONObject options){
        // The request timestamp uses the device's default time zone and the pattern yyyy-MM-dd
        // HH:mm:ss.
        SimpleDateFormat fd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, String> weiXinParams = new HashMap<String, String>(); // 微信
        // instMid, msgType and tradeType are fixed. Every other field is copied from options, and
        // a missing key becomes null, which buildSignString then leaves out of the signed text.
        weiXinParams.put("instMid","APPDEFAULT");
        weiXinParams.put("merOrderId", options.getString("merOrderId"));
        weiXinParams.put("tid", options.getString("tid"));
        weiXinParams.put("mid", options.getString("mid"));
        weiXinParams.put("subAppId", options.getString("subAppId"));
        weiXinParams.put("msgSrc", options.getString("msgSrc"));
        weiXinParams.put("msgType","wx.appPreOrder");
        weiXinParams.put("requestTimestamp", fd.format(new Date()));
        weiXinParams.put("totalAmount", options.getString("totalAmount"));
        weiXinParams.put("tradeType", "APP");
        weiXinParams.put("msgId", options.getString("msgId"));
        weiXinParams.put("secureTransaction", options.getString("secureTransaction"));
        weiXinParams.put("srcReserve", options.getString("srcReserve"));
        weiXinParams.put("divisionFlag", options.getString("divisionFlag"));
        weiXinParams.put("platformAmount", options.getString("platformAmount"));
        weiXinParams.put("subOrders", options.getString("subOrders"));


        // The signature covers every entry except sign, which is added only after hashing.
        // The secret key only feeds the hash and is never put into the request map.
        String sign = signWithMd5(buildSignString(weiXinParams), options.getString("mMd5SecretKey"), "UTF-8");
        weiXinParams.put("sign", sign);
        // The request object repeats the signed map's values plus the sign. Its toString output is
        // the exact body that doInBackground posts.
        WXRequest  req=new WXRequest();
        req.tid=weiXinParams.get("tid");
        req.msgSrc=weiXinParams.get("msgSrc");
        req.requestTimestamp=weiXinParams.get("requestTimestamp");
        req.merOrderId=weiXinParams.get("merOrderId");
        req.mid=weiXinParams.get("mid");
        req.msgType=weiXinParams.get("msgType");
        req.totalAmount=weiXinParams.get("totalAmount");
        req.instMid=weiXinParams.get("instMid");
        req.tradeType=weiXinParams.get("tradeType");
        req.subAppId=weiXinParams.get("subAppId");
        req.sign=sign;
        req.msgId=weiXinParams.get("msgId");
        req.secureTransaction=weiXinParams.get("secureTransaction");
        req.srcReserve=weiXinParams.get("srcReserve");
        req.divisionFlag=weiXinParams.get("divisionFlag");
        req.platformAmount=weiXinParams.get("platformAmount");
        req.subOrders=weiXinParams.get("subOrders");
        return req.toString();
    }


    /**
     * 生成商户订单号
     */
    private String getCommonOrder(String prefix){
        Random random = new Random();
        StringBuilder sb = new StringBuilder(prefix);
        SimpleDateFormat fd = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        sb.append(fd.format(new Date()));
        for(int i= 0;i < 7;i++){
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }


    /**
     * 计算签名时用于获取待签名字符串的字节数组
     */
    private static byte[] getContentBytes(String src, String charset) {
        if (charset == null || "".equals(charset)) {
            return src.getBytes();
        }
        try {
            return src.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:" + charset);
        }
    }

    /**
     * 构建待签名字符串
     * @param map  参与签名的参数
     * @return 待签名字符串
     */
    public static String buildSignString(Map<String, String> map) {
        List<String> keys = new ArrayList<String>(map.size());
        // 所有参与传输的参数按照accsii排序（升序）
        for (String key : map.keySet()) {
            if ("sign".equals(key) || "sign_type".equals(key)){
                continue;
            }
            if(map.get(key) == null || map.get(key).equals("")){
                continue;
            }
            keys.add(key);
        }
        Collections.sort(keys);
        StringBuilder sbString = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value = map.get(key);
            if (i == keys.size() - 1) {//拼接时，不包括最后一个&字符
                sbString.append(key + "=" + value);
            } else {
                sbString.append(key + "=" + value + "&");
            }
        }
        return sbString.toString();
    }

    /**
     * 签名字符串
     * @param signStr  需要签名的字符串
     * @param secretKey 签名密钥
     * @param charset 编码格式
     * @return 签名结果
     */
    public static String signWithMd5(String signStr, String secretKey, String charset) {
        String sign = signStr + secretKey;
        Log.d("lihua","signStr:"+signStr);
        return DigestUtils.md5Hex(getContentBytes(sign, charset)).toUpperCase();
    }
    /**
     * AsyncTask calls onPreExecute and onPostExecute on the UI thread and doInBackground on a
     * worker thread. The dialog shown before the request is dismissed only in onPostExecute, once
     * the reply has arrived.
     */
    private class GetPrepayIdTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;
        JSONObject options;
        public GetPrepayIdTask(JSONObject options) {
            this.options=options;
        }
        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(mContext, mContext.getString(R.string.app_tip), mContext.getString(R.string.getting_prepayid));

        }
        @Override
        protected void onPostExecute(String result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A null result covers an empty url, a non-200 status, an exception or an empty body,
            // and all of these are shown as one network error toast.
            if (result == null) {
                Toast.makeText(mContext, mContext.getString(R.string.get_prepayid_fail, "network connect error"), Toast.LENGTH_LONG).show();
            } else {
                Log.i(TAG, "onPostExecute-->" + result);
                try {
                    org.json.JSONObject jsonObject = new org.json.JSONObject(result);
                    //判断是否有错误
                    if (jsonObject.getString("errCode").equalsIgnoreCase("SUCCESS")) {
                        //响应成功,解析响应上的正文字符串
                        Log.e(TAG, "appPayRequest=" + jsonObject.getString("appPayRequest"));
                        // isNull is true both for a missing key and for a JSON null value. In
                        // either case the payment stops with a toast.
                        if (jsonObject.isNull("appPayRequest")) {
                            Toast.makeText(mContext, "服务器返回数据格式有问题，缺少“appPayRequest”字段", Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            payWX(jsonObject.getString("appPayRequest"));
                        }
                    } else {
                        String message = String.format(mContext.getString(R.string.get_prepayid_fail), jsonObject.getString("errMsg"));
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(Void... params) {
            // The endpoint can be overridden with the system property unifypay.url; without it,
            // the built-in address is used.
            String url = System.getProperty("unifypay.url", "https://qr.chinaums.com/netpay-route-server/api/");
            String entity = null;
            divisionInfosArray = new JSONArray();//每次下单将分账数组置为空
            try {
                    entity = getWeiXinParams(options);//微信支付统一下单参数
            }catch (Exception e)
            {
                Toast.makeText(mContext,"传入参数错误", Toast.LENGTH_LONG).show();
            }
            Log.d(TAG, "doInBackground, url = " + url);
            Log.d(TAG, "doInBackground, entity = " + entity);

            byte[] buf = httpPost(url, entity);
            if (buf == null || buf.length == 0) {
                return null;
            }

            String content = new String(buf);
            Log.d(TAG, "doInBackground, content = " + content);
            return content;
        }
    }
}
