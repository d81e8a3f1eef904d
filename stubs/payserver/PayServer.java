package payserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the payment server's order route, a billing server that can't be had here: a small
 * HTTP server on this machine. A POSTed wx.appPreOrder order with its fields is answered
 * {"errCode":"SUCCESS","appPayRequest":{...}} built from the order; a missing field gets another
 * errCode and an errMsg naming it; a body that is no JSON object gets HTTP 400. It pays nothing and
 * does not check the signature; it prints and keeps the last order it got.
 */
public class PayServer implements HttpHandler {
    private static final String[] REQUIRED = {"merOrderId", "mid", "tid", "totalAmount", "sign"};
    public static volatile JSONObject lastOrder;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new PayServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("payment server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject order;
        try {
            order = JSON.parseObject(body);
        } catch (RuntimeException e) {
            order = null;
        }
        if (order == null) {
            send(exchange, 400, "bad request");
            return;
        }
        lastOrder = order;
        System.out.println("order: " + body);
        String missing = null;
        for (String field : REQUIRED) {
            if (order.getString(field) == null) {
                missing = field;
            }
        }
        JSONObject answer = new JSONObject();
        if (!"wx.appPreOrder".equals(order.getString("msgType"))) {
            answer.put("errCode", "BAD_MSG_TYPE");
            answer.put("errMsg", "unsupported msgType " + order.getString("msgType"));
        } else if (missing != null) {
            answer.put("errCode", "MISSING_FIELD");
            answer.put("errMsg", "missing " + missing);
        } else {
            JSONObject payRequest = new JSONObject();
            payRequest.put("partnerid", order.getString("mid"));
            payRequest.put("prepayid", "wx" + order.getString("merOrderId"));
            payRequest.put("totalAmount", order.getString("totalAmount"));
            payRequest.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            answer.put("errCode", "SUCCESS");
            answer.put("appPayRequest", payRequest);
        }
        send(exchange, 200, answer.toJSONString());
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
