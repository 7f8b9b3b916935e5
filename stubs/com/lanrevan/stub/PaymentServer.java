package com.lanrevan.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the payment server, which is a billing service and is not rebuilt here. A small
 * in-process HTTP server on 127.0.0.1:9999 (the SDK reaches it with BlueManager.apiUrl =
 * "127.0.0.1" and Config.setAddressDebug(true)). It serves init from server-config.json beside
 * this file, looks up phone numbers, issues pin codes, LINE payment URLs (for a price of at least 1) and ad offer URLs, and
 * answers every charge, query and offline order as unpaid (status 400) until a test's own call
 * to setPaid(true). It records every request it receives.
 */
public class PaymentServer
{
    public static final int PORT = 9999;
    private static final String CONFIG_FILE = "stubs/com/lanrevan/stub/server-config.json";
    private static final int NEED_MSISDN = 301;
    private static HttpServer server;
    private static final List<String> paths = new ArrayList<String>();
    private static final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private static final SecureRandom random = new SecureRandom();
    private static volatile boolean paid;
    private static volatile String config;
    private static volatile String lastPinCode;

    /**
     * Starts the server once per process and forgets what earlier callers set.
     */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            server.createContext("/", PaymentServer::handle);
            server.start();
        }
        paid = false;
        config = null;
        lastPinCode = null;
        synchronized (requests) {
            paths.clear();
            requests.clear();
        }
    }

    public static void setPaid(final boolean paid) {
        PaymentServer.paid = paid;
    }

    /**
     * The file's init config; a test may change it and serve it with serveConfig.
     */
    public static String defaultConfig() throws Exception {
        return fileConfig().getJSONObject("init").toString();
    }

    public static void serveConfig(final String json) {
        config = json;
    }

    public static String lastPinCode() {
        return lastPinCode;
    }

    /**
     * The params of the last request to the path, or null when none came.
     */
    public static Map<String, String> last(final String path) {
        synchronized (requests) {
            for (int i = paths.size() - 1; i >= 0; i--) {
                if (paths.get(i).equals(path)) {
                    return requests.get(i);
                }
            }
        }
        return null;
    }

    private static JSONObject fileConfig() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(CONFIG_FILE)), StandardCharsets.UTF_8));
    }

    private static void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        synchronized (requests) {
            paths.add(path);
            requests.add(params);
        }
        String body;
        try {
            body = answer(path, params);
        }
        catch (Exception e) {
            body = "{\"error\":{\"code\":500,\"message\":\"" + e.getMessage() + "\"}}";
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(body.startsWith("{") ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(final String path, final Map<String, String> params) throws Exception {
        final String tid = params.containsKey("transactionid") ? params.get("transactionid") : params.get("transactionId");
        if (path.equals("/sdk/init")) {
            return config != null ? config : defaultConfig();
        }
        if (path.equals("/sdk/msisdn")) {
            final JSONObject subscribers = fileConfig().getJSONObject("subscribers");
            final String imsi = params.get("imsi");
            return subscribers.has(imsi) ? status(200, "ok").put("msisdn", subscribers.getString(imsi)).toString()
                    : status(400, "unknown subscriber").toString();
        }
        if (path.equals("/sdk/ad")) {
            return status(200, "ok").put("url", "http://127.0.0.1:" + PORT + "/offer/" + tid)
                    .put("info", "offer for " + tid).toString();
        }
        if (path.startsWith("/charge/pincode/")) {
            lastPinCode = String.format("%06d", random.nextInt(1000000));
            return status(200, "pin code sent to " + params.get("msisdn")).toString();
        }
        if (path.equals("/charge/line")) {
            if (Integer.parseInt(params.get("price")) < 1) {
                return status(400, "price too low").toString();
            }
            return status(200, "ok").put("info.paymentUrl.app", "line://pay/payment/" + tid)
                    .put("info.paymentUrl.web", "http://127.0.0.1:" + PORT + "/line/" + tid).toString();
        }
        if (path.startsWith("/charge/dcb/")) {
            final String msisdn = params.get("msisdn");
            if (msisdn == null || msisdn.isEmpty()) {
                return status(NEED_MSISDN, "phone number needed").toString();
            }
            if (params.containsKey("pingcode") && !params.get("pingcode").equals(lastPinCode)) {
                return status(400, "wrong pin code").toString();
            }
            return charge().toString();
        }
        if (path.equals("/sdk/query") || path.startsWith("/charge/")) {
            return charge().toString();
        }
        return "not found";
    }

    private static JSONObject charge() throws org.json.JSONException {
        return paid ? status(200, "paid") : status(400, "not paid");
    }

    private static JSONObject status(final int status, final String message) throws org.json.JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static Map<String, String> parse(final String form) {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        for (final String pair : form.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
