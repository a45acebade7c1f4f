/*
 * Stand-in for Microsoft Graph (https://graph.microsoft.com/{v1.0,beta}/me/...) and for the
 * Microsoft sign-in that hands the app an account's token; neither can be had. Not Microsoft's
 * code: a small replacement written from what the app's MicrosoftGraphApiMailClient and
 * AuthenticationHelper send and read.
 *
 * HTTP on 127.0.0.1 only. Each account a run sets up (addAccount) has a mailbox kept in memory:
 * the well-known folders and their messages. It serves
 *   POST token                                    form username=... -> {"access_token","expires_in"}
 *   GET  {v1.0,beta}/me/mailFolders/[microsoft.graph.]delta   the folders
 *   GET  {v1.0,beta}/me/mailFolders/{id}/messages/[microsoft.graph.]delta   the folder's messages (id,
 *                                                 subject, isRead, conversationId, createdDateTime)
 *   GET  {v1.0,beta}/me/messages?$filter=conversationId eq '...'   whole messages
 *   PATCH {v1.0,beta}/me/messages/{id}            isRead, flag
 *   POST {v1.0,beta}/me/messages                  a new draft, kept in Drafts
 * with Graph's error body ({"error":{"code","message"}}): 401 for a token it did not hand out
 * (or expired with expireTokens), 404 for what it does not have.
 *
 * Start:  mvn -q test-compile exec:java -Dexec.classpathScope=test
 *           -Dexec.mainClass=standin.graph.GraphServer -Dexec.args="8081 ann@example.com"
 * then set MicrosoftGraphApiMailClient.baseUrl and AuthenticationHelper.tokenUrl to the printed
 * values. In tests: GraphServer.start(0).
 */
package standin.graph;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds one in-memory map of messages per account, each message a Graph JSON object plus the
 * folder it sits in. Requests and test helpers share these maps under the server's lock. Tokens
 * from /token or issueToken are looked up on every other request. deliver, PATCH and the draft
 * POST write into the JSON objects, which the conversation list and delta replies then send back.
 */
public final class GraphServer {

    /** Well-known folder names with their display names. */
    private static final String[][] FOLDERS = {
            {"inbox", "Inbox"}, {"drafts", "Drafts"}, {"deleteditems", "Deleted Items"},
            {"sentitems", "Sent Items"}, {"junkemail", "Junk Email"}};

    private static final Pattern CONVERSATION = Pattern.compile("conversationId eq '([^']*)'");

    private static final class Message {
        final String id;
        final String folder;
        final JsonObject json = new JsonObject();

        Message(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }
    }

    private final HttpServer server;
    private final Map<String, Map<String, Message>> mailboxes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private long next = 1;

    private GraphServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static GraphServer start(int port) throws IOException {
        return new GraphServer(port);
    }

    public static void main(String[] args) throws IOException {
        GraphServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        for (int i = 1; i < args.length; i++) {
            server.addAccount(args[i]);
        }
        System.out.println("Graph stand-in: MicrosoftGraphApiMailClient.baseUrl = " + server.baseUrl()
                + ", AuthenticationHelper.tokenUrl = " + server.tokenUrl());
    }

