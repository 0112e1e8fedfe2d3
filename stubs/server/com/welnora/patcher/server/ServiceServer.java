// Stand-in for the app's licence and payment server (https://www.service.example/), which can't be
// had here: the six calls the app makes, on the JDK's HTTP server, with the device records kept in
// memory by deviceId. Records come only from save_app_patcher_users and payment_done_from_app.
// Alone: java -cp <test class path> com.welnora.patcher.server.ServiceServer PORT [monthly amount]
package com.welnora.patcher.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ServiceServer {

    public final Map<String, JSONObject> records = new ConcurrentHashMap<>();
    private final AtomicInteger orders = new AtomicInteger();
    private final int monthlyAmount;
    private final HttpServer http;

    public ServiceServer(int port, int monthlyAmount) throws IOException {
        this.monthlyAmount = monthlyAmount;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        ServiceServer server = new ServiceServer(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 199);
        System.out.println("Serving on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String page = exchange.getRequestURI().getPath().substring(1);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            JSONObject answer;
            switch (page) {
                case "get_user_details.php":
                    answer = records.containsKey(query.getOrDefault("deviceId", ""))
                            ? new JSONObject().put("success", true)
                                    .put("data", new JSONObject().put("amount", monthlyAmount))
                            : new JSONObject().put("success", false);
                    break;
                case "create_order.php":
                    answer = createOrder(form(body).get("amount"));
                    break;
                case "payment_done_from_app.php":
                    answer = paymentDone(form(body));
                    break;
                case "save_app_patcher_users.php":
                    answer = saveUser(new JSONObject(body));
                    break;
                case "get_license.php":
                    JSONObject record = records.get(query.getOrDefault("deviceId", ""));
                    answer = record == null ? status("error")
                            : status("success").put("data", new JSONObject(record.toString()));
                    break;
                case "update_android_id.php":
                    answer = updateAndroidId(new JSONObject(body));
                    break;
                default:
                    send(exchange, 404, "{}");
                    return;
            }
            send(exchange, 200, answer.toString());
        } catch (Exception e) {
            send(exchange, 400, "{\"message\":\"Bad request\"}");
        }
    }

    private JSONObject createOrder(String rupees) throws Exception {
        int amount = rupees == null ? 0 : Integer.parseInt(rupees);
        if (amount < 1) {
            return new JSONObject().put("error", "Invalid amount");
        }
        return new JSONObject().put("order_id", "order_" + orders.incrementAndGet()).put("amount", amount * 100);
    }

    private JSONObject paymentDone(Map<String, String> params) throws Exception {
        String deviceId = params.get("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            return new JSONObject().put("success", false).put("message", "deviceId is required");
        }
        JSONObject record = records.get(deviceId);
        if (record == null) {
            records.put(deviceId, record = newRecord(""));
        }
        record.put("paymentTime", params.getOrDefault("paymentTime", ""))
                .put("expiryTime", params.getOrDefault("expiryTime", ""));
        return new JSONObject().put("success", true).put("message", "Payment saved");
    }

    private JSONObject saveUser(JSONObject user) throws Exception {
        String deviceId = user.optString("deviceId");
        if (deviceId.isEmpty()) {
            return status("error").put("message", "deviceId is required");
        }
        records.put(deviceId, newRecord(user.optString("installTime"))
                .put("paymentTime", user.optString("paymentTime"))
                .put("expiryTime", user.optString("expiryTime")));
        return status("success");
    }

    private JSONObject updateAndroidId(JSONObject update) throws Exception {
        JSONObject record = records.get(update.optString("deviceId"));
        if (record == null) {
            return status("error").put("message", "Unknown device");
        }
        record.put("androidId", update.optString("androidId"));
        return status("success");
    }

    private static JSONObject newRecord(String installTime) throws Exception {
        return new JSONObject().put("installTime", installTime).put("paymentTime", "")
                .put("expiryTime", "").put("androidId", "");
    }

    private static JSONObject status(String status) throws Exception {
        return new JSONObject().put("status", status);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
