/*
 * Stand-in for the patrol server: HTTP on port 9908 (DEVICE_USER_LOGIN, SEND_MPINFO, SEND_MPINFO_DETAIL,
 * SEND_STREAM_MPINFO, FETCH_HOST_LIST and the pictures its messages name, under /PICTURES/<name>) and an
 * MQTT broker on port 1883 that lets in a device uuid with a session this server issued, and through
 * which it sends messages to users. Users and hosts come from stubs/server/patrol-server.json, pictures
 * from stubs/server/pictures/ (paths relative to the working directory, the project's base directory).
 * What a user's app posts is kept in <data dir>/<login id>/: records.jsonl (one JSON object a line) and
 * the stream files.
 * Admin requests: GET /ADMIN_RECORDS?user=<login id> answers that user's records;
 * POST /ADMIN_SEND_MESSAGE {"user"|"org_id"|"apk_upgrade", "title", "content", ...} sends a message.
 * Run: PatrolServer [data dir]  (default target/patrol-server-data), until killed;
 *      PatrolServer send <login id> <title> <content>  posts ADMIN_SEND_MESSAGE to a running server.
 */
package com.peldatra.patrolserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login checked against the users in patrol-server.json stores a fresh session uuid, with its
 * user and device uuid, in a concurrent map, and that map ties the two servers together. The
 * broker admits an MQTT client only when its password is such a session uuid and its user name is
 * that session's device. Each upload finds the user's folder through its X-Session-UUID header and
 * appends one line to records.jsonl inside a lock on the server, so that lines from concurrent
 * requests are not interleaved. Admin messages go out through the broker's internal publish at QoS
 * 1, on a per-user, per-org or APK-upgrade topic.
 */
public class PatrolServer {
    public static final int HTTP_PORT = 9908;
    public static final int MQTT_PORT = 1883;
    static final File STUBS = new File("stubs/server");
    static final String[] RECORD_HEADERS = {"X-Device-UUID", "X-APIUser-ID", "X-Session-UUID",
            "X-MP-UUID", "X-Record-UUID", "X-ORG-ID", "X-Record-Type"};

    private record Session(JSONObject user, String device) {}

    private final File dataDir;
    private final JSONObject data;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private HttpServer http;
    private Server broker;

