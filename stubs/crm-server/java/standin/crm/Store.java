/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * Store: the stand-in's data, loaded from the seed file (stubs/crm-server/seed.json) and changed
 * in memory by what clients post. Callers hold the store's lock (the server runs every request
 * inside synchronized (store)).
 */
package standin.crm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    /** One signed-in browser session: the three cookies the app keeps and replays. */
    static final class Session {
        final String id;        // PHPSESSID
        final String ciAuth;    // ci_auth
        final String userToken; // user (the CSRF HMAC key)
        final String userId;
        final String type;      // accountInfo.sessionType: insight, google or office
        long lastSeen;

        Session(String id, String ciAuth, String userToken, String userId, String type) {
            this.id = id;
            this.ciAuth = ciAuth;
            this.userToken = userToken;
            this.userId = userId;
            this.type = type;
            this.lastSeen = System.currentTimeMillis();
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern RELATIVE = Pattern.compile("^([+-]\\d+)([dhm])$");

    final Map<String, JsonObject> orgs = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> objects = new LinkedHashMap<>();
    final Map<String, JsonObject> layouts = new LinkedHashMap<>();
    final Map<String, JsonObject> records = new LinkedHashMap<>();
    final Map<String, JsonObject> templateFolders = new LinkedHashMap<>();
    final Map<String, JsonObject> templates = new LinkedHashMap<>();
    final Map<String, JsonObject> tracked = new LinkedHashMap<>();
    final Map<String, JsonObject> drafts = new LinkedHashMap<>();
    final Map<String, JsonObject> gmailDrafts = new LinkedHashMap<>();
    final Map<Integer, JsonObject> flightPlans = new LinkedHashMap<>();
    final Map<Integer, JsonObject> flights = new LinkedHashMap<>();
    final Map<Integer, JsonObject> outcomes = new LinkedHashMap<>();
    final Map<String, String> mx = new HashMap<>();
    final Map<String, JsonObject> pendingAuths = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    /** nonce -> session id and issue time; token -> user id and issue time. */
    final Map<String, Object[]> nonces = new HashMap<>();
    final Map<String, Object[]> tokens = new HashMap<>();
    /** orgId + day -> service requests counted against the org's daily limit. */
    final Map<String, Integer> requestCounts = new HashMap<>();

    private long nextId = 1000;
    private int nextFlightId = 1000;
    final long sessionTtlMillis;
    final Path seedPath;

    Store(Path seedPath) throws IOException {
        this.seedPath = seedPath;
        this.sessionTtlMillis = TimeUnit.HOURS.toMillis(Long.getLong("crm.standin.sessionHours", 12));
        JsonObject seed = Json.parse(new String(Files.readAllBytes(seedPath), StandardCharsets.UTF_8))
                .getAsJsonObject();
        resolveRelative(seed, null);
        load(seed);
    }

    /** The seed file: system property crm.standin.seed, else stubs/crm-server/seed.json found upward. */
    static Path findSeed() {
        String configured = System.getProperty("crm.standin.seed");
        if (configured != null) {
            return Paths.get(configured).toAbsolutePath();
        }
        Path dir = Paths.get(System.getProperty("user.dir")).toAbsolutePath();
        for (Path d = dir; d != null; d = d.getParent()) {
            Path candidate = d.resolve("stubs").resolve("crm-server").resolve("seed.json");
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        throw new IllegalStateException("seed file stubs/crm-server/seed.json not found from " + dir
                + " (set -Dcrm.standin.seed=<file>)");
    }

    private void load(JsonObject seed) {
        for (JsonObject o : Json.objects(Json.arrAt(seed, "orgs"))) {
            orgs.put(Json.str(o, "id"), o);
        }
        String firstOrg = orgs.keySet().iterator().next();
        for (JsonObject u : Json.objects(Json.arrAt(seed, "users"))) {
            if (!u.has("orgId")) {
                u.addProperty("orgId", firstOrg);
            }
            users.put(Json.str(u, "id"), u);
        }
        for (JsonObject o : Json.objects(Json.arrAt(seed, "objects"))) {
            objects.put(Json.str(o, "object"), o);
        }
        for (JsonObject l : Json.objects(Json.arrAt(seed, "layouts"))) {
            layouts.put(Json.str(l, "layoutId"), l);
        }
        long now = System.currentTimeMillis();
        for (JsonObject r : Json.objects(Json.arrAt(seed, "records"))) {
            if (!r.has("orgId")) {
                r.addProperty("orgId", firstOrg);
            }
            if (!r.has("ownerId")) {
                r.addProperty("ownerId", firstUserOf(Json.str(r, "orgId")));
            }
            r.addProperty("modified", now);
            Json.objOrNew(r, "fields");
            deriveNames(r);
            records.put(Json.str(r, "id"), r);
        }
        for (JsonObject f : Json.objects(Json.arrAt(seed, "templateFolders"))) {
            templateFolders.put(Json.str(f, "id"), f);
        }
        for (JsonObject t : Json.objects(Json.arrAt(seed, "templates"))) {
            templates.put(Json.str(t, "template_id"), t);
        }
        for (JsonObject m : Json.objects(Json.arrAt(seed, "trackedMessages"))) {
            tracked.put(Json.str(m, "guid"), m);
        }
        for (JsonObject p : Json.objects(Json.arrAt(seed, "flightPlans"))) {
            flightPlans.put((int) Json.num(p, "id", 0), p);
        }
        for (JsonObject o : Json.objects(Json.arrAt(seed, "outcomes"))) {
            outcomes.put((int) Json.num(o, "id", 0), o);
        }
        for (JsonObject f : Json.objects(Json.arrAt(seed, "flights"))) {
            flights.put((int) Json.num(f, "flightId", 0), f);
        }
        JsonObject mxSeed = Json.objAt(seed, "mx");
        if (mxSeed != null) {
            for (Map.Entry<String, JsonElement> e : mxSeed.entrySet()) {
                mx.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().getAsString());
            }
        }
        for (JsonObject a : Json.objects(Json.arrAt(seed, "pendingAuths"))) {
            pendingAuths.put(Json.str(a, "secureHash"), a);
        }
    }

    /**
     * Seed values like "-3d", "+2d" or "-5h" are relative to the moment of loading, so due dates,
     * overdue tasks and tracking times stay meaningful whenever the stand-in is started. Keys
     * naming a time (…time, …Time, …_at, …At) become epoch milliseconds, all others yyyy-MM-dd.
     */
    private static void resolveRelative(JsonElement e, String key) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonElement v = entry.getValue();
                if (v.isJsonPrimitive()) {
                    JsonElement r = relative(entry.getKey(), v.getAsJsonPrimitive());
                    if (r != null) {
                        entry.setValue(r);
                    }
                } else {
                    resolveRelative(v, entry.getKey());
                }
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                JsonElement v = a.get(i);
                if (v.isJsonPrimitive()) {
                    JsonElement r = relative(key, v.getAsJsonPrimitive());
                    if (r != null) {
                        a.set(i, r);
                    }
                } else {
                    resolveRelative(v, key);
                }
            }
        }
    }

    private static JsonElement relative(String key, JsonPrimitive p) {
        if (!p.isString()) {
            return null;
        }
        Matcher m = RELATIVE.matcher(p.getAsString());
        if (!m.matches()) {
            return null;
        }
        long amount = Long.parseLong(m.group(1));
        long unit = "d".equals(m.group(2)) ? TimeUnit.DAYS.toMillis(1)
                : "h".equals(m.group(2)) ? TimeUnit.HOURS.toMillis(1) : TimeUnit.MINUTES.toMillis(1);
        long millis = System.currentTimeMillis() + amount * unit;
        String k = key == null ? "" : key;
        if (k.endsWith("time") || k.endsWith("Time") || k.endsWith("_at") || k.endsWith("At")) {
            return new JsonPrimitive(millis);
        }
        return new JsonPrimitive(java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
                .toLocalDate().toString());
    }

    // ---- ids, tokens ----

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Json.hex(b);
    }

    /** Salesforce-style 18-character id: 3-character key prefix, 12 digits, "AAA". */
    String newId(String prefix) {
        return prefix + String.format(Locale.ROOT, "%012d", nextId++) + "AAA";
    }

    int newFlightId() {
        return nextFlightId++;
    }

    static String today() {
        return LocalDate.now().toString();
    }

    // ---- users and orgs ----

    String firstUserOf(String orgId) {
        for (JsonObject u : users.values()) {
            if (orgId.equals(Json.str(u, "orgId"))) {
                return Json.str(u, "id");
            }
        }
        return null;
    }

    JsonObject userByUsername(String username) {
        for (JsonObject u : users.values()) {
            if (username.equalsIgnoreCase(Json.str(u, "username"))
                    || username.equalsIgnoreCase(Json.str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    static String displayName(JsonObject user) {
        return (Json.str(user, "firstName", "") + " " + Json.str(user, "lastName", "")).trim();
    }

    // ---- records ----

    JsonObject object(String type) {
        return type == null ? null : objects.get(type.toLowerCase(Locale.ROOT));
    }

    String objectLabel(String type) {
        JsonObject o = object(type);
        return o != null ? Json.str(o, "label") : type;
    }

    String prefixOf(String type) {
        JsonObject o = object(type);
        return o != null ? Json.str(o, "keyPrefix", "a00") : "a00";
    }

    /** A record visible in the org, or null. */
    JsonObject record(String id, String orgId) {
        JsonObject r = id == null ? null : records.get(id);
        return r != null && orgId.equals(Json.str(r, "orgId")) ? r : null;
    }

    List<JsonObject> recordsOf(String orgId, String type) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records.values()) {
            if (orgId.equals(Json.str(r, "orgId")) && (type == null || type.equalsIgnoreCase(Json.str(r, "type")))) {
                out.add(r);
            }
        }
        return out;
    }

    static JsonObject fields(JsonObject record) {
        return Json.objOrNew(record, "fields");
    }

    static String field(JsonObject record, String name) {
        return Json.str(fields(record), name);
    }

    /** Contacts and leads carry Name = FirstName LastName, as the CRM computes it. */
    static void deriveNames(JsonObject record) {
        String type = Json.str(record, "type");
        JsonObject f = fields(record);
        if ("contact".equals(type) || "lead".equals(type)) {
            String name = (Json.str(f, "FirstName", "") + " " + Json.str(f, "LastName", "")).trim();
            if (!name.isEmpty()) {
                f.addProperty("Name", name);
            }
        }
        if ("task".equals(type)) {
            String status = Json.str(f, "Status", "Not Started");
            f.addProperty("IsClosed", "Completed".equalsIgnoreCase(status) || "Deferred".equalsIgnoreCase(status));
            f.addProperty("IsHighPriority", "High".equalsIgnoreCase(Json.str(f, "Priority")));
        }
        if ("opportunity".equals(type)) {
            String stage = Json.str(f, "StageName", "");
            f.addProperty("IsClosed", stage.startsWith("Closed"));
            f.addProperty("IsWon", "Closed Won".equals(stage));
        }
        if ("case".equals(type)) {
            f.addProperty("IsClosed", "Closed".equalsIgnoreCase(Json.str(f, "Status")));
        }
    }

    String nameOf(JsonObject record) {
        JsonObject f = fields(record);
        String n = Json.str(f, "Name");
        if (n == null) {
            n = Json.str(f, "Subject");
        }
        if (n == null) {
            n = Json.str(f, "CaseNumber");
        }
        return n;
    }

    /** Name of a record or user id, for reference fields. */
    String nameOfId(String id, String orgId) {
        JsonObject r = record(id, orgId);
        if (r != null) {
            return nameOf(r);
        }
        JsonObject u = users.get(id);
        return u != null ? displayName(u) : null;
    }

    /**
     * The record as the app reads it (Record.read): id, type, name, label, checksum and fields,
     * with each lookup field XxxId joined by its relationship Xxx = {Id, type, fields{Name}}.
     */
    JsonObject recordOut(JsonObject record) {
        String orgId = Json.str(record, "orgId");
        JsonObject fields = fields(record).deepCopy();
        fields.addProperty("Id", Json.str(record, "id"));
        for (Map.Entry<String, JsonElement> e : new ArrayList<>(fields.entrySet())) {
            String k = e.getKey();
            if (k.length() > 2 && k.endsWith("Id") && !"RecordTypeId".equals(k) && e.getValue().isJsonPrimitive()) {
                String id = e.getValue().getAsString();
                String rel = k.substring(0, k.length() - 2);
                JsonObject target = record(id, orgId);
                if (target != null) {
                    fields.add(rel, Json.obj("Id", id, "type", Json.str(target, "type"),
                            "fields", Json.obj("Name", nameOf(target))));
                } else if (users.containsKey(id)) {
                    fields.add(rel, Json.obj("Id", id, "type", "user",
                            "fields", Json.obj("Name", displayName(users.get(id)))));
                }
            }
        }
        JsonObject out = Json.obj("id", Json.str(record, "id"), "type", Json.str(record, "type"),
                "name", nameOf(record), "label", objectLabel(Json.str(record, "type")));
        Json.put(out, "personId", Json.str(record, "personId"));
        out.add("fields", Json.numbersAsText(fields));
        out.addProperty("checksum", Json.checksum(out));
        return out;
    }

    /** Contacts and leads of the org with this e-mail address (case-insensitive). */
    List<JsonObject> peopleByEmail(String orgId, String email) {
        List<JsonObject> out = new ArrayList<>();
        if (email == null) {
            return out;
        }
        for (JsonObject r : records.values()) {
            String type = Json.str(r, "type");
            if (orgId.equals(Json.str(r, "orgId")) && ("contact".equals(type) || "lead".equals(type))
                    && email.trim().equalsIgnoreCase(field(r, "Email"))) {
                out.add(r);
            }
        }
        return out;
    }

    /** E-mail addresses that stand for a record: a person's own, or every contact of an account. */
    List<String> emailsFor(JsonObject record) {
        List<String> out = new ArrayList<>();
        String type = Json.str(record, "type");
        if ("account".equals(type)) {
            for (JsonObject c : recordsOf(Json.str(record, "orgId"), "contact")) {
                if (Json.str(record, "id").equals(field(c, "AccountId")) && field(c, "Email") != null) {
                    out.add(field(c, "Email").toLowerCase(Locale.ROOT));
                }
            }
        } else if (field(record, "Email") != null) {
            out.add(field(record, "Email").toLowerCase(Locale.ROOT));
        }
        return out;
    }

    // ---- tracked mail ----

    static List<JsonObject> events(JsonObject message) {
        return Json.objects(Json.arrAt(message, "events"));
    }

    static int countEvents(JsonObject message, String type) {
        int n = 0;
        for (JsonObject e : events(message)) {
            if (type.equals(Json.str(e, "type"))) {
                n++;
            }
        }
        return n;
    }

    static long lastEvent(JsonObject message, String type) {
        long last = 0;
        for (JsonObject e : events(message)) {
            if (type == null || type.equals(Json.str(e, "type"))) {
                last = Math.max(last, Json.num(e, "created_at", 0));
            }
        }
        return last;
    }

    static boolean sentTo(JsonObject message, List<String> emails) {
        for (String r : Json.strings(Json.arrAt(message, "recipients"))) {
            if (emails.contains(r.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    // ---- request accounting ----

    /** Counts one service request for the org; returns the count for today including this one. */
    int countRequest(String orgId) {
        String key = orgId + "/" + today();
        return requestCounts.merge(key, 1, Integer::sum);
    }
}
