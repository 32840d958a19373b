// Stand-in for the servers that the SDK calls, which can't be had here: the account and pay
// server (pay.gamesdk.example, pay.vendor.example), the game's check and order server (config.json's
// url) and the IP lookup (pv.sohu.com). One HTTPS server on 127.0.0.1:443; stubs/hosts points those
// names here and target/standin.p12 (made by build/android.sh) is its key and the client's trust
// store. It answers from what it is sent and what it has stored. Pages only shown in a WebView
// (the pay page, the agreement, privacy and support pages) get no stand-in.
package com.example.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** One request as the server got it. */
    public static class Request {
        public final String path;
        public final String authorization;
        public final JSONObject body;

        Request(String path, String authorization, JSONObject body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    public static final List<Request> requests = new CopyOnWriteArrayList<>();
    /** The SMS that /mp/sms_code would send: mobile number to code. */
    public static final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    /** Orders that /mp/role_info was told were paid. */
    public static final List<JSONObject> paidOrders = new CopyOnWriteArrayList<>();

    /**
     * Accounts, tokens, game orders and activations live only in this process's memory, and
     * start() empties them, so unlike the real servers nothing outlasts a restart.
     */
    private static final Map<String, JSONObject> accounts = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, JSONObject> gameOrders = new HashMap<>();
    /** Devices that /mp/client_active was told of: app id and OAID. */
    private static final Set<String> activations = new HashSet<>();
    private static final SecureRandom random = new SecureRandom();
    private static HttpsServer server;

    /** Starts on 127.0.0.1:443 with nothing stored. */
    public static synchronized void start() throws Exception {
        stop();
        requests.clear();
        smsOutbox.clear();
        paidOrders.clear();
        accounts.clear();
        tokens.clear();
        gameOrders.clear();
        activations.clear();
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> headers = new HashMap<>();
        String reply;
        int status = 200;
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            requests.add(new Request(path, bearer, body));
            synchronized (StandInServer.class) {
                reply = answer(path, body, bearer == null ? "" : bearer.replaceFirst("^Bearer ", ""),
                        exchange.getRemoteAddress().getAddress().getHostAddress(), headers);
            }
        } catch (JSONException e) {
            status = 400;
            reply = "{\"code\":\"400\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        if (reply != null && reply.startsWith("{\"code\":\"1\"")) {
            status = 400; // an account refusal: its message comes with a 400
        }
        if (reply == null) {
            status = 404;
            reply = "{\"code\":\"404\",\"message\":" + JSONObject.quote(path) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String answer(String path, JSONObject body, String token, String caller,
                                 Map<String, String> headers) throws JSONException {
        String name = body.optString("username");
        JSONObject account = accounts.get(name);
        JSONObject holder = accounts.get(tokens.getOrDefault(token, ""));
        switch (path) {
            case "/cityjson":
                return "var returnCitySN = " + new JSONObject().put("cip", caller).put("cname", "loopback") + ";";
            case "/mp/register":
                if (account != null) {
                    return message("1", "该账号已被注册").toString();
                }
                account = new JSONObject().put("username", name).put("password", body.getString("password"))
                        .put("uid", 10001 + accounts.size()).put("identify", false).put("mobile_binding", false);
                accounts.put(name, account);
                return signIn(account, "注册成功", headers);
            case "/mp/login":
                if (account == null || !account.getString("password").equals(body.optString("password"))) {
                    return message("1", "账号或密码错误").toString();
                }
                return signIn(account, "登录成功", headers);
            case "/mp/client_active":
                boolean first = activations.add(body.getInt("app_id") + "/" + body.getString("oaid"));
                return new JSONObject().put("code", 0).put("message", first ? "激活成功" : "已激活").toString();
            case "/mp/login_out":
                if (tokens.remove(token) == null) {
                    return message("1", "登录已失效").toString();
                }
                return new JSONObject().put("code", 0).put("message", "退出成功").toString();
            case "/mp/sms_code":
                if (account == null) {
                    return message("1", "账号不存在").toString();
                }
                // Unlike the real server, no text message goes out: the six-digit code, 100000 to
                // 999999, is only kept on the account as mobile:code and in smsOutbox for a test
                // to read.
                String code = String.valueOf(100000 + random.nextInt(900000));
                account.put("sms", body.getString("mobile") + ":" + code);
                smsOutbox.put(body.getString("mobile"), code);
                return message("0", "验证码已发送").toString();
            case "/mp/reset_pwd":
                if (account == null || !(body.optString("mobile") + ":" + body.optString("sms_code")).equals(account.optString("sms"))) {
                    return message("1", "验证码错误").toString();
                }
                account.remove("sms");
                account.put("password", body.getString("password"));
                return message("0", "密码修改成功").toString();
            case "/mp/mobile_auth":
                if (holder == null) {
                    return message("1", "登录已失效").toString();
                }
                holder.put("mobile_binding", true).put("mobile", body.getString("mobile"));
                return message("0", "绑定成功").toString();
            case "/mp/real_name_auth":
                if (holder == null) {
                    return message("1", "登录已失效").toString();
                }
                holder.put("identify", true).put("real_name", body.getString("real_name"));
                return message("0", "认证成功").toString();
            case "/mp/role_info":
                if (holder == null) {
                    return message("1", "登录已失效").toString();
                }
                paidOrders.add(body);
                return new JSONObject().put("code", 0).put("message", "ok").toString();
            case "/order/add":
                for (JSONObject player : accounts.values()) {
                    if (String.valueOf(player.getInt("uid")).equals(body.optString("sdkuuid"))) {
                        String order = body.optString("gameId") + "-" + (gameOrders.size() + 1);
                        gameOrders.put(order, body);
                        return new JSONObject().put("errcode", "0").put("order", order)
                                .put("extra", new JSONObject().put("cpOrder", body.optString("cpOrder")).toString()).toString();
                    }
                }
                return new JSONObject().put("errcode", "1").put("errinfo", "没有这个玩家").toString();
            default:
                if (path.startsWith("/login/check/")) {
                    String[] parts = path.split("/");
                    String checked = tokens.get(body.optString("token"));
                    if (checked == null || parts.length != 5) {
                        return new JSONObject().put("errcode", "1").put("errinfo", "token无效").toString();
                    }
                    JSONObject player = accounts.get(checked);
                    return new JSONObject().put("errcode", "0").put("account", checked).put("token", body.getString("token"))
                            .put("sdkuuid", String.valueOf(player.getInt("uid"))).put("time", System.currentTimeMillis() / 1000)
                            .put("extra", new JSONObject().put("channel", parts[3]).put("game", parts[4]).toString()).toString();
                }
                return null;
        }
    }

    private static String signIn(JSONObject account, String text, Map<String, String> headers) throws JSONException {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), account.getString("username"));
        headers.put("access_token", token.toString());
        JSONObject data = new JSONObject().put("state", 1).put("uid", account.getInt("uid"))
                .put("identify", account.getBoolean("identify")).put("mobile_binding", account.getBoolean("mobile_binding"))
                .put("new_game_url", JSONObject.NULL); // no newer game to send players to
        return message("0", text).put("data", data).toString();
    }

    private static JSONObject message(String code, String text) throws JSONException {
        return new JSONObject().put("code", code).put("message", text);
    }
}
