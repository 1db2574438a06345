// Stand-in for the game's backend servers: account login, the float-ad list and its images, and the analytics config and upload endpoints.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * One small HTTP server on 127.0.0.1 that does the backend's part for the SDK. It prints one line
 * per request it handles, prefixed "[server] ", and keeps its state (issued uids) in memory.
 */
public class GameServer {

    /** The float-ad catalogue: id, colour of its image, download page. */
    static final String[][] CATALOGUE = {
            {"101", "e53935", "https://apps.example/puzzle-quest"},
            {"102", "43a047", "https://apps.example/tiny-farm"},
            {"103", "1e88e5", "https://apps.example/space-run"},
            {"104", "fdd835", "https://apps.example/word-cross"},
            {"105", "8e24aa", "https://apps.example/kart-rally"},
    };

    /** Answer of /config/global; cv is in hours. The base URL of networks is filled in per server. */
    static final String GLOBAL_CONFIG =
            "{\"cv\":12,\"threshold\":150000,\"once\":1,\"networks\":{\"url\":\"%s\",\"tids\":{}},"
                    + "\"ver\":1,\"delays\":\"3,6\",\"tz\":\"UTC\",\"geo\":6}";

    /** The sampling rule every app config gets; cv and s are in minutes. */
    static final String APP_RULE = "{\"cv\":1,\"gmin\":0,\"gmax\":100,\"ur\":100,\"s\":10}";

    static final int OK = 1000;
    static final int BAD_REQUEST = 4001;

    public final HttpServer http;
    /** Base URL, e.g. http://127.0.0.1:40123 (no trailing slash). */
    public final String url;

    final PrivateKey privateKey;
    final SecureRandom random = new SecureRandom();
    /** Player identity (app key + uuid, else android id, else login id) to the uid issued for it. */
    final Map<String, String> uids = new ConcurrentHashMap<>();
    final AtomicInteger nextUid = new AtomicInteger(100001);
    final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Each uploaded event line as received, "<X-Tid> <line>". */
    public final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();

