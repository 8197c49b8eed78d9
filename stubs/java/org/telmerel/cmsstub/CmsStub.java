package org.telmerel.cmsstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the handbook's CMS REST server, which can't be had here. It serves the calls of
 * TelmerelApiEndpointInterface, and only those, on a loopback port, from the files in its data
 * folder: topics.json, entries.json, pages.json, users.json, images/ and documents/ (a document
 * under documents/protected/ needs a logged-in user). Users, tokens, backpacks, feedback and
 * password reset requests are kept in memory while it runs. "{base}" in the data stands for the
 * stand-in's own address, which serves the documents too. The JSON shapes are in the README.
 *
 * Run alone: java -cp CLASSPATH org.telmerel.cmsstub.CmsStub stubs/data PORT
 */
public class CmsStub {

    private final Path data;
    private final HttpServer server;
    private final String base;
    private final JsonObject rootTopic;
    private final Map<Long, JsonObject> entries = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> pages = new HashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Set<Long>> backpacks = new ConcurrentHashMap<>();
    private final List<JsonObject> feedback = new ArrayList<>();
    private final List<String> resetRequests = new ArrayList<>();

    public CmsStub(Path data, int port) throws IOException {
        this.data = data;
        rootTopic = read("topics.json").getAsJsonObject();
        for (JsonElement entry : read("entries.json").getAsJsonArray()) {
            entries.put(entry.getAsJsonObject().get("id").getAsLong(), entry.getAsJsonObject());
        }
        for (JsonElement page : read("pages.json").getAsJsonArray()) {
            pages.put(page.getAsJsonObject().get("id").getAsString(), page.getAsJsonObject());
        }
        for (JsonElement user : read("users.json").getAsJsonArray()) {
            users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        CmsStub stub = new CmsStub(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("CMS stand-in at " + stub.base());
    }

    /** The address the app's endpoint setting takes, e.g. "http://127.0.0.1:8080". */
    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The entry as served; a test may change it, e.g. its version. */
    public JsonObject entry(long id) {
        return entries.get(id);
    }

    public void removeEntry(long id) {
        entries.remove(id);
    }

    public synchronized List<JsonObject> feedback() {
        return new ArrayList<>(feedback);
    }

    public synchronized List<String> resetRequests() {
        return new ArrayList<>(resetRequests);
    }

    public JsonObject user(String username) {
        return users.get(username);
    }

    public Set<Long> backpack(String username) {
        return backpacks.computeIfAbsent(username, u -> new LinkedHashSet<>());
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(Files.readString(data.resolve(name)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());

        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = null;
        if (auth != null && auth.startsWith("Token ")) {
            user = tokens.get(auth.substring("Token ".length()));
            if (user == null) {
                send(exchange, 401, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }

        if (path.equals("/REST-portlet/user") && method.equals("GET")) {
            login(exchange, auth);
        } else if (path.equals("/REST-portlet/allEntries")) {
            JsonArray list = new JsonArray();
            for (JsonObject entry : sortedEntries()) {
                if (user != null || !isProtected(entry)) {
                    JsonObject summary = new JsonObject();
                    summary.add("id", entry.get("id"));
                    summary.add("version", entry.get("version"));
                    summary.add("title", entry.get("title"));
                    list.add(summary);
                }
            }
            sendData(exchange, wrap("entries", list));
        } else if (path.startsWith("/REST-portlet/entry/")) {
            JsonObject entry = entries.get(Long.parseLong(segment(path, "/REST-portlet/entry/")));
            if (entry == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else if (isProtected(entry) && user == null) {
                send(exchange, 401, "text/plain", new byte[0]);
            } else {
                sendData(exchange, entry);
            }
        } else if (path.startsWith("/REST-portlet/topic/")) {
            sendData(exchange, findTopic(rootTopic, Long.parseLong(segment(path, "/REST-portlet/topic/"))));
        } else if (path.equals("/REST-portlet/tag")) {
            Map<Long, JsonElement> tags = new LinkedHashMap<>();
            for (JsonObject entry : sortedEntries()) {
                for (JsonElement tag : entry.getAsJsonArray("tags")) {
                    tags.put(tag.getAsJsonObject().get("id").getAsLong(), tag);
                }
            }
            JsonArray list = new JsonArray();
            tags.values().forEach(list::add);
            sendData(exchange, wrap("tags", list));
        } else if (path.startsWith("/REST-portlet/staticPage/")) {
            JsonObject page = pages.get(segment(path, "/REST-portlet/staticPage/"));
            if (page == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                sendData(exchange, page);
            }
        } else if (path.startsWith("/REST-portlet/document/")) {
            document(exchange, segment(path, "/REST-portlet/document/"), user);
        } else if (path.equals("/image/journal/article")) {
            Path image = data.resolve("images").resolve(query.get("img_id") + ".png").normalize();
            if (!image.startsWith(data.resolve("images")) || !Files.exists(image)) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            }
        } else if (path.startsWith("/REST-portlet/downloadEntries/format/")) {
            export(exchange, segment(path, "/REST-portlet/downloadEntries/format/"), query.get("id"), user);
        } else if (path.equals("/REST-portlet/addUser")) {
            addUser(exchange, query);
        } else if (path.equals("/REST-portlet/user/forgotPassword")) {
            synchronized (this) {
                resetRequests.add(query.get("email"));
            }
            sendData(exchange, new JsonObject());
        } else if (path.equals("/REST-portlet/feedback")) {
            JsonObject message = JsonParser.parseString(body(exchange)).getAsJsonObject();
            synchronized (this) {
                feedback.add(message);
            }
            sendData(exchange, new JsonObject());
        } else if (user == null && (path.startsWith("/REST-portlet/backpack/")
                || path.equals("/REST-portlet/favorites") || path.equals("/REST-portlet/user/changePassword"))) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (path.equals("/REST-portlet/user/changePassword")) {
            changePassword(exchange, users.get(user));
        } else if (path.equals("/REST-portlet/backpack/addEntries")) {
            for (String id : query.get("id").split(",")) {
                backpack(user).add(Long.parseLong(id.trim()));
            }
            sendData(exchange, new JsonObject());
        } else if (path.equals("/REST-portlet/backpack/removeEntries")) {
            for (String id : query.get("id").split(",")) {
                backpack(user).remove(Long.parseLong(id.trim()));
            }
            sendData(exchange, new JsonObject());
        } else if (path.equals("/REST-portlet/favorites")) {
            JsonArray list = new JsonArray();
            for (Long id : backpack(user)) {
                if (entries.containsKey(id)) {
                    list.add(entries.get(id));
                }
            }
            sendData(exchange, wrap("entries", list));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Basic authentication checks the password and issues a new token. */
    private void login(HttpExchange exchange, String auth) throws IOException {
        JsonObject user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            user = users.get(credentials[0]);
            if (user != null && (credentials.length < 2 || !user.get("password").getAsString().equals(credentials[1]))) {
                user = null;
            }
        }
        if (user == null) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("username").getAsString());
        JsonObject details = new JsonObject();
        details.add("firstName", user.get("firstName"));
        details.add("lastName", user.get("lastName"));
        details.addProperty("token", token);
        sendData(exchange, details);
    }

    private void addUser(HttpExchange exchange, Map<String, String> query) throws IOException {
        String username = query.get("email");
        if (username == null || username.isEmpty() || users.containsKey(username)) {
            send(exchange, 409, "text/plain", new byte[0]);
            return;
        }
        // Without a password in the body the server makes one up, as it would for a mailed one.
        String password = body(exchange);
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("password", password.isEmpty() ? UUID.randomUUID().toString() : password);
        user.addProperty("firstName", query.get("firstName"));
        user.addProperty("lastName", query.get("lastName"));
        users.put(username, user);
        sendData(exchange, new JsonObject());
    }

    private void changePassword(HttpExchange exchange, JsonObject user) throws IOException {
        Map<String, String> form = parameters(body(exchange));
        String password = form.get("password");
        if (!user.get("password").getAsString().equals(form.get("oldPassword"))
                || password == null || password.isEmpty() || !password.equals(form.get("confirmPassword"))) {
            send(exchange, 400, "text/plain", new byte[0]);
            return;
        }
        user.addProperty("password", password);
        sendData(exchange, new JsonObject());
    }

    private void document(HttpExchange exchange, String rawPath, String user) throws IOException {
        String relative = URLDecoder.decode(rawPath, StandardCharsets.UTF_8);
        if (relative.startsWith("c/documents/")) {
            relative = relative.substring("c/documents/".length());
        }
        Path documents = data.resolve("documents");
        Path file = documents.resolve(relative).normalize();
        if (!file.startsWith(documents) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (relative.startsWith("protected/") && user == null) {
            send(exchange, 403, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        }
    }

    private void export(HttpExchange exchange, String type, String ids, String user) throws IOException {
        List<JsonObject> chosen = new ArrayList<>();
        for (String id : ids == null ? new String[0] : ids.split(";")) {
            JsonObject entry = entries.get(Long.parseLong(id.trim()));
            if (entry == null || (isProtected(entry) && user == null)) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            chosen.add(entry);
        }
        if (chosen.isEmpty()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (type.equals("pdf")) {
            send(exchange, 200, "application/pdf", Exports.pdf(chosen));
        } else if (type.equals("epub")) {
            send(exchange, 200, "application/epub+zip", Exports.epub(chosen));
        } else {
            send(exchange, 415, "text/plain", new byte[0]);
        }
    }

    private List<JsonObject> sortedEntries() {
        List<JsonObject> list = new ArrayList<>(entries.values());
        list.sort((a, b) -> Long.compare(a.get("id").getAsLong(), b.get("id").getAsLong()));
        return list;
    }

    private static boolean isProtected(JsonObject entry) {
        return entry.has("passwordProtected") && entry.get("passwordProtected").getAsBoolean();
    }

    private static JsonObject findTopic(JsonObject topic, long id) {
        if (topic.get("id").getAsLong() == id) {
            return topic;
        }
        if (topic.has("childTopics")) {
            for (JsonElement child : topic.getAsJsonArray("childTopics")) {
                JsonObject found = findTopic(child.getAsJsonObject(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject wrap(String name, JsonArray list) {
        JsonObject object = new JsonObject();
        object.add(name, list);
        return object;
    }

    private static String segment(String path, String prefix) {
        return path.substring(prefix.length());
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return parameters;
    }

    /** Every answer is wrapped in "data"; "{base}" becomes this stand-in's address. */
    private void sendData(HttpExchange exchange, JsonElement payload) throws IOException {
        if (payload == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add("data", payload);
        String json = new Gson().toJson(wrapped).replace("{base}", base);
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
