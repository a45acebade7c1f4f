/*
 * Stand-in for the Gmail REST API (https://gmail.googleapis.com/gmail/v1/users/me/...) and for
 * the Google sign-in that hands the app an account's token; neither can be had. Not Google's code:
 * a small replacement written from what the app's GmailClient sends and reads.
 *
 * HTTP on 127.0.0.1 only. Each account a run sets up (addAccount) has a mailbox kept in memory:
 * messages with their labels and raw RFC 822 text, the user's labels (addLabel), and a history of
 * the changes. It serves
 *   POST token                       form username=... -> {"access_token","expires_in"}
 *   GET  .../messages?labelIds&maxResults[&q], GET .../messages/{id}[?format=raw]
 *   POST .../messages/{id}/modify {addLabelIds, removeLabelIds}, POST .../messages/{id}/trash
 *   POST .../messages/send {raw}, GET .../threads/{id}, GET .../history?startHistoryId[&labelId][&pageToken]
 *   GET  .../labels, POST .../drafts {message: {raw[, threadId]}}
 * under /gmail/v1/users/me/, with Google's error body ({"error":{"code","message"}}): 401 for a
 * token it did not hand out (or expired with expireTokens), 404 for what it does not have, 400 for
 * adding a label it does not have. q is terms joined by " OR ", each a quoted phrase, bare
 * (anywhere in the message) or after subject:, from:, to:, cc: or bcc: (in that header).
 *
 * Start:  mvn -q test-compile exec:java -Dexec.classpathScope=test
 *           -Dexec.mainClass=standin.gmail.GmailServer -Dexec.args="8025 ann@example.com"
 * then set GmailClient.baseUrl to the printed address. In tests: GmailServer.start(0).
 */
package standin.gmail;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Keeps one in-memory mailbox per account and answers Gmail-style JSON requests against it. Every
 * request and test helper runs under the server's lock. Each added message and each label change
 * is appended to the mailbox history with a rising id, which also becomes that message's
 * historyId, and the history and thread replies are built from that log and those ids.
 */
public final class GmailServer {

    private static final String API = "/gmail/v1/users/me/";
    private static final List<String> SYSTEM_LABELS = List.of("INBOX", "SENT", "DRAFT", "TRASH", "SPAM",
            "STARRED", "UNREAD", "IMPORTANT");

    private static final class Message {
        final String id;
        final String threadId;
        final Set<String> labels = new LinkedHashSet<>();
        final byte[] raw;
        final long internalDate = System.currentTimeMillis();
        long historyId;

        Message(String id, String threadId, byte[] raw) {
            this.id = id;
            this.threadId = threadId;
            this.raw = raw;
        }
    }

    /** One change: kind is messagesAdded, messagesDeleted, labelsAdded or labelsRemoved. */
    private static final class Change {
        final long id;
        final String kind;
        final Message message;
        final List<String> labels;
        final Set<String> labelsThen;

        Change(long id, String kind, Message message, List<String> labels) {
            this.id = id;
            this.kind = kind;
            this.message = message;
            this.labels = labels;
            this.labelsThen = new LinkedHashSet<>(message.labels);
        }
    }

    private static final class Mailbox {
        final Map<String, Message> messages = new LinkedHashMap<>();
        final List<Change> history = new ArrayList<>();
        final Map<String, String> labels = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final Map<String, Mailbox> mailboxes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private long nextId = 0x18a0000L;
    private long historyId = 5000;
    /** The most changes one history page holds (Gmail's default maxResults). */
    public int historyPageSize = 100;

    private GmailServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static GmailServer start(int port) throws IOException {
        return new GmailServer(port);
    }

    public static void main(String[] args) throws IOException {
        GmailServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8025);
        for (int i = 1; i < args.length; i++) {
            server.addAccount(args[i]);
        }
        System.out.println("Gmail API stand-in at " + server.baseUrl() + " (GmailClient.baseUrl)");
    }