    public GameServer() throws IOException, GeneralSecurityException {
        privateKey = loadPrivateKey();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/game-sdk/api/login", guarded(this::login));
        http.createContext("/game-sdk/api/ad/list", guarded(this::adList));
        http.createContext("/img/", guarded(this::image));
        http.createContext("/config/global", guarded(this::globalConfig));
        http.createContext("/config/app", guarded(this::appConfig));
        http.createContext("/log/upload", guarded(this::upload));
        http.createContext("/", guarded(this::notFound));
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "game-server");
            t.setDaemon(true);
            return t;
        }));
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static GameServer start() throws IOException, GeneralSecurityException {
        GameServer server = new GameServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    // ---- POST /game-sdk/api/login -------------------------------------------------------------

    /** Decrypts the RSA-wrapped AES-GCM request and answers an encrypted uid and token. */
    void login(HttpExchange ex) throws IOException {
        if (!requireMethod(ex, "POST")) return;
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        String params;
        byte[] serverKey;
        byte[] serverIv;
        try {
            JsonObject req = new JsonParser().parse(body).getAsJsonObject();
            JsonObject decrypt = req.getAsJsonObject("decrypt");
            JsonObject encrypt = req.getAsJsonObject("encrypt");
            byte[] clientKey = rsaDecrypt(decrypt.get("key").getAsString());
            byte[] clientIv = rsaDecrypt(decrypt.get("iv").getAsString());
            serverKey = rsaDecrypt(encrypt.get("key").getAsString());
            serverIv = rsaDecrypt(encrypt.get("iv").getAsString());
            byte[] plain = aesGcm(Cipher.DECRYPT_MODE, clientKey, clientIv,
                    Base64.getDecoder().decode(req.get("params").getAsString()));
            params = new String(plain, StandardCharsets.UTF_8);
        } catch (RuntimeException | GeneralSecurityException e) {
            log("POST /game-sdk/api/login -> " + BAD_REQUEST + ", cannot decrypt request: " + e);
            sendJson(ex, "{\"code\":" + BAD_REQUEST + ",\"result\":null}");
            return;
        }
        JsonObject login;
        try {
            login = new JsonParser().parse(params).getAsJsonObject();
        } catch (RuntimeException e) {
            log("POST /game-sdk/api/login " + params + " -> " + BAD_REQUEST + ", params are not a JSON object");
            sendJson(ex, "{\"code\":" + BAD_REQUEST + ",\"result\":null}");
            return;
        }
        String player = firstNonBlank(login, "uuid", "androidId", "loginId");
        if (player == null) {
            log("POST /game-sdk/api/login " + params + " -> " + BAD_REQUEST + ", no player identity");
            sendJson(ex, "{\"code\":" + BAD_REQUEST + ",\"result\":null}");
            return;
        }
        String appKey = firstNonBlank(login, "appKey");
        String uid = uids.computeIfAbsent(appKey + "/" + player,
                k -> String.valueOf(nextUid.getAndIncrement()));
        byte[] tokenBytes = new byte[16];
        random.nextBytes(tokenBytes);
        StringBuilder token = new StringBuilder();
        for (byte b : tokenBytes) token.append(String.format("%02x", b));

        JsonObject answer = new JsonObject();
        answer.addProperty("uid", uid);
        answer.addProperty("token", token.toString());
        String result;
        try {
            result = Base64.getEncoder().encodeToString(aesGcm(Cipher.ENCRYPT_MODE, serverKey, serverIv,
                    answer.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | RuntimeException e) {
            log("POST /game-sdk/api/login " + params + " -> " + BAD_REQUEST + ", bad response key: " + e);
            sendJson(ex, "{\"code\":" + BAD_REQUEST + ",\"result\":null}");
            return;
        }
        log("POST /game-sdk/api/login " + params + " -> " + OK + " uid " + uid);
        JsonObject response = new JsonObject();
        response.addProperty("code", OK);
        response.addProperty("result", result);
        sendJson(ex, response.toString());
    }

    byte[] rsaDecrypt(String base64) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, privateKey);
        return rsa.doFinal(Base64.getDecoder().decode(base64));
    }

    static byte[] aesGcm(int mode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return aes.doFinal(data);
    }

    static PrivateKey loadPrivateKey() throws IOException, GeneralSecurityException {
        try (InputStream in = GameServer.class.getResourceAsStream("/stubs/private_key.pem")) {
            if (in == null) throw new IOException("stubs/private_key.pem not on the classpath");
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            return KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        }
    }

    static String firstNonBlank(JsonObject o, String... names) {
        for (String name : names) {
            JsonElement e = o.get(name);
            if (e != null && e.isJsonPrimitive() && !e.getAsString().trim().isEmpty()) {
                return e.getAsString();
            }
        }
        return null;
    }

    // ---- GET /game-sdk/api/ad/list and the images -----------------------------------------------

    /** Pages the catalogue by offset and size. */
    void adList(HttpExchange ex) throws IOException {
        if (!requireMethod(ex, "GET")) return;
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String what = "GET /game-sdk/api/ad/list?" + ex.getRequestURI().getQuery();
        int offset;
        int size;
        try {
            offset = Integer.parseInt(q.getOrDefault("offset", "0"));
            size = Integer.parseInt(q.getOrDefault("size", "10"));
        } catch (NumberFormatException e) {
            offset = size = -1;
        }
        String appKey = q.get("appkey");
        if (appKey == null || appKey.isEmpty() || offset < 0 || size < 0) {
            log(what + " -> " + BAD_REQUEST + ", needs appkey, offset >= 0 and size >= 0");
            sendJson(ex, "{\"code\":" + BAD_REQUEST + ",\"result\":null}");
            return;
        }
        JsonArray list = new JsonArray();
        StringBuilder ids = new StringBuilder();
        for (int i = offset; i < CATALOGUE.length && i < (long) offset + size; i++) {
            JsonObject ad = new JsonObject();
            ad.addProperty("id", CATALOGUE[i][0]);
            ad.addProperty("imageUrl", url + "/img/" + CATALOGUE[i][0] + ".png");
            ad.addProperty("downUrl", CATALOGUE[i][2]);
            ad.addProperty("ahaDownUrl", "");
            list.add(ad);
            ids.append(ids.length() == 0 ? "" : ",").append(CATALOGUE[i][0]);
        }
        JsonObject result = new JsonObject();
        result.addProperty("status", 1);
        result.add("list", list);
        JsonObject response = new JsonObject();
        response.addProperty("code", OK);
        response.add("result", result);
        log(what + " -> " + OK + ", " + list.size() + " ad(s) [" + ids + "]");
        sendJson(ex, response.toString());
    }

    /** Serves /img/<id>.png: a small solid-colour PNG for a catalogue id. */
    void image(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String id = path.substring("/img/".length()).replaceFirst("\\.png$", "");
        String colour = null;
        for (String[] ad : CATALOGUE) {
            if (ad[0].equals(id)) colour = ad[1];
        }
        if (colour == null) {
            log("GET " + path + " -> 404");
            send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String rgb = colour;
        byte[] png = images.computeIfAbsent(id, k -> solidPng(Integer.parseInt(rgb, 16)));
        log("GET " + path + " -> 200, " + png.length + " bytes of #" + colour);
        send(ex, 200, "image/png", png);
    }

    static byte[] solidPng(int rgb) {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- analytics: POST /config/global, /config/app, /log/upload -------------------------------

    void globalConfig(HttpExchange ex) throws IOException {
        if (!requireMethod(ex, "POST")) return;
        readBody(ex);
        String data = String.format(GLOBAL_CONFIG, url);
        log("POST /config/global -> 0 " + data);
        sendJson(ex, "{\"code\":0,\"data\":" + data + "}");
    }

    /** Answers the app config of the requested config id (sname), with one rule for that id. */
    void appConfig(HttpExchange ex) throws IOException {
        if (!requireMethod(ex, "POST")) return;
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        long tid;
        try {
            tid = Long.parseLong(new JsonParser().parse(body).getAsJsonObject().get("sname").getAsString());
        } catch (RuntimeException e) {
            log("POST /config/app " + body + " -> " + BAD_REQUEST + ", needs a numeric sname");
            sendJson(ex, "{\"code\":" + BAD_REQUEST + "}");
            return;
        }
        String data = "{\"ver\":1,\"data\":[{\"cfg\":" + APP_RULE + ",\"tids\":[" + tid + "]}],"
                + "\"table\":{\"" + tid + "\":\"events\"}}";
        log("POST /config/app " + body + " -> 0 " + data);
        sendJson(ex, "{\"code\":0,\"data\":" + data + "}");
    }

    /** Receives event lines (one JSON object per line), prints each and keeps it in uploads. */
    void upload(HttpExchange ex) throws IOException {
        if (!requireMethod(ex, "POST")) return;
        byte[] raw = readBody(ex);
        String tid = ex.getRequestHeaders().getFirst("X-Tid");
        String declared = ex.getRequestHeaders().getFirst("X-Lines");
        String[] lines = new String(raw, StandardCharsets.UTF_8).split("\n");
        int count = 0;
        for (String line : lines) {
            if (!line.trim().isEmpty()) count++;
        }
        if (count == 0) {
            log("POST /log/upload X-Tid " + tid + " -> " + BAD_REQUEST + ", no event lines");
            sendJson(ex, "{\"code\":" + BAD_REQUEST + "}");
            return;
        }
        log("POST /log/upload X-Tid " + tid + ", X-Lines " + declared + ", " + count + " event line(s) -> 0");
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                log("  event " + line.trim());
                uploads.add(tid + " " + line.trim());
            }
        }
        sendJson(ex, "{\"code\":0}");
    }

    void notFound(HttpExchange ex) throws IOException {
        readBody(ex);
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 404");
        send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- plumbing -------------------------------------------------------------------------------

    interface Handler {
        void handle(HttpExchange ex) throws IOException;
    }

    /** Turns a failure inside a handler into a printed line and a 500, instead of a dropped connection. */
    static HttpHandler guarded(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (IOException | RuntimeException e) {
                log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 500 " + e);
                try {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } catch (IOException | RuntimeException ignored) {
                    // the answer was already on its way
                }
            } finally {
                ex.close();
            }
        };
    }

    static boolean requireMethod(HttpExchange ex, String method) throws IOException {
        if (method.equals(ex.getRequestMethod())) return true;
        readBody(ex);
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 405");
        send(ex, 405, "text/plain", ("use " + method).getBytes(StandardCharsets.UTF_8));
        return false;
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