    /** What MicrosoftGraphApiMailClient.baseUrl is set to: http://127.0.0.1:port */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What AuthenticationHelper.tokenUrl is set to. */
    public String tokenUrl() {
        return baseUrl() + "/token";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addAccount(String user) {
        mailboxes.putIfAbsent(user.toLowerCase(), new LinkedHashMap<>());
    }

    /** Makes every token handed out so far for the user fail with 401. */
    public synchronized void expireTokens(String user) {
        tokens.values().removeIf(owner -> owner.equalsIgnoreCase(user));
    }

    /** Signs the user in as the app's Microsoft sign-in would: a token the server accepts. */
    public synchronized String issueToken(String user) {
        mailbox(user);
        String token = "graph-token-" + next++;
        tokens.put(token, user);
        return token;
    }

    /** Puts an HTML message into a well-known folder of the user's mailbox ("drafts": an unsent draft); returns its id. */
    public synchronized String deliver(String user, String folder, String subject, String from, String to,
                                       String html) {
        String id = "AAMk" + next++;
        Message message = new Message(id, folder);
        String now = Instant.now().toString();
        JsonObject json = message.json;
        json.addProperty("id", id);
        json.addProperty("conversationId", id);
        json.addProperty("subject", subject);
        json.addProperty("createdDateTime", now);
        json.addProperty("receivedDateTime", now);
        if (!folder.equals("drafts")) { // an unsent draft has no sent time
            json.addProperty("sentDateTime", now);
        }
        json.addProperty("isRead", false);
        json.addProperty("isDraft", folder.equals("drafts"));
        json.addProperty("hasAttachments", false);
        // bodyPreview holds the whole text with tags stripped, not only its first 255 characters
        // as Graph sends.
        json.addProperty("bodyPreview", html.replaceAll("<[^>]*>", ""));
        JsonObject body = new JsonObject();
        body.addProperty("contentType", "html");
        body.addProperty("content", html);
        json.add("body", body);
        json.add("from", recipient(from));
        json.add("sender", recipient(from));
        JsonArray toRecipients = new JsonArray();
        toRecipients.add(recipient(to));
        json.add("toRecipients", toRecipients);
        for (String empty : new String[] {"ccRecipients", "bccRecipients", "replyTo", "attachments"}) {
            json.add(empty, new JsonArray());
        }
        JsonObject flag = new JsonObject();
        flag.addProperty("flagStatus", "notFlagged");
        json.add("flag", flag);
        mailbox(user).put(id, message);
        return id;
    }

    /** The messages of a well-known folder of the user's mailbox, as Graph sends them. */
    public synchronized List<JsonObject> messages(String user, String folder) {
        List<JsonObject> found = new ArrayList<>();
        for (Message message : mailbox(user).values()) {
            if (message.folder.equals(folder)) {
                found.add(message.json.deepCopy());
            }
        }
        return found;
    }

    /** A message's isRead and flag status, e.g. "true flagged". */
    public synchronized String state(String user, String id) {
        JsonObject json = mailbox(user).get(id).json;
        return json.get("isRead").getAsBoolean() + " " + json.getAsJsonObject("flag").get("flagStatus").getAsString();
    }

    private Map<String, Message> mailbox(String user) {
        Map<String, Message> box = mailboxes.get(user.toLowerCase());
        if (box == null) {
            throw new IllegalArgumentException("no account " + user);
        }
        return box;
    }

    private static JsonObject recipient(String address) {
        JsonObject email = new JsonObject();
        email.addProperty("name", address.substring(0, address.indexOf('@')));
        email.addProperty("address", address);
        JsonObject recipient = new JsonObject();
        recipient.add("emailAddress", email);
        return recipient;
    }

    private static final class GraphError extends RuntimeException {
        final int status;
        final String code;

        GraphError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            synchronized (this) {
                reply = route(exchange);
            }
        } catch (GraphError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonObject body = new JsonObject();
            body.add("error", error);
            reply = body;
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(bytes);
        String body = bytes.toString(StandardCharsets.UTF_8);

        if (method.equals("POST") && path.equals("/token")) {
            String user = query(body).getOrDefault("username", "");
            if (!mailboxes.containsKey(user.toLowerCase())) {
                throw new GraphError(400, "invalid_grant", "unknown user " + user);
            }
            JsonObject json = new JsonObject();
            json.addProperty("access_token", issueToken(user));
            // This expiry is never enforced: a token works until expireTokens drops it.
            json.addProperty("expires_in", 3600);
            return json;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            throw new GraphError(401, "InvalidAuthenticationToken", "Access token has expired or is not yet valid.");
        }
        Map<String, Message> box = mailbox(user);
        String[] parts = path.replaceFirst("^/(v1\\.0|beta)/me/", "").split("/");

        if (path.matches("/(v1\\.0|beta)/me/mailFolders/(microsoft\\.graph\\.)?delta") && method.equals("GET")) {
            JsonArray folders = new JsonArray();
            // Only these five folders are reported, whereas Graph's delta also lists others, such
            // as Outbox, Archive and the user's own folders.
            for (String[] folder : FOLDERS) {
                int unread = 0;
                for (Message message : box.values()) {
                    if (message.folder.equals(folder[0]) && !message.json.get("isRead").getAsBoolean()) {
                        unread++;
                    }
                }
                JsonObject json = new JsonObject();
                json.addProperty("id", folder[0] + "-id");
                json.addProperty("displayName", folder[1]);
                json.addProperty("wellKnownName", folder[0]);
                json.addProperty("unreadItemCount", unread);
                folders.add(json);
            }
            return page(folders, baseUrl() + path);
        }
        if (parts.length == 4 && parts[0].equals("mailFolders") && parts[2].equals("messages")
                && parts[3].matches("(microsoft\\.graph\\.)?delta") && method.equals("GET")) {
            String folder = parts[1].replaceFirst("-id$", "");
            JsonArray messages = new JsonArray();
            for (Message message : box.values()) {
                if (message.folder.equals(folder)) {
                    JsonObject item = new JsonObject();
                    for (String field : new String[] {"id", "subject", "isRead", "conversationId", "createdDateTime"}) {
                        item.add(field, message.json.get(field));
                    }
                    messages.add(item);
                }
            }
            return page(messages, baseUrl() + path);
        }
        if (parts.length == 1 && parts[0].equals("messages") && method.equals("GET")) {
            // Any $filter other than a conversationId match is ignored and every message is
            // returned on one page; Graph pages /me/messages, ten at a time by default, with
            // @odata.nextLink.
            Matcher matcher = CONVERSATION.matcher(query.getOrDefault("$filter", ""));
            JsonArray messages = new JsonArray();
            for (Message message : box.values()) {
                if (!matcher.find(0) || message.json.get("conversationId").getAsString().equals(matcher.group(1))) {
                    messages.add(message.json);
                }
            }
            JsonObject json = new JsonObject();
            json.add("value", messages);
            return json;
        }
        if (parts.length == 2 && parts[0].equals("messages") && method.equals("PATCH")) {
            Message message = box.get(parts[1]);
            if (message == null) {
                throw new GraphError(404, "ErrorItemNotFound", "The specified object was not found in the store.");
            }
            JsonObject change = JsonParser.parseString(body).getAsJsonObject();
            // Only isRead and flag are applied; other writable properties in the body, such as
            // categories or importance, are ignored here, where Graph updates them.
            if (change.has("isRead")) {
                message.json.add("isRead", change.get("isRead"));
            }
            if (change.has("flag")) {
                message.json.add("flag", change.get("flag"));
            }
            return message.json;
        }
        if (parts.length == 1 && parts[0].equals("messages") && method.equals("POST")) {
            Message draft = new Message("AAMk" + next++, "drafts");
            JsonObject posted = JsonParser.parseString(body).getAsJsonObject();
            for (Map.Entry<String, JsonElement> field : posted.entrySet()) {
                draft.json.add(field.getKey(), field.getValue());
            }
            draft.json.addProperty("id", draft.id);
            if (!posted.has("conversationId") || posted.get("conversationId").isJsonNull()) {
                draft.json.addProperty("conversationId", draft.id);
            }
            draft.json.addProperty("createdDateTime", Instant.now().toString());
            // isDraft is set only if the posted body carries it, whereas Graph marks every message
            // created this way as a draft.
            draft.json.addProperty("isRead", true);
            if (!posted.has("flag")) { // Graph answers every message with its flag and attachment state
                JsonObject flag = new JsonObject();
                flag.addProperty("flagStatus", "notFlagged");
                draft.json.add("flag", flag);
            }
            if (!posted.has("hasAttachments")) {
                draft.json.addProperty("hasAttachments", false);
            }
            box.put(draft.id, draft);
            return draft.json;
        }
        throw new GraphError(404, "ResourceNotFound", "Resource not found for the segment '" + path + "'.");
    }

    /** One page holding everything, so its delta link closes the round. */
    private static JsonObject page(JsonArray values, String link) {
        JsonObject json = new JsonObject();
        json.add("value", values);
        // The $deltatoken is never read back: calling this link again returns every folder or
        // message, not just the changes since the last round as Graph does.
        json.addProperty("@odata.deltaLink", link + "?$deltatoken=" + values.size());
        return json;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
