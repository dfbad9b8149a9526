/*
 * Stand-in for the shop API server: System.GetAesKey, User.Sign and User.AutoSign over the app's protocol, on 127.0.0.1.
 * Usage: ShopServer <port> <key lifetime in seconds> <mobile:password>...  (user ids are 1, 2, ... in that order)
 */

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velrotor.toc.tools.Rand32;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ShopServer {
    static final String TOKEN = "velrotor_toc_token";

    static class Session {
        String key = Rand32.getRandomString(16), iv = Rand32.getRandomString(16), userId;
        long created = System.currentTimeMillis();
    }

    final Map<String, Session> sessions = new ConcurrentHashMap<>();
    final Map<String, String> newestSession = new ConcurrentHashMap<>();
    final String[] users;
    final long lifetimeMillis;
    final HttpServer server;

    ShopServer(int port, long lifetimeSeconds, String... users) throws IOException {
        this.users = users;
        this.lifetimeMillis = lifetimeSeconds * 1000;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ShopServer(Integer.parseInt(args[0]), Long.parseLong(args[1]), Arrays.copyOfRange(args, 2, args.length));
        System.out.println("ShopServer on http://127.0.0.1:" + args[0]);
    }

    void stop() {
        server.stop(0);
    }

    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static JSONObject ret(int ret, Object data, String msg) {
        return json("ret", ret, "data", data, "msg", msg);
    }

    static byte[] crypt(int mode, Session session, byte[] bytes) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(session.key.getBytes(), "AES"), new IvParameterSpec(session.iv.getBytes()));
        return cipher.doFinal(bytes);
    }

    void handle(HttpExchange exchange) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String service = query.substring(query.indexOf("service=") + 8);
        String sessionId = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll(".*SESSIONID=([^;]*).*", "$1");
        Session session = sessions.get(sessionId);
        byte[] body;
        if (service.equals("System.GetAesKey")) {
            sessionId = Rand32.getRandomString(32);
            sessions.put(sessionId, session = new Session());
            exchange.getResponseHeaders().add("Set-Cookie", "SESSIONID=" + sessionId + "; Path=/");
            body = ret(200, json("key", session.key, "iv", session.iv), "").toJSONString().getBytes();
        } else if (session == null) {
            exchange.getResponseHeaders().add("Encrypt", "NO");
            body = ret(401, null, "会话不存在").toJSONString().getBytes();
        } else {
            body = crypt(Cipher.ENCRYPT_MODE, session, answer(exchange, service, sessionId, session).toJSONString().getBytes("UTF-8"));
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    JSONObject answer(HttpExchange exchange, String service, String sessionId, Session session) throws Exception {
        if (System.currentTimeMillis() - session.created > lifetimeMillis) {
            return ret(401, null, "密钥已过期");
        }
        String[] values = {TOKEN, exchange.getRequestHeaders().getFirst("TIME"), exchange.getRequestHeaders().getFirst("NONCE")};
        Arrays.sort(values);
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(String.join("", values).getBytes())) {
            sign.append(String.format("%02x", b));
        }
        if (!sign.toString().equals(exchange.getRequestHeaders().getFirst("SIGN"))) {
            return ret(400, null, "签名错误");
        }
        JSONObject params = JSON.parseObject(new String(crypt(Cipher.DECRYPT_MODE, session, exchange.getRequestBody().readAllBytes()), "UTF-8"));
        boolean signIn = service.equals("User.Sign");
        if (!signIn && !service.equals("User.AutoSign")) {
            return ret(400, null, "未知的服务 " + service);
        }
        for (String name : signIn ? new String[]{"mobile", "password"} : new String[]{"user_id"}) {
            if (params.getString(name) == null || params.getString(name).isEmpty()) {
                return ret(400, null, "参数 " + name + " 不能为空");
            }
        }
        if (!signIn && session.userId != null && !sessionId.equals(newestSession.get(session.userId))) {
            return ret(406, null, "已在其他设备登录");
        }
        for (int i = 0; i < users.length; i++) {
            String userId = String.valueOf(i + 1);
            if (signIn ? users[i].equals(params.getString("mobile") + ":" + params.getString("password"))
                    : userId.equals(params.getString("user_id"))) {
                session.userId = userId;
                newestSession.put(userId, sessionId);
                return ret(200, json("state", true, "code", "0", "responsedata", json("user_id", userId)), "");
            }
        }
        return ret(200, json("state", false, "code", "1", "responsedata", null), signIn ? "手机号或密码错误" : "用户不存在");
    }
}