    private PatrolServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.data = new JSONObject(Files.readString(new File(STUBS, "patrol-server.json").toPath()));
    }

    /** Starts the HTTP server on 9908 and the broker on 1883; stop() frees both. */
    public static PatrolServer start(File dataDir) throws IOException, JSONException {
        PatrolServer server = new PatrolServer(dataDir);
        Properties props = new Properties();
        props.setProperty("port", String.valueOf(MQTT_PORT));
        props.setProperty("host", "0.0.0.0");
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        server.broker = new Server();
        server.broker.startServer(new MemoryConfig(props), Collections.emptyList(), null,
                (clientId, userName, password) -> {
                    Session s = password == null ? null
                            : server.sessions.get(new String(password, StandardCharsets.UTF_8));
                    return s != null && s.device.equals(userName);
                }, null);
        server.http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    /** The folder where a user's records.jsonl and stream files are kept. */
    public File userDir(String loginId) {
        return new File(dataDir, loginId);
    }

    /** What the user's app posted, oldest first: {"path", "received", "headers", "body" or "file"/"size"}. */
    public JSONArray records(String loginId) throws IOException, JSONException {
        JSONArray records = new JSONArray();
        File file = new File(userDir(loginId), "records.jsonl");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                records.put(new JSONObject(line));
            }
        }
        return records;
    }

    /** Publishes the message an ADMIN_SEND_MESSAGE request asks for; host names the server in imageURL. */
    public JSONObject send(JSONObject request, String host) throws JSONException {
        boolean apkUpgrade = request.optBoolean("apk_upgrade");
        long toId = 0;
        String topic;
        if (apkUpgrade) {
            topic = "MP-APK_UPGRADE/message";
        } else if (request.has("org_id")) {
            toId = request.getLong("org_id");
            topic = "MP-ORG" + toId + "/message";
        } else {
            JSONObject user = user(request.optString("user"));
            if (user == null) {
                return error(3, "unknown user");
            }
            toId = user.getLong("user_id");
            topic = "MP-PSN" + toId + "/message";
        }
        JSONObject message = new JSONObject()
                .put("from_id", 0)
                .put("to_id", toId)
                .put("from_type", "ADMIN")
                .put("from_name", "Admin")
                .put("message_category", request.optString("category", apkUpgrade ? "AKP_UPGRADE" : "EVENT"))
                .put("category_name", request.optString("category_name"))
                .put("media_type", request.optString("media_type", "TEXT"))
                .put("title", request.optString("title"))
                .put("content", request.optString("content"))
                .put("timestamp", System.currentTimeMillis() / 1000)
                .put("secured", false)
                .put("event_timestamp", request.optLong("event_timestamp"));
        if (request.has("image")) {
            message.put("imageURL", "http://" + host + ":" + HTTP_PORT + "/PICTURES/" + request.getString("image"));
        }
        if (request.has("target_url")) {
            message.put("targetURL", request.getString("target_url"));
        }
        broker.internalPublish(MqttMessageBuilders.publish()
                .topicName(topic)
                .retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(message.toString().getBytes(StandardCharsets.UTF_8)))
                .build(), "patrol-server");
        return new JSONObject().put("error_code", 0).put("topic", topic).put("message", message);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (path) {
                case "/DEVICE_USER_LOGIN":
                    reply(ex, 200, login(new JSONObject(new String(body, StandardCharsets.UTF_8))));
                    break;
                case "/SEND_MPINFO":
                case "/SEND_MPINFO_DETAIL":
                case "/SEND_STREAM_MPINFO":
                    upload(ex, path, body);
                    break;
                case "/FETCH_HOST_LIST":
                    reply(ex, 200, new JSONObject().put("error_code", 0).put("host_list", data.getJSONArray("hosts")));
                    break;
                case "/ADMIN_RECORDS":
                    String query = ex.getRequestURI().getRawQuery();
                    String user = query == null ? "" : URLDecoder.decode(query.replaceFirst("^.*\\buser=([^&]*).*$", "$1"),
                            StandardCharsets.UTF_8);
                    reply(ex, 200, "application/json", records(user).toString().getBytes(StandardCharsets.UTF_8));
                    break;
                case "/ADMIN_SEND_MESSAGE":
                    String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
                    reply(ex, 200, send(new JSONObject(new String(body, StandardCharsets.UTF_8)), host));
                    break;
                default:
                    File picture = new File(new File(STUBS, "pictures"), new File(path).getName());
                    if (path.startsWith("/PICTURES/") && picture.isFile()) {
                        reply(ex, 200, "image/png", Files.readAllBytes(picture.toPath()));
                    } else {
                        reply(ex, 404, error(4, "not found: " + path));
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "application/json", ("{\"error_code\":99,\"error_string\":" + JSONObject.quote(e.toString()) + "}")
                    .getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private JSONObject login(JSONObject request) throws JSONException {
        JSONObject user = user(request.optString("login_id"));
        if (user == null || !user.getString("password").equals(request.optString("password"))
                || !user.getString("company_name").equals(request.optString("company_name"))) {
            return error(1, "wrong login id, password or company");
        }
        String device = request.optString("device_uuid", UUID.randomUUID().toString());
        String session = UUID.randomUUID().toString();
        sessions.put(session, new Session(user, device));
        JSONObject answer = new JSONObject(user.toString());
        answer.remove("login_id");
        answer.remove("password");
        answer.remove("company_name");
        return answer.put("error_code", 0).put("device_uuid", device).put("session_uuid", session);
    }

    private void upload(HttpExchange ex, String path, byte[] body) throws IOException, JSONException {
        Headers headers = ex.getRequestHeaders();
        Session session = sessions.get(String.valueOf(headers.getFirst("X-Session-UUID")));
        if (session == null) {
            reply(ex, 403, error(2, "unknown session"));
            return;
        }
        File dir = userDir(session.user.getString("login_id"));
        dir.mkdirs();
        JSONObject record = new JSONObject().put("path", path).put("received", System.currentTimeMillis() / 1000);
        JSONObject recordHeaders = new JSONObject();
        for (String name : RECORD_HEADERS) {
            recordHeaders.putOpt(name, headers.getFirst(name));
        }
        record.put("headers", recordHeaders);
        if (path.equals("/SEND_STREAM_MPINFO")) {
            String name = (headers.getFirst("X-Record-UUID") + "." + headers.getFirst("X-Record-Type"))
                    .replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(dir, name).toPath(), body);
            record.put("file", name).put("size", body.length);
        } else {
            record.put("body", new JSONObject(new String(body, StandardCharsets.UTF_8)));
        }
        synchronized (this) {
            Files.writeString(new File(dir, "records.jsonl").toPath(), record + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(ex, 200, new JSONObject().put("error_code", 0));
    }

    private JSONObject user(String loginId) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("login_id").equals(loginId)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject error(int code, String text) throws JSONException {
        return new JSONObject().put("error_code", code).put("error_string", text);
    }

    private static void reply(HttpExchange ex, int status, JSONObject answer) throws IOException {
        reply(ex, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("send")) {
            JSONObject request = new JSONObject().put("user", args[1]).put("title", args[2]).put("content", args[3]);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + HTTP_PORT + "/ADMIN_SEND_MESSAGE")
                    .openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            System.out.println(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            return;
        }
        File dataDir = new File(args.length > 0 ? args[0] : "target/patrol-server-data");
        start(dataDir);
        System.out.println("Patrol server: HTTP on port " + HTTP_PORT + ", MQTT broker on port " + MQTT_PORT
                + ", records in " + dataDir.getAbsolutePath());
        System.out.println("  GET  http://127.0.0.1:" + HTTP_PORT + "/ADMIN_RECORDS?user=<login id>");
        System.out.println("  POST http://127.0.0.1:" + HTTP_PORT + "/ADMIN_SEND_MESSAGE"
                + " {\"user\":\"<login id>\",\"title\":\"...\",\"content\":\"...\"}");
    }
}