    /** What GmailClient.baseUrl is set to: http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user) {
        mailboxes.putIfAbsent(user.toLowerCase(), new Mailbox());
    }

    /** Makes every token handed out so far for the user fail with 401. */
    public synchronized void expireTokens(String user) {
        tokens.values().removeIf(owner -> owner.equalsIgnoreCase(user));
    }

    /** Puts a message into the user's mailbox with these labels; returns its id. */
    public synchronized String deliver(String user, String rfc822, String... labels) {
        Mailbox box = mailbox(user);
        String id = Long.toHexString(nextId++);
        Message message = new Message(id, id, rfc822.getBytes(StandardCharsets.UTF_8));
        for (String label : labels) {
            message.labels.add(label);
        }
        box.messages.put(id, message);
        record(box, "messagesAdded", message, null);
        return id;
    }

    /** Adds a user label with this name; returns its id. */
    public synchronized String addLabel(String user, String name) {
        Mailbox box = mailbox(user);
        String id = "Label_" + (box.labels.size() + 1);
        box.labels.put(id, name);
        return id;
    }

    /** The labels a message has now. */
    public synchronized Set<String> labels(String user, String id) {
        return new LinkedHashSet<>(mailbox(user).messages.get(id).labels);
    }

    /** The raw text of the user's messages that have this label, oldest first. */
    public synchronized List<String> rawWithLabel(String user, String label) {
        List<String> raws = new ArrayList<>();
        for (Message message : mailbox(user).messages.values()) {
            if (message.labels.contains(label)) {
                raws.add(new String(message.raw, StandardCharsets.UTF_8));
            }
        }
        return raws;
    }

    private Mailbox mailbox(String user) {
        Mailbox box = mailboxes.get(user.toLowerCase());
        if (box == null) {
            throw new IllegalArgumentException("no account " + user);
        }
        return box;
    }

