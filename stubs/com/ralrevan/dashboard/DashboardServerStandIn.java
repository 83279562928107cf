package com.ralrevan.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the dashboard API server the SDK syncs with (the server itself cannot be had).
 * <p>
 * It listens on 127.0.0.1 (com.sun.net.httpserver) and serves the paths of CameraInternal's
 * ENDPOINT_* fields: users posted (sdkUsers/bulkCreate), deleted or marked for deletion
 * (sdkUsers/delete, sdkUsers/markForDelete), trained (sdkUsers/usersTrained), sessions
 * (sessions/bulkVerification, sessions/bulkIdentification) and, for GET, an app's configuration
 * (configuration?appId=...). It keeps what it is sent in memory and answers from it.
 * <p>
 * Requests must carry the licence's API key (header x-api-key). Encryption is the SDK's: header
 * X-Enc-Key-Id means the body and the query values are encrypted with that key id, header
 * X-Res-Enc-Key-Id asks for the answer to be encrypted with that key id. The key of an id is
 * HMAC-SHA256(API key, "enc" + id); an encrypted text is the hex of: the id as one byte, a 12 byte
 * IV, the AES-GCM cipher text and tag (the id byte authenticated). The server holds only the key
 * ids it is given; any other id is refused (400).
 */
public class DashboardServerStandIn {

    private static final Gson GSON = new Gson();

    private final String apiKey;
    private final Set<Integer> keyIds;
    /**
     * Users by "appId/userId".
     */
    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<Map<String, Object>> deletions = new ArrayList<>();
    /**
     * Sessions by taskId.
     */
    private final Map<String, Map<String, Object>> sessions = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> configurations = new HashMap<>();
    private HttpServer server;

    public DashboardServerStandIn(String apiKey, Integer... keyIds) {
        this.apiKey = apiKey;
        this.keyIds = new HashSet<>(Arrays.asList(keyIds));
    }

    /**
     * Starts on a free port of 127.0.0.1.
     *
     * @return the server's URL, e.g. http://127.0.0.1:41234/
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, Object>> users() {
        return new ArrayList<>(users.values());
    }

    public synchronized List<Map<String, Object>> deletions() {
        return new ArrayList<>(deletions);
    }

    public synchronized List<Map<String, Object>> sessions() {
        return new ArrayList<>(sessions.values());
    }

    /**
     * What GET configuration?appId=appId answers, as set on the dashboard for the app.
     */
    public synchronized void putConfiguration(String appId, Map<String, Object> configuration) {
        configurations.put(appId, configuration);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        Integer resKeyId = null;
        try {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                throw new Refusal(401, "unknown api key");
            }
            Integer reqKeyId = keyId(exchange.getRequestHeaders().getFirst("X-Enc-Key-Id"));
            resKeyId = keyId(exchange.getRequestHeaders().getFirst("X-Res-Enc-Key-Id"));
            String body = read(exchange.getRequestBody());
            if (reqKeyId != null && !body.isEmpty()) {
                body = decrypt(body, reqKeyId);
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery(), reqKeyId);
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            answer = GSON.toJson(answer(exchange.getRequestMethod() + " " + path,
                    exchange.getRequestHeaders().getFirst("x-app-id"), body, query));
        } catch (Refusal e) {
            code = e.code;
            answer = e.getMessage();
        } catch (GeneralSecurityException | IllegalArgumentException | JsonParseException e) {
            code = 400;
            answer = "bad request: " + e;
        }
        if (code == 200 && resKeyId != null) {
            answer = encrypt(answer, resKeyId);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Object answer(String request, String appId, String body, Map<String, String> query)
            throws Refusal {
        switch (request) {
            case "POST sdkUsers/bulkCreate": {
                List<String> userIds = new ArrayList<>();
                for (Map<String, Object> user : list(body)) {
                    users.put(user.get("appId") + "/" + user.get("userId"), user);
                    userIds.add((String) user.get("userId"));
                }
                return userIds;
            }
            case "POST sdkUsers/delete":
            case "POST sdkUsers/markForDelete": {
                Map<String, Object> deletion = map(body);
                boolean markOnly = request.endsWith("markForDelete");
                String key = deletion.get("appId") + "/" + deletion.get("userId");
                Map<String, Object> user = markOnly ? users.get(key) : users.remove(key);
                if (user != null && markOnly) {
                    user.put("markedForDelete", true);
                }
                deletion.put("markedOnly", markOnly);
                deletion.put("wasHeld", user != null);
                deletions.add(deletion);
                return deletion;
            }
            case "POST sdkUsers/usersTrained": {
                // {"modality", "version", "appVersion", "userIds"}: the held users of the app
                // (header x-app-id) get it
                Map<String, Object> training = map(body);
                List<String> trained = new ArrayList<>();
                for (Object userId : (List<?>) training.remove("userIds")) {
                    Map<String, Object> user = users.get(appId + "/" + userId);
                    if (user != null) {
                        user.put("trained", training);
                        trained.add((String) userId);
                    }
                }
                return trained;
            }
            case "POST sessions/bulkVerification":
            case "POST sessions/bulkIdentification": {
                String kind = request.endsWith("bulkVerification") ? "verification" : "identification";
                List<String> taskIds = new ArrayList<>();
                for (Map<String, Object> session : list(body)) {
                    session.put("kind", kind);
                    sessions.put((String) session.get("taskId"), session);
                    taskIds.add((String) session.get("taskId"));
                }
                return taskIds;
            }
            case "GET configuration": {
                Map<String, Object> configuration = configurations.get(query.get("appId"));
                if (configuration == null) {
                    throw new Refusal(404, "no configuration for " + query.get("appId"));
                }
                return configuration;
            }
            default:
                throw new Refusal(404, "not served: " + request);
        }
    }

    private Integer keyId(String header) throws Refusal {
        if (header == null) {
            return null;
        }
        Integer keyId = Integer.valueOf(header);
        if (!keyIds.contains(keyId)) {
            throw new Refusal(400, "unknown key id " + keyId);
        }
        return keyId;
    }

    private Map<String, String> query(String rawQuery, Integer keyId) throws GeneralSecurityException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            query.put(key, keyId != null ? decrypt(value, keyId) : value);
        }
        return query;
    }

    private static List<Map<String, Object>> list(String json) {
        return GSON.fromJson(json, new TypeToken<List<Map<String, Object>>>() {
        }.getType());
    }

    private static Map<String, Object> map(String json) {
        return GSON.fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private SecretKeySpec key(int keyId) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return new SecretKeySpec(mac.doFinal(("enc" + keyId).getBytes(StandardCharsets.UTF_8)), "AES");
    }

    private String decrypt(String hex, int keyId) throws GeneralSecurityException {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        if (data.length < 1 + 12 + 16 || (data[0] & 0xff) != keyId) {
            throw new IllegalArgumentException("not encrypted with key id " + keyId);
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(keyId), new GCMParameterSpec(128, data, 1, 12));
        cipher.updateAAD(data, 0, 1);
        return new String(cipher.doFinal(data, 13, data.length - 13), StandardCharsets.UTF_8);
    }

    private String encrypt(String text, int keyId) {
        try {
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(keyId), new GCMParameterSpec(128, iv));
            cipher.updateAAD(new byte[]{(byte) keyId});
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(String.format("%02x", keyId));
            for (byte b : iv) {
                hex.append(String.format("%02x", b));
            }
            for (byte b : sealed) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