    private void record(Mailbox box, String kind, Message message, List<String> labels) {
        message.historyId = ++historyId;
        box.history.add(new Change(historyId, kind, message, labels));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (ApiError e) {
            status = e.code;
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject body = new JsonObject();
            body.add("error", error);
            reply = body;
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private Object route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        String body = read(exchange.getRequestBody());

        if (method.equals("POST") && path.equals("/token")) {
            String user = query(body).getOrDefault("username", List.of("")).get(0);
            if (!mailboxes.containsKey(user.toLowerCase())) {
                throw new ApiError(400, "invalid_grant");
            }
            String token = "gmail-token-" + Long.toHexString(nextId++);
            tokens.put(token, user);
            JsonObject json = new JsonObject();
            json.addProperty("access_token", token);
            // Tokens never lapse with time in this stub, only through expireTokens, whereas
            // Google's access tokens stop working once these seconds have passed.
            json.addProperty("expires_in", 3600);
            return json;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            throw new ApiError(401, "Invalid Credentials");
        }
        if (!path.startsWith(API)) {
            throw new ApiError(404, "Not Found");
        }
        Mailbox box = mailbox(user);
        String[] parts = path.substring(API.length()).split("/");

        if (parts[0].equals("messages") && parts.length == 1 && method.equals("GET")) {
            // Only the first labelIds value is used, whereas Gmail lists only messages carrying
            // every label given; maxResults also has no upper cap here, while Gmail caps it at
            // 500.
            return list(box, first(query, "labelIds"), Integer.parseInt(first(query, "maxResults", "100")),
                    first(query, "q"));
        }
        if (parts[0].equals("labels") && parts.length == 1 && method.equals("GET")) {
            JsonArray labels = new JsonArray();
            // Only these eight system labels are listed, whereas Gmail also returns others, such
            // as the CATEGORY_ labels.
            for (String id : SYSTEM_LABELS) {
                labels.add(label(id, id, "system"));
            }
            box.labels.forEach((id, name) -> labels.add(label(id, name, "user")));
            JsonObject json = new JsonObject();
            json.add("labels", labels);
            return json;
        }
        if (parts[0].equals("drafts") && parts.length == 1 && method.equals("POST")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("message");
            String id = Long.toHexString(nextId++);
            Message message = new Message(id, sent.has("threadId") ? sent.get("threadId").getAsString() : id,
                    Base64.getUrlDecoder().decode(sent.get("raw").getAsString()));
            message.labels.add("DRAFT");
            box.messages.put(id, message);
            record(box, "messagesAdded", message, null);
            JsonObject draft = new JsonObject();
            draft.addProperty("id", "r" + id);
            draft.add("message", json(message, false));
            return draft;
        }
        if (parts[0].equals("messages") && parts.length == 2 && parts[1].equals("send") && method.equals("POST")) {
            JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
            byte[] raw = Base64.getUrlDecoder().decode(sent.get("raw").getAsString());
            String id = Long.toHexString(nextId++);
            // A threadId in the sent body is ignored here, so each sent message starts its own
            // thread; Gmail can file a sent message in the given thread.
            Message message = new Message(id, id, raw);
            message.labels.add("SENT");
            box.messages.put(id, message);
            record(box, "messagesAdded", message, null);
            return json(message, false);
        }
        if (parts[0].equals("messages") && parts.length >= 2) {
            Message message = box.messages.get(parts[1]);
            if (message == null) {
                throw new ApiError(404, "Requested entity was not found.");
            }
            if (parts.length == 2 && method.equals("GET")) {
                // Without format=raw the reply carries no payload in this stub, whereas Gmail's
                // default full format includes the parsed payload; thread replies likewise lack
                // it.
                return json(message, "raw".equals(first(query, "format")));
            }
            if (parts.length == 3 && parts[2].equals("modify") && method.equals("POST")) {
                JsonObject change = JsonParser.parseString(body).getAsJsonObject();
                for (String label : strings(change.get("addLabelIds"))) {
                    if (!SYSTEM_LABELS.contains(label) && !box.labels.containsKey(label)) {
                        throw new ApiError(400, "Invalid label: " + label);
                    }
                }
                relabel(box, message, strings(change.get("addLabelIds")), strings(change.get("removeLabelIds")));
                return json(message, false);
            }
            if (parts.length == 3 && parts[2].equals("trash") && method.equals("POST")) {
                relabel(box, message, List.of("TRASH"), List.of("INBOX"));
                return json(message, false);
            }
        }
        if (parts[0].equals("threads") && parts.length == 2 && method.equals("GET")) {
            JsonArray messages = new JsonArray();
            long latest = 0;
            for (Message message : box.messages.values()) {
                if (message.threadId.equals(parts[1])) {
                    messages.add(json(message, false));
                    latest = Math.max(latest, message.historyId);
                }
            }
            if (messages.size() == 0) {
                throw new ApiError(404, "Requested entity was not found.");
            }
            JsonObject thread = new JsonObject();
            thread.addProperty("id", parts[1]);
            thread.addProperty("historyId", String.valueOf(latest));
            thread.add("messages", messages);
            return thread;
        }
        if (parts[0].equals("history") && method.equals("GET")) {
            String pageToken = first(query, "pageToken"); // the id of the last change already handed out
            // A startHistoryId older than the kept history is never refused here, whereas Gmail
            // answers 404 for one that is too old.
            return history(box, Long.parseLong(pageToken != null ? pageToken : first(query, "startHistoryId", "0")),
                    first(query, "labelId"));
        }
        throw new ApiError(404, "Not Found");
    }

    private void relabel(Mailbox box, Message message, List<String> add, List<String> remove) {
        List<String> added = new ArrayList<>();
        for (String label : add) {
            if (message.labels.add(label)) {
                added.add(label);
            }
        }
        if (!added.isEmpty()) {
            record(box, "labelsAdded", message, added);
        }
        List<String> removed = new ArrayList<>();
        for (String label : remove) {
            if (message.labels.remove(label)) {
                removed.add(label);
            }
        }
        if (!removed.isEmpty()) {
            record(box, "labelsRemoved", message, removed);
        }
    }

    private static JsonObject label(String id, String name, String type) {
        JsonObject label = new JsonObject();
        label.addProperty("id", id);
        label.addProperty("name", name);
        label.addProperty("type", type);
        return label;
    }

    /** Whether any term of q matches: a phrase in the whole text or in the named header. */
    private static boolean matches(Message message, String q) {
        String text = new String(message.raw, StandardCharsets.UTF_8);
        int end = text.indexOf("\r\n\r\n");
        String headers = "\n" + (end < 0 ? text : text.substring(0, end)).replaceAll("\r\n[ \t]+", " ").toLowerCase();
        // Gmail's other search operators, such as is:, label:, after: or a leading minus, are not
        // understood here.
        for (String term : q.split(" OR ")) {
            int colon = term.indexOf(":\"");
            String phrase = term.substring(colon + 2, term.length() - 1).toLowerCase();
            if (colon < 0 ? text.toLowerCase().contains(phrase) : headers.matches("(?s).*\n"
                    + Pattern.quote(term.substring(0, colon)) + ":[^\n]*" + Pattern.quote(phrase) + ".*")) {
                return true;
            }
        }
        return false;
    }

    /** Newest first, as Gmail lists them. */
    private JsonObject list(Mailbox box, String label, int max, String q) {
        List<Message> all = new ArrayList<>(box.messages.values());
        JsonArray messages = new JsonArray();
        for (int i = all.size() - 1; i >= 0 && messages.size() < max; i--) {
            Message message = all.get(i);
            // With no label given, messages in SPAM and TRASH are listed too, whereas Gmail leaves
            // them out unless includeSpamTrash is set.
            if ((label == null || message.labels.contains(label)) && (q == null || matches(message, q))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", message.id);
                item.addProperty("threadId", message.threadId);
                messages.add(item);
            }
        }
        JsonObject json = new JsonObject();
        if (messages.size() > 0) {
            json.add("messages", messages);
        }
        json.addProperty("resultSizeEstimate", messages.size());
        return json;
    }

    private JsonObject history(Mailbox box, long start, String label) {
        JsonObject json = new JsonObject();
        JsonArray records = new JsonArray();
        for (Change change : box.history) {
            if (change.id <= start || (label != null && !change.labelsThen.contains(label)
                    && (change.labels == null || !change.labels.contains(label)))) {
                continue;
            }
            if (records.size() == historyPageSize) {
                json.add("nextPageToken", records.get(records.size() - 1).getAsJsonObject().get("id"));
                break;
            }
            JsonObject entry = new JsonObject();
            entry.add("message", json(change.message, false));
            if (change.labels != null) {
                entry.add("labelIds", new Gson().toJsonTree(change.labels));
            }
            JsonArray entries = new JsonArray();
            entries.add(entry);
            JsonObject record = new JsonObject();
            record.addProperty("id", String.valueOf(change.id));
            record.add(change.kind, entries);
            records.add(record);
        }
        if (records.size() > 0) {
            json.add("history", records);
        }
        json.addProperty("historyId", String.valueOf(historyId));
        return json;
    }

    private static JsonObject json(Message message, boolean raw) {
        JsonObject json = new JsonObject();
        json.addProperty("id", message.id);
        json.addProperty("threadId", message.threadId);
        json.add("labelIds", new Gson().toJsonTree(new ArrayList<>(message.labels)));
        json.addProperty("historyId", String.valueOf(message.historyId));
        json.addProperty("internalDate", String.valueOf(message.internalDate));
        json.addProperty("sizeEstimate", message.raw.length);
        if (raw) {
            json.addProperty("raw", Base64.getUrlEncoder().encodeToString(message.raw));
        }
        return json;
    }

    private static List<String> strings(com.google.gson.JsonElement array) {
        List<String> values = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            array.getAsJsonArray().forEach(value -> values.add(value.getAsString()));
        }
        return values;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return first(query, name, null);
    }

    private static String first(Map<String, List<String>> query, String name, String otherwise) {
        List<String> values = query.get(name);
        return values == null ? otherwise : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return values;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
