/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * Services: everything under /services/ plus /admin/services/mxlookup.php.
 *
 * Every reply is the CRM's envelope, sent with HTTP 200 (the app only reads the JSON of replies
 * below 400):
 *   {"success":b,"statusCode":n,"responseData":...,"accountInfo":{...}|true}
 * statusCode comes before responseData (the app's stream reader needs that order). Errors carry
 * responseData {"errorCode","message"}: 401 NOT_IN_WHITELIST, 401 for a missing or expired session
 * or a bad X-Csrf-Token, 406 for invalid input, 409 SFDC_INSTANCE_DOWN, 412 REQUEST_LIMIT_EXCEEDED.
 * A request whose rdcache equals the current checksum gets responseData true ("unchanged"), which
 * is how the app's CrmHelper and CrmResponseReader read it. accountInfo is sent when the request's
 * aicache differs from the account's checksum, else true ("unchanged", as CrmHelper and
 * CrmResponseReader both read it).
 */
package standin.crm;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Services {

    private static final JsonPrimitive UNCHANGED = new JsonPrimitive(true);
    private static final long NONCE_TTL = TimeUnit.MINUTES.toMillis(5);
    static final long TOKEN_TTL = TimeUnit.MINUTES.toMillis(15);

    private final CrmServer server;

    Services(CrmServer server) {
        this.server = server;
    }

    private Store store() {
        return server.store;
    }

    // ---- envelope ----

    Http.Reply handle(Http.Req r) {
        List<String> s = r.segments.subList(1, r.segments.size());
        try {
            if (s.isEmpty()) {
                throw new Http.ApiError(404, "NOT_FOUND", "no service named");
            }
            authenticate(r, s);
            JsonElement data = dispatch(r, s);
            return Http.Reply.json(envelope(200, data, accountInfoFor(r)));
        } catch (Http.ApiError e) {
            return Http.Reply.json(envelope(e.status,
                    Json.obj("errorCode", e.code, "message", e.getMessage()), null));
        }
    }

    private static JsonObject envelope(int status, JsonElement data, JsonObject accountInfo) {
        JsonObject o = new JsonObject();
        o.addProperty("success", status == 200);
        o.addProperty("statusCode", status);
        o.add("responseData", data == null ? UNCHANGED : data);
        if (accountInfo != null) {
            o.add("accountInfo", accountInfo);
        } else {
            o.addProperty("accountInfo", true);
        }
        return o;
    }

    private JsonObject accountInfoFor(Http.Req r) {
        if (r.user == null) {
            return null;
        }
        JsonObject info = accountInfo(r);
        if (r.alwaysAccountInfo || !Json.str(info, "checksum").equals(r.q("aicache"))) {
            return info;
        }
        return null;
    }

    /** The account info the app reads (AccountInfo.read). */
    JsonObject accountInfo(Http.Req r) {
        JsonObject u = r.user;
        JsonObject auths = Json.objOrNew(u, "auths");
        JsonObject info = Json.obj(
                "UserId", Json.str(u, "id"),
                "OrgId", Json.str(u, "orgId"),
                "Username", Json.str(u, "username"),
                "DisplayName", Store.displayName(u),
                "Email", Json.str(u, "email"),
                "Role", Json.str(u, "role", "user"),
                "TrialExpDate", PlanPolicy.trialExpDate(r.org),
                "SfdcRootUrl", server.getBaseUrl() + "/sfdc",
                "Locale", Json.str(u, "locale", "en_US"),
                "Language", Json.str(u, "language", "en_US"),
                "CurrencySymbol", Json.str(u, "currencySymbol", "$"),
                "Plan", Json.str(PlanPolicy.plan(r.org), "name"),
                "Status", Json.str(PlanPolicy.plan(r.org), "mobile_status"),
                "sessionType", r.session.type,
                "googleId", Json.str(u, "googleId"),
                "googleAuths", authEmails(auths, "google"),
                "officeAuths", authEmails(auths, "office"),
                "exchangeAuths", authEmails(auths, "exchange"),
                "salesforceAuths", authEmails(auths, "salesforce"),
                "timezone", Json.str(u, "timezone"));
        info.addProperty("checksum", Json.checksum(info));
        return info;
    }

    private static JsonArray authEmails(JsonObject auths, String provider) {
        JsonArray a = new JsonArray();
        JsonObject p = Json.objAt(auths, provider);
        if (p != null) {
            for (String email : p.keySet()) {
                a.add(email);
            }
        }
        return a;
    }

    // ---- session, CSRF and org checks ----

    /**
     * The cookie path CrmClient signs the X-Csrf-Token with: the service name, except for the
     * calls that use another (google/google_calendar, flightplans/<x>, gmail/draft/set, template/<id>).
     */
    static String cookiePath(List<String> s) {
        String first = s.get(0);
        switch (first) {
            case "google":
            case "flightplans":
                return s.size() > 1 ? s.get(1) : first;
            case "gmail":
                return "draft";
            case "template":
                return "templates";
            default:
                return first;
        }
    }

    /** hex(HmacSHA1(key = user cookie, message = cookiePath + ci_auth)), as CookieStore computes it. */
    static String csrfToken(String user, String cookiePath, String ciAuth) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(user.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Json.hex(mac.doFinal((cookiePath + ciAuth).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The session named by the request's cookies, or null. Touches it. */
    Store.Session session(Http.Req r) {
        Map<String, String> c = Http.cookies(r.header("Cookie"));
        Store.Session s = store().sessions.get(c.get("PHPSESSID"));
        if (s == null || !s.ciAuth.equals(c.get("ci_auth")) || !s.userToken.equals(c.get("user"))) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (now - s.lastSeen > store().sessionTtlMillis) {
            store().sessions.remove(s.id);
            return null;
        }
        s.lastSeen = now;
        return s;
    }

    private void authenticate(Http.Req r, List<String> s) {
        Store.Session session = session(r);
        if (session == null) {
            throw new Http.ApiError(401, "SESSION_EXPIRED", "no valid session; sign in again");
        }
        String expected = csrfToken(session.userToken, cookiePath(s), session.ciAuth);
        String given = r.header("X-Csrf-Token");
        if (given == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                given.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
            throw new Http.ApiError(401, "INVALID_CSRF_TOKEN", "X-Csrf-Token does not match the session");
        }
        r.session = session;
        r.user = store().users.get(session.userId);
        r.org = store().orgs.get(Json.str(r.user, "orgId"));
        if (!Json.bool(r.org, "whitelisted", true)) {
            throw new Http.ApiError(401, "NOT_IN_WHITELIST", "this organization is not enabled for the service");
        }
        if (Json.bool(r.org, "instanceDown", false)) {
            throw new Http.ApiError(409, "SFDC_INSTANCE_DOWN", "the CRM instance is not available");
        }
        int count = store().countRequest(Json.str(r.org, "id"));
        if (count > Json.num(r.org, "dailyRequestLimit", Long.MAX_VALUE)) {
            throw new Http.ApiError(412, "REQUEST_LIMIT_EXCEEDED", "the organization's daily request limit is used up");
        }
    }

    // ---- dispatch ----

    private JsonElement dispatch(Http.Req r, List<String> s) {
        String name = s.get(0);
        String m = r.method;
        switch (name) {
            case "id":
                get(m);
                r.alwaysAccountInfo = true;
                return new JsonObject();
            case "refresh":
                get(m);
                r.alwaysAccountInfo = true;
                return UNCHANGED;
            case "plan":
                get(m);
                return plan(r);
            case "preferences":
                return "POST".equals(m) ? savePreferences(r) : preferences(r, true);
            case "config":
                get(m);
                return config(r);
            case "layout":
                if ("POST".equals(m)) {
                    return saveLayout(r);
                }
                if (s.size() < 3) {
                    throw Http.ApiError.invalid("MISSING_ARGUMENT", "layout/<object>/<recordTypeId>");
                }
                return layout(r, s.get(1), s.get(2));
            case "search":
                get(m);
                return search(r);
            case "record":
                if ("POST".equals(m)) {
                    return saveRecord(r, r.json());
                }
                return record(r, arg(s, 1));
            case "related_list":
                get(m);
                return relatedList(r);
            case "record_menu":
                return "POST".equals(m) ? saveRecordMenu(r) : recordMenu(r, Boolean.parseBoolean(r.q("showall")), true);
            case "snapshot":
                get(m);
                return s.size() > 1 ? snapshot(r, s.get(1)) : standaloneSnapshot(r);
            case "people":
                get(m);
                return people(r);
            case "chart_data":
                get(m);
                return chartData(r);
            case "history":
                get(m);
                return history(r);
            case "message":
                return "POST".equals(m) ? postMessage(r, arg(s, 1)) : message(r, arg(s, 1));
            case "track":
                post(m);
                return track(r);
            case "mute":
            case "unmute":
                post(m);
                return mute(r, arg(s, 1), "mute".equals(name));
            case "logemail":
                post(m);
                return logEmail(r);
            case "log_call":
            case "log_todo":
                post(m);
                return server.flightPlans.logActivity(r, "log_call".equals(name));
            case "attachmentupload":
                post(m);
                return uploadAttachment(r);
            case "dwhat":
                get(m);
                return defaultWhat(r);
            case "tasks":
                get(m);
                return tasks(r);
            case "done":
                post(m);
                return done(r, arg(s, 1));
            case "templates":
                get(m);
                return templates(r, s.size() > 1 ? s.get(1) : null);
            case "template":
                get(m);
                return template(r, arg(s, 1));
            case "extract":
                post(m);
                return extract(r);
            case "call_intent":
                return callIntent(r, m);
            case "devices":
                post(m);
                return registerDevice(r, s.size() > 1 ? s.get(1) : "android");
            case "nonce":
                get(m);
                return nonce(r);
            case "auth":
                return "POST".equals(m) ? authToken(r) : auths(r);
            case "auth_claim":
                get(m);
                return claimAuth(r);
            case "exchange":
                post(m);
                return exchange(r);
            case "google":
                get(m);
                if (s.size() > 1 && "google_calendar".equals(s.get(1))) {
                    return googleCalendars(r);
                }
                break;
            case "gmail":
                post(m);
                if (s.size() > 2 && "draft".equals(s.get(1)) && "set".equals(s.get(2))) {
                    return saveGmailDraft(r);
                }
                break;
            case "drafts":
                return drafts(r, s);
            case "flightplans":
                return server.flightPlans.handle(r, s);
            default:
                break;
        }
        throw new Http.ApiError(404, "NOT_FOUND", "no service " + String.join("/", s));
    }

    private static void get(String method) {
        if (!"GET".equals(method)) {
            throw new Http.ApiError(405, "METHOD_NOT_ALLOWED", "use GET");
        }
    }

    private static void post(String method) {
        if (!"POST".equals(method)) {
            throw new Http.ApiError(405, "METHOD_NOT_ALLOWED", "use POST");
        }
    }

    private static String arg(List<String> s, int i) {
        if (s.size() <= i || s.get(i).isEmpty()) {
            throw Http.ApiError.invalid("MISSING_ARGUMENT", "missing id in " + String.join("/", s));
        }
        return s.get(i);
    }

    private static String require(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "missing " + name);
        }
        return value.trim();
    }

    /** responseData true when the client's rdcache is still current. */
    private static JsonElement cached(Http.Req r, JsonObject data) {
        String checksum = Json.str(data, "checksum");
        return checksum != null && checksum.equals(r.q("rdcache")) ? UNCHANGED : data;
    }

    private String orgId(Http.Req r) {
        return Json.str(r.org, "id");
    }

    private String userId(Http.Req r) {
        return Json.str(r.user, "id");
    }

    JsonObject recordOrFail(Http.Req r, String id) {
        JsonObject rec = store().record(id, orgId(r));
        if (rec == null) {
            throw Http.ApiError.invalid("INVALID_ID", "no record " + id);
        }
        return rec;
    }

    // ---- account, plan, preferences ----

    private JsonElement plan(Http.Req r) {
        JsonObject plan = PlanPolicy.plan(r.org);
        String checksum = Json.checksum(plan);
        if (checksum.equals(r.q("rdcache"))) {
            return UNCHANGED;
        }
        return Json.obj("plan", plan, "checksum", checksum);
    }

    private JsonElement preferences(Http.Req r, boolean honourCache) {
        JsonObject prefs = Json.objOrNew(r.user, "preferences").deepCopy();
        prefs.addProperty("user_id", userId(r));
        prefs.addProperty("checksum", Json.checksum(prefs));
        return honourCache ? cached(r, prefs) : prefs;
    }

    /** Body {"name":n,"value":v} sets one preference (no value removes it, a boolean is kept as 0/1); any other object is merged. */
    private JsonElement savePreferences(Http.Req r) {
        JsonObject body = r.json();
        JsonObject prefs = Json.objOrNew(r.user, "preferences");
        if (body.has("name")) {
            String name = require(Json.str(body, "name"), "name");
            JsonElement value = body.get("value");
            if (value == null || value.isJsonNull()) {
                prefs.remove(name);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                prefs.addProperty(name, value.getAsBoolean() ? 1 : 0); // boolean preferences are kept as 0/1
            } else {
                prefs.add(name, value);
            }
        } else {
            if (body.size() == 0) {
                throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "no preference given");
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                if (!"user_id".equals(e.getKey()) && !"checksum".equals(e.getKey())) {
                    prefs.add(e.getKey(), e.getValue());
                }
            }
        }
        return preferences(r, false);
    }

    // ---- config and layouts ----

    private JsonElement config(Http.Req r) {
        List<String> wanted = new ArrayList<>();
        String objects = r.q("objects");
        if (objects != null && !objects.isEmpty()) {
            for (String o : objects.split(",")) {
                wanted.add(o.trim().toLowerCase(Locale.ROOT));
            }
        } else {
            wanted.addAll(store().objects.keySet());
        }
        JsonArray items = new JsonArray();
        for (String name : wanted) {
            JsonObject o = store().object("ci__ats".equals(name) ? "task" : name);
            if (o != null) {
                items.add(configItem(o, name));
            }
        }
        JsonObject out = Json.obj("objects", items);
        out.addProperty("checksum", Json.checksum(items));
        return cached(r, out);
    }

    private JsonObject configItem(JsonObject o, String name) {
        JsonArray columns = new JsonArray();
        for (JsonObject c : Json.objects(Json.arrAt(o, "summaryColumns"))) {
            columns.add(column(c));
        }
        return Json.obj(
                "object", name,
                "label", Json.str(o, "label"),
                "labelPlural", Json.str(o, "labelPlural"),
                "createable", Json.bool(o, "createable", true),
                "readonly", Json.bool(o, "readonly", false),
                "recordTypes", Json.arrOrNew(o, "recordTypes").deepCopy(),
                "summaryLayout", Json.obj("columns", columns));
    }

    /** A column definition as the app's Column reads it. */
    static JsonObject column(JsonObject c) {
        String name = Json.str(c, "name");
        return Json.obj("name", name, "label", Json.str(c, "label", name), "type", Json.str(c, "type", "string"),
                "fieldNameOrPath", name, "createable", true, "updateable", !"Id".equals(name),
                "nameField", "Name".equals(name), "hidden", Json.bool(c, "hidden", false));
    }

    private JsonObject recordTypeOf(JsonObject object, String recordTypeId) {
        JsonObject fallback = null;
        for (JsonObject rt : Json.objects(Json.arrAt(object, "recordTypes"))) {
            if (recordTypeId != null && recordTypeId.equals(Json.str(rt, "recordTypeId"))) {
                return rt;
            }
            if (fallback == null || Json.bool(rt, "default", false)) {
                fallback = rt;
            }
        }
        return fallback;
    }

    JsonObject layoutFor(String type, String recordTypeId) {
        JsonObject object = store().object(type);
        if (object == null) {
            return null;
        }
        JsonObject rt = recordTypeOf(object, recordTypeId);
        return rt == null ? null : store().layouts.get(Json.str(rt, "layoutId"));
    }

    private JsonElement layout(Http.Req r, String objectName, String recordTypeId) {
        String type = "ci__ats".equals(objectName) ? "task" : objectName.toLowerCase(Locale.ROOT);
        JsonObject object = store().object(type);
        if (object == null) {
            throw Http.ApiError.invalid("INVALID_TYPE", "no object " + objectName);
        }
        JsonObject rt = recordTypeOf(object, recordTypeId);
        JsonObject layout = layoutFor(type, recordTypeId);
        if (layout == null) {
            throw Http.ApiError.invalid("INVALID_LAYOUT", "no layout for " + objectName);
        }
        JsonArray layouts = new JsonArray();
        layouts.add(layoutOut(layout, object, Json.str(rt, "recordTypeId")));
        JsonObject out = Json.obj("object", objectName, "layouts", layouts);
        out.addProperty("checksum", Json.checksum(layouts));
        return cached(r, out);
    }

    /** ConfigLayout as the app reads it: sections of fields, related lists, picklists by record type. */
    private JsonObject layoutOut(JsonObject layout, JsonObject object, String recordTypeId) {
        JsonArray sections = new JsonArray();
        JsonObject picklists = new JsonObject();
        for (JsonObject section : Json.objects(Json.arrAt(layout, "sections"))) {
            JsonArray fields = new JsonArray();
            for (JsonObject f : Json.objects(Json.arrAt(section, "fields"))) {
                JsonObject out = Json.obj("name", Json.str(f, "name"), "label", Json.str(f, "label"),
                        "type", Json.str(f, "type", "string"), "required", Json.bool(f, "required", false),
                        "readonly", Json.bool(f, "readonly", false), "editmode", !Json.bool(f, "readonly", false),
                        "viewmode", true, "exclude", Json.bool(f, "exclude", false));
                if (f.has("maxlength")) {
                    out.addProperty("maxlength", Json.num(f, "maxlength", 255));
                }
                JsonArray refs = Json.arrAt(f, "referenceTo");
                if (refs != null) {
                    JsonArray referenceTo = new JsonArray();
                    for (String ref : Json.strings(refs)) {
                        referenceTo.add(Json.obj("name", ref, "label", store().objectLabel(ref)));
                    }
                    out.add("referenceTo", referenceTo);
                    String name = Json.str(f, "name");
                    if (name.endsWith("Id")) {
                        out.addProperty("relationshipName", name.substring(0, name.length() - 2));
                    }
                }
                JsonArray values = Json.arrAt(f, "picklist");
                if (values != null) {
                    JsonArray items = new JsonArray();
                    String def = Json.str(f, "default");
                    for (String v : Json.strings(values)) {
                        items.add(Json.obj("label", v, "value", v, "is_default", v.equals(def)));
                    }
                    picklists.add(Json.str(f, "name"), items);
                }
                fields.add(out);
            }
            sections.add(Json.obj("heading", Json.str(section, "heading", ""),
                    "showHeader", Json.bool(section, "showHeader", true), "exclude", false, "fields", fields));
        }
        JsonArray related = new JsonArray();
        for (JsonObject rl : Json.objects(Json.arrAt(object, "relatedLists"))) {
            related.add(Json.obj("name", Json.str(rl, "name"), "label", Json.str(rl, "label"),
                    "object", Json.str(rl, "object"), "exclude", false));
        }
        JsonObject byRecordType = new JsonObject();
        byRecordType.add(recordTypeId == null ? "default" : recordTypeId, picklists);
        return Json.obj("layoutId", Json.str(layout, "layoutId"), "object", Json.str(layout, "object"),
                "buttons", new JsonArray(), "sections", sections, "relatedLists", related,
                "picklists", byRecordType);
    }

    /**
     * Edit layout: body {"object","layoutId","fields":[names]}. The listed fields are shown in
     * that order, every other field of the layout is excluded.
     */
    private JsonElement saveLayout(Http.Req r) {
        JsonObject body = r.json();
        String objectName = require(Json.str(body, "object"), "object");
        String type = "ci__ats".equals(objectName) ? "task" : objectName.toLowerCase(Locale.ROOT);
        JsonObject layout = store().layouts.get(require(Json.str(body, "layoutId"), "layoutId"));
        JsonObject object = store().object(type);
        if (layout == null || object == null || !type.equals(Json.str(layout, "object"))) {
            throw Http.ApiError.invalid("INVALID_LAYOUT", "no layout " + Json.str(body, "layoutId") + " for " + objectName);
        }
        List<String> wanted = Json.strings(Json.arrAt(body, "fields"));
        Set<String> known = new LinkedHashSet<>();
        for (JsonObject section : Json.objects(Json.arrAt(layout, "sections"))) {
            for (JsonObject f : Json.objects(Json.arrAt(section, "fields"))) {
                known.add(Json.str(f, "name"));
            }
        }
        for (String w : wanted) {
            if (!known.contains(w)) {
                throw Http.ApiError.invalid("INVALID_FIELD", "no field " + w + " in the layout");
            }
        }
        for (JsonObject section : Json.objects(Json.arrAt(layout, "sections"))) {
            List<JsonObject> fields = Json.objects(Json.arrAt(section, "fields"));
            for (JsonObject f : fields) {
                boolean shown = wanted.contains(Json.str(f, "name")) || Json.bool(f, "required", false);
                f.addProperty("exclude", !shown);
            }
            fields.sort(Comparator.comparingInt(f -> {
                int i = wanted.indexOf(Json.str(f, "name"));
                return i < 0 ? Integer.MAX_VALUE : i;
            }));
            section.add("fields", Json.arr(fields));
        }
        JsonArray list = new JsonArray();
        list.add(layoutOut(layout, object, Json.str(recordTypeOf(object, null), "recordTypeId")));
        return Json.obj("layout", list);
    }

    // ---- search ----

    private List<String> searchTypes(String type) {
        List<String> types = new ArrayList<>();
        if ("person".equalsIgnoreCase(type)) {
            types.add("contact");
            types.add("lead");
        } else if ("universal".equalsIgnoreCase(type)) {
            for (JsonObject o : store().objects.values()) {
                if (Json.bool(o, "searchable", false)) {
                    types.add(Json.str(o, "object"));
                }
            }
        } else if (store().object(type) != null) {
            types.add(type.toLowerCase(Locale.ROOT));
        } else {
            throw Http.ApiError.invalid("INVALID_TYPE", "cannot search " + type);
        }
        return types;
    }

    private boolean matches(JsonObject record, JsonObject object, List<String> terms) {
        List<String> fields = Json.strings(Json.arrAt(object, "searchFields"));
        if (fields.isEmpty()) {
            fields = List.of("Name");
        }
        for (String field : fields) {
            String v = Store.field(record, field);
            if (v == null) {
                continue;
            }
            String lower = v.toLowerCase(Locale.ROOT);
            for (String t : terms) {
                if (lower.contains(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Rows of {fieldNameOrPath, value} for a record, Id first, then the object's summary columns. */
    private JsonArray rowColumns(JsonObject record, List<JsonObject> columns) {
        JsonArray cells = new JsonArray();
        cells.add(Json.obj("fieldNameOrPath", "Id", "value", Json.str(record, "id")));
        for (JsonObject c : columns) {
            String name = Json.str(c, "name");
            if (!"Id".equals(name)) {
                String v = "Name".equals(name) ? store().nameOf(record) : Store.field(record, name);
                if (v == null && name.endsWith(".Name")) {
                    v = store().nameOfId(Store.field(record, name.substring(0, name.length() - 5) + "Id"),
                            Json.str(record, "orgId"));
                }
                cells.add(Json.obj("fieldNameOrPath", name, "value", v == null ? "" : v));
            }
        }
        return cells;
    }

    private JsonElement search(Http.Req r) {
        String q = require(r.q("q"), "q");
        String type = require(r.q("type"), "type");
        List<String> terms = new ArrayList<>();
        for (String t : q.split(",")) {
            if (!t.trim().isEmpty()) {
                terms.add(t.trim().toLowerCase(Locale.ROOT));
            }
        }
        if (terms.isEmpty()) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "missing search terms");
        }
        int page = Math.max(1, r.qInt("page", 1));
        int pageSize = Math.min(100, Math.max(1, r.qInt("pgsize", 10)));
        String accountId = r.q("accountid");
        JsonObject results = new JsonObject();
        int total = 0;
        boolean more = false;
        for (String t : searchTypes(type)) {
            JsonObject object = store().object(t);
            List<JsonObject> hits = new ArrayList<>();
            for (JsonObject rec : store().recordsOf(orgId(r), t)) {
                if (accountId != null && !accountId.isEmpty()
                        && !accountId.equals(Store.field(rec, "AccountId")) && !accountId.equals(Json.str(rec, "id"))) {
                    continue;
                }
                if (matches(rec, object, terms)) {
                    hits.add(rec);
                }
            }
            if (hits.isEmpty()) {
                continue;
            }
            hits.sort(Comparator.comparing(x -> String.valueOf(store().nameOf(x)).toLowerCase(Locale.ROOT)));
            List<JsonObject> columns = Json.objects(Json.arrAt(object, "summaryColumns"));
            JsonArray columnDefs = new JsonArray();
            columnDefs.add(column(Json.obj("name", "Id", "label", "Id", "type", "id", "hidden", true)));
            for (JsonObject c : columns) {
                columnDefs.add(column(c));
            }
            JsonArray rows = new JsonArray();
            int from = (page - 1) * pageSize;
            for (int i = from; i < Math.min(hits.size(), from + pageSize); i++) {
                rows.add(Json.obj("columns", rowColumns(hits.get(i), columns)));
            }
            boolean typeMore = hits.size() > from + pageSize;
            results.add(t, Json.obj("records", rows, "columns", columnDefs, "count", hits.size(), "more", typeMore));
            total += hits.size();
            more |= typeMore;
        }
        return Json.obj("q", q, "type", type, "count", total, "page", page, "pgsize", pageSize, "more", more,
                "checksum", Json.checksum(results, page), "results", results);
    }

    // ---- records ----

    private JsonElement record(Http.Req r, String id) {
        return cached(r, store().recordOut(recordOrFail(r, id)));
    }

    /**
     * Creates ({"type", "fields", "personId"?}) or updates ({"id", ...}) a record, as the record
     * form, the call and meeting loggers and the log-email screen post it. Required fields come
     * from the record type's layout; lookups must name existing records.
     */
    JsonObject saveRecord(Http.Req r, JsonObject body) {
        String id = Json.str(body, "id");
        boolean isNew = id == null || id.isEmpty();
        JsonObject record;
        String type;
        if (!isNew) {
            record = recordOrFail(r, id);
            type = Json.str(record, "type");
            String given = Json.str(body, "type");
            if (given != null && !given.equalsIgnoreCase(type)) {
                throw Http.ApiError.invalid("INVALID_TYPE", id + " is a " + type + ", not a " + given);
            }
            if (!Json.bool(store().object(type), "updateable", true)) {
                throw Http.ApiError.invalid("INSUFFICIENT_ACCESS", type + " records cannot be edited");
            }
        } else {
            type = require(Json.str(body, "type"), "type").toLowerCase(Locale.ROOT);
            JsonObject object = store().object(type);
            if (object == null) {
                throw Http.ApiError.invalid("INVALID_TYPE", "no object " + type);
            }
            if (!Json.bool(object, "createable", true)) {
                throw Http.ApiError.invalid("INSUFFICIENT_ACCESS", type + " records cannot be created");
            }
            record = Json.obj("type", type, "orgId", orgId(r), "ownerId", userId(r),
                    "fields", new JsonObject());
        }
        JsonObject changes = new JsonObject();
        JsonObject given = Json.objAt(body, "fields");
        if (given != null) {
            for (Map.Entry<String, JsonElement> e : given.entrySet()) {
                String k = e.getKey();
                JsonElement v = e.getValue();
                if ("Id".equals(k) || v.isJsonObject() || v.isJsonArray()) {
                    continue; // relationship objects are derived, not stored
                }
                changes.add(k, v);
            }
        }
        String personId = Json.str(body, "personId");
        if (isNew && personId != null && !personId.isEmpty()) {
            JsonObject parent = recordOrFail(r, personId);
            String parentType = Json.str(parent, "type");
            String link = null;
            if ("task".equals(type) || "event".equals(type)) {
                link = "contact".equals(parentType) || "lead".equals(parentType) ? "WhoId" : "WhatId";
            } else if ("account".equals(parentType)) {
                link = "AccountId";
            } else if ("contact".equals(parentType) && ("case".equals(type) || "opportunity".equals(type))) {
                link = "case".equals(type) ? "ContactId" : null;
                if (Store.field(parent, "AccountId") != null && !changes.has("AccountId")) {
                    changes.addProperty("AccountId", Store.field(parent, "AccountId"));
                }
            }
            if (link != null && !changes.has(link)) {
                changes.addProperty(link, personId);
            }
            record.addProperty("personId", personId);
        }
        JsonObject merged = Store.fields(record).deepCopy();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull() || v.isJsonPrimitive() && v.getAsString().isEmpty()) {
                merged.remove(e.getKey());
            } else {
                merged.add(e.getKey(), v);
            }
        }
        validate(r, type, merged);
        record.add("fields", merged);
        if (isNew) {
            record.addProperty("id", store().newId(store().prefixOf(type)));
            record.addProperty("created", System.currentTimeMillis());
            if ("case".equals(type) && !merged.has("CaseNumber")) {
                merged.addProperty("CaseNumber", String.format(Locale.ROOT, "%08d",
                        1001 + store().recordsOf(orgId(r), "case").size()));
            }
            store().records.put(Json.str(record, "id"), record);
        }
        record.addProperty("modified", System.currentTimeMillis());
        Store.deriveNames(record);
        return store().recordOut(record);
    }

    private void validate(Http.Req r, String type, JsonObject fields) {
        JsonObject layout = layoutFor(type, Json.str(fields, "RecordTypeId"));
        if (layout != null) {
            for (JsonObject section : Json.objects(Json.arrAt(layout, "sections"))) {
                for (JsonObject f : Json.objects(Json.arrAt(section, "fields"))) {
                    String name = Json.str(f, "name");
                    if (Json.bool(f, "required", false) && (Json.str(fields, name) == null || Json.str(fields, name).trim().isEmpty())) {
                        throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + name + "]");
                    }
                    JsonArray values = Json.arrAt(f, "picklist");
                    String v = Json.str(fields, name);
                    if (values != null && v != null && !Json.strings(values).contains(v)
                            && "picklist".equals(Json.str(f, "type"))) {
                        throw Http.ApiError.invalid("INVALID_OR_NULL_FOR_RESTRICTED_PICKLIST", name + ": bad value for restricted picklist field: " + v);
                    }
                }
            }
        }
        for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
            String k = e.getKey();
            if (k.length() > 2 && k.endsWith("Id") && !"RecordTypeId".equals(k) && e.getValue().isJsonPrimitive()) {
                String v = e.getValue().getAsString();
                if (store().record(v, orgId(r)) == null && !store().users.containsKey(v)) {
                    throw Http.ApiError.invalid("INVALID_CROSS_REFERENCE_KEY", k + ": id value of incorrect type: " + v);
                }
            }
        }
    }

    /** Creates a task for the signed-in user (logged e-mails, calls and to-dos). */
    JsonObject createTask(Http.Req r, JsonObject fields) {
        JsonObject f = fields.deepCopy();
        if (!f.has("OwnerId")) {
            f.addProperty("OwnerId", userId(r));
        }
        if (!f.has("ActivityDate")) {
            f.addProperty("ActivityDate", Store.today());
        }
        if (!f.has("Priority")) {
            f.addProperty("Priority", "Normal");
        }
        return saveRecord(r, Json.obj("type", "task", "fields", f));
    }

    // ---- related lists ----

    private JsonElement relatedList(Http.Req r) {
        JsonObject parent = recordOrFail(r, require(r.q("id"), "id"));
        String listName = require(r.q("list"), "list");
        JsonObject object = store().object(Json.str(parent, "type"));
        JsonObject def = null;
        for (JsonObject rl : Json.objects(Json.arrAt(object, "relatedLists"))) {
            if (listName.equalsIgnoreCase(Json.str(rl, "name"))) {
                def = rl;
            }
        }
        if (def == null) {
            throw Http.ApiError.invalid("INVALID_LIST", "no related list " + listName + " on " + Json.str(parent, "type"));
        }
        String childType = Json.str(def, "object");
        if ("openactivity".equals(childType)) {
            childType = "task";
        }
        List<String> links = Json.strings(Json.arrAt(def, "fields"));
        String parentId = Json.str(parent, "id");
        List<JsonObject> open = new ArrayList<>();
        List<JsonObject> closed = new ArrayList<>();
        for (JsonObject rec : store().recordsOf(orgId(r), childType)) {
            boolean linked = false;
            for (String l : links) {
                linked |= parentId.equals(Store.field(rec, l));
            }
            if (linked) {
                (Json.bool(Store.fields(rec), "IsClosed", false) ? closed : open).add(rec);
            }
        }
        List<JsonObject> columns = new ArrayList<>();
        for (String c : Json.strings(Json.arrAt(def, "columns"))) {
            columns.add(Json.obj("name", c, "label", c));
        }
        JsonArray columnDefs = new JsonArray();
        for (JsonObject c : columns) {
            columnDefs.add(column(c));
        }
        JsonArray groupings = new JsonArray();
        boolean hasClosed = Json.bool(store().object(childType), "closeable", false);
        if (hasClosed) {
            groupings.add(grouping("Open", open, columns));
            groupings.add(grouping("Closed", closed, columns));
        } else {
            List<JsonObject> all = new ArrayList<>(open);
            all.addAll(closed);
            groupings.add(grouping(Json.str(def, "label"), all, columns));
        }
        JsonObject out = Json.obj("label", Json.str(def, "label"), "type", Json.str(def, "object"),
                "parentId", parentId, "openRecords", hasClosed ? open.size() : open.size() + closed.size(),
                "totalRecords", open.size() + closed.size(), "columns", columnDefs, "groupings", groupings);
        out.addProperty("checksum", Json.checksum(out));
        return cached(r, out);
    }

    private JsonObject grouping(String label, List<JsonObject> records, List<JsonObject> columns) {
        JsonArray rows = new JsonArray();
        for (JsonObject rec : records) {
            rows.add(Json.obj("id", Json.str(rec, "id"), "type", Json.str(rec, "type"),
                    "value", store().nameOf(rec), "columns", rowColumns(rec, columns)));
        }
        return Json.obj("label", label, "records", rows);
    }

    // ---- record menu ----

    private JsonElement recordMenu(Http.Req r, boolean showAll, boolean honourCache) {
        List<String> included = Json.strings(Json.arrOrNew(r.user, "recordMenu"));
        List<JsonObject> ordered = new ArrayList<>();
        for (String label : included) {
            for (JsonObject o : store().objects.values()) {
                if (label.equalsIgnoreCase(Json.str(o, "label")) && !ordered.contains(o)) {
                    ordered.add(o);
                }
            }
        }
        int shown = ordered.size();
        if (showAll) {
            for (JsonObject o : store().objects.values()) {
                if (!ordered.contains(o)) {
                    ordered.add(o);
                }
            }
        }
        JsonArray options = new JsonArray();
        for (int i = 0; i < ordered.size(); i++) {
            JsonObject o = ordered.get(i);
            if (!Json.bool(o, "createable", true)) {
                continue;
            }
            options.add(Json.obj("name", Json.str(o, "object"), "label", Json.str(o, "label"),
                    "createable", true, "updateable", Json.bool(o, "updateable", true),
                    "keyPrefix", Json.str(o, "keyPrefix"), "type", Json.str(o, "object"), "exclude", i >= shown));
        }
        JsonObject out = Json.obj("layout", options);
        out.addProperty("checksum", Json.checksum(options, showAll));
        return honourCache ? cached(r, out) : out;
    }

    /** Body {"include_list":[labels]}: the objects of the "new record" menu, in order. */
    private JsonElement saveRecordMenu(Http.Req r) {
        JsonArray include = Json.arrAt(r.json(), "include_list");
        if (include == null) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "missing include_list");
        }
        JsonArray labels = new JsonArray();
        for (String label : Json.strings(include)) {
            boolean known = false;
            for (JsonObject o : store().objects.values()) {
                if (label.equalsIgnoreCase(Json.str(o, "label")) || label.equalsIgnoreCase(Json.str(o, "object"))) {
                    labels.add(Json.str(o, "label"));
                    known = true;
                }
            }
            if (!known) {
                throw Http.ApiError.invalid("INVALID_TYPE", "no object " + label);
            }
        }
        r.user.add("recordMenu", labels);
        return recordMenu(r, false, false);
    }

    // ---- snapshots, people, chart ----

    private JsonElement snapshot(Http.Req r, String id) {
        JsonObject rec = recordOrFail(r, id);
        String type = Json.str(rec, "type");
        if (!"contact".equals(type) && !"lead".equals(type) && !"account".equals(type)) {
            throw Http.ApiError.invalid("INVALID_TYPE", "no snapshot for a " + type);
        }
        boolean skipActivities = "1".equals(r.q("activity_load_skip"));
        JsonObject snap = buildSnapshot(r, rec, id, !skipActivities);
        return cached(r, snap);
    }

    private JsonElement standaloneSnapshot(Http.Req r) {
        if (!"standalone".equals(r.q("type"))) {
            throw Http.ApiError.invalid("MISSING_ARGUMENT", "snapshot/<id> or snapshot?type=standalone&email=");
        }
        String email = require(r.q("email"), "email");
        List<JsonObject> people = store().peopleByEmail(orgId(r), email);
        if (!people.isEmpty()) {
            return buildSnapshot(r, people.get(0), email, true);
        }
        String first = r.q("firstName");
        String last = r.q("lastName");
        String full = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        JsonObject snap = Json.obj("id", email, "email", email, "first_name", first, "last_name", last,
                "contact", Json.obj("isFound", false, "email", email, "firstName", first, "lastName", last,
                        "fullName", full.isEmpty() ? null : full),
                "company", Json.obj("isFound", false, "name", email.substring(email.indexOf('@') + 1)),
                "email_tracking", trackingSummary(r, List.of(email.toLowerCase(Locale.ROOT))));
        snap.addProperty("checksum", Json.checksum(snap));
        return snap;
    }

    private JsonObject buildSnapshot(Http.Req r, JsonObject rec, String id, boolean withActivities) {
        String type = Json.str(rec, "type");
        JsonObject f = Store.fields(rec);
        JsonObject account = "account".equals(type) ? rec : store().record(Store.field(rec, "AccountId"), orgId(r));
        JsonObject snap = Json.obj("id", id);
        if (!"account".equals(type)) {
            Json.put(snap, "first_name", Json.str(f, "FirstName"));
            Json.put(snap, "last_name", Json.str(f, "LastName"));
            Json.put(snap, "title", Json.str(f, "Title"));
            Json.put(snap, "email", Json.str(f, "Email"));
            Json.put(snap, "account_id", Json.str(f, "AccountId"));
            Json.put(snap, "record_type_id", Json.str(f, "RecordTypeId"));
            Json.put(snap, "mailing_city", Json.str(f, "MailingCity", Json.str(f, "City")));
            Json.put(snap, "mailing_state", Json.str(f, "MailingState", Json.str(f, "State")));
            snap.add("contact", Json.obj("isFound", true, "firstName", Json.str(f, "FirstName"),
                    "lastName", Json.str(f, "LastName"), "fullName", store().nameOf(rec),
                    "email", Json.str(f, "Email"), "phone", Json.str(f, "Phone", Json.str(f, "MobilePhone")),
                    "title", Json.str(f, "Title")));
        }
        if (account != null) {
            JsonObject af = Store.fields(account);
            snap.add("company", Json.obj("isFound", true, "name", store().nameOf(account),
                    "phone", Json.str(af, "Phone"), "website", Json.str(af, "Website"),
                    "industry", Json.str(af, "Industry") == null ? null : Json.obj("category", Json.str(af, "Industry")),
                    "address", Json.obj("street", Json.str(af, "BillingStreet"), "city", Json.str(af, "BillingCity"),
                            "state", Json.str(af, "BillingState"), "zip", Json.str(af, "BillingPostalCode"),
                            "country", Json.str(af, "BillingCountry"))));
            snap.add("opps", opportunitySummary(r, Json.str(account, "id")));
        } else if (Json.str(f, "Company") != null) {
            snap.addProperty("company", Json.str(f, "Company"));
        }
        snap.add("cases", caseSummary(r, account, rec));
        if (withActivities) {
            snap.add("activities", activitySummary(r, rec, account));
        }
        snap.addProperty("activity_load_skipped", !withActivities);
        snap.add("email_tracking", trackingSummary(r, store().emailsFor(rec)));
        snap.addProperty("checksum", Json.checksum(snap));
        return snap;
    }

    private static int amount(JsonObject rec) {
        try {
            return (int) Math.round(Double.parseDouble(Store.field(rec, "Amount")));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private JsonObject opportunitySummary(Http.Req r, String accountId) {
        int open = 0, openValue = 0, won = 0, wonValue = 0, lost = 0, lostValue = 0;
        for (JsonObject o : store().recordsOf(orgId(r), "opportunity")) {
            if (!accountId.equals(Store.field(o, "AccountId"))) {
                continue;
            }
            JsonObject f = Store.fields(o);
            if (!Json.bool(f, "IsClosed", false)) {
                open++;
                openValue += amount(o);
            } else if (Json.bool(f, "IsWon", false)) {
                won++;
                wonValue += amount(o);
            } else {
                lost++;
                lostValue += amount(o);
            }
        }
        return Json.obj("open", Json.obj("count", open, "value", openValue),
                "closed", Json.obj("won", won, "value", wonValue, "lost", lost, "lost_value", lostValue));
    }

    private JsonObject caseSummary(Http.Req r, JsonObject account, JsonObject person) {
        int open = 0, closed = 0;
        JsonObject newest = null, newestClosed = null;
        for (JsonObject c : store().recordsOf(orgId(r), "case")) {
            boolean mine = account != null && Json.str(account, "id").equals(Store.field(c, "AccountId"))
                    || Json.str(person, "id").equals(Store.field(c, "ContactId"));
            if (!mine) {
                continue;
            }
            boolean isClosed = Json.bool(Store.fields(c), "IsClosed", false);
            if (isClosed) {
                closed++;
                newestClosed = newer(newestClosed, c);
            } else {
                open++;
                newest = newer(newest, c);
            }
        }
        JsonObject out = Json.obj("open", open, "closed", closed);
        if (newest != null) {
            out.add("newest", Json.obj("id", Json.str(newest, "id"), "name", store().nameOf(newest)));
        }
        if (newestClosed != null) {
            out.add("newestClosed", Json.obj("id", Json.str(newestClosed, "id"), "name", store().nameOf(newestClosed)));
        }
        return out;
    }

    private static JsonObject newer(JsonObject a, JsonObject b) {
        if (a == null) {
            return b;
        }
        return Json.num(b, "created", 0) >= Json.num(a, "created", 0) ? b : a;
    }

    private JsonObject activitySummary(Http.Req r, JsonObject rec, JsonObject account) {
        Set<String> ids = new LinkedHashSet<>();
        ids.add(Json.str(rec, "id"));
        if (account != null) {
            ids.add(Json.str(account, "id"));
            if ("account".equals(Json.str(rec, "type"))) {
                for (JsonObject c : store().recordsOf(orgId(r), "contact")) {
                    if (Json.str(account, "id").equals(Store.field(c, "AccountId"))) {
                        ids.add(Json.str(c, "id"));
                    }
                }
            }
        }
        int open = 0, closed = 0;
        JsonObject next = null, last = null;
        String today = Store.today();
        for (String type : List.of("task", "event")) {
            for (JsonObject a : store().recordsOf(orgId(r), type)) {
                if (!ids.contains(Store.field(a, "WhoId")) && !ids.contains(Store.field(a, "WhatId"))) {
                    continue;
                }
                String date = activityDate(a);
                boolean isClosed = "task".equals(type) ? Json.bool(Store.fields(a), "IsClosed", false)
                        : date.compareTo(today) < 0;
                if (isClosed) {
                    closed++;
                    if (last == null || date.compareTo(activityDate(last)) > 0) {
                        last = a;
                    }
                } else {
                    open++;
                    if (next == null || date.compareTo(activityDate(next)) < 0) {
                        next = a;
                    }
                }
            }
        }
        JsonObject out = Json.obj("open", open, "closed", closed);
        if (next != null) {
            out.add("next", Json.obj("id", Json.str(next, "id"), "name", store().nameOf(next), "date", activityDate(next)));
        }
        if (last != null) {
            out.add("last", Json.obj("id", Json.str(last, "id"), "name", store().nameOf(last), "date", activityDate(last)));
        }
        return out;
    }

    private static String activityDate(JsonObject a) {
        String d = Store.field(a, "ActivityDate");
        if (d == null) {
            d = Store.field(a, "StartDateTime");
        }
        return d == null ? "" : d.length() > 10 ? d.substring(0, 10) : d;
    }

    /** Totals over the user's tracked mail to these addresses, as the snapshot's email_tracking. */
    private JsonObject trackingSummary(Http.Req r, List<String> emails) {
        int total = 0, opens = 0, clicks = 0, replies = 0, uOpens = 0, uClicks = 0, uReplies = 0;
        for (JsonObject m : store().tracked.values()) {
            if (!userId(r).equals(Json.str(m, "userId")) || !Store.sentTo(m, emails)) {
                continue;
            }
            total++;
            int o = Store.countEvents(m, "email_open");
            int c = Store.countEvents(m, "link_open");
            int rp = Store.countEvents(m, "reply");
            opens += o;
            clicks += c;
            replies += rp;
            uOpens += o > 0 ? 1 : 0;
            uClicks += c > 0 ? 1 : 0;
            uReplies += rp > 0 ? 1 : 0;
        }
        return Json.obj("total_tracked", total, "email_open", opens, "link_open", clicks, "reply", replies,
                "unique_events", Json.obj("email_open", uOpens, "link_open", uClicks, "reply", uReplies));
    }

    private JsonElement people(Http.Req r) {
        String emails = require(r.q("emails"), "emails");
        JsonArray data = new JsonArray();
        for (String email : emails.split(",")) {
            email = email.trim();
            if (email.isEmpty()) {
                continue;
            }
            List<JsonObject> found = store().peopleByEmail(orgId(r), email);
            if (found.isEmpty()) {
                data.add(Json.obj("email", email, "count", 0));
            } else {
                JsonObject p = found.get(0);
                data.add(Json.obj("email", email, "name", store().nameOf(p), "record_id", Json.str(p, "id"),
                        "record_type", Json.str(p, "type"), "count", found.size()));
            }
        }
        return Json.obj("data", data);
    }

    private JsonElement chartData(Http.Req r) {
        JsonObject rec = recordOrFail(r, require(r.q("record_id"), "record_id"));
        long since = Long.parseLong(require(r.q("since"), "since"));
        List<String> emails = store().emailsFor(rec);
        int sent = 0, open = 0, click = 0, reply = 0;
        for (JsonObject m : store().tracked.values()) {
            if (!userId(r).equals(Json.str(m, "userId")) || !Store.sentTo(m, emails)) {
                continue;
            }
            if (Json.num(m, "sent_time", 0) >= since) {
                sent++;
            }
            for (JsonObject e : Store.events(m)) {
                if (Json.num(e, "created_at", 0) < since) {
                    continue;
                }
                switch (Json.str(e, "type", "")) {
                    case "email_open":
                        open++;
                        break;
                    case "link_open":
                        click++;
                        break;
                    case "reply":
                        reply++;
                        break;
                    default:
                        break;
                }
            }
        }
        return Json.obj("context", r.q("context"), "record_id", Json.str(rec, "id"),
                "stats", Json.obj("sent", Json.obj("total", sent), "open", Json.obj("total", open),
                        "click", Json.obj("total", click), "reply", Json.obj("total", reply)));
    }

    // ---- tracked mail ----

    JsonObject ownMessage(Http.Req r, String guid) {
        JsonObject m = store().tracked.get(guid);
        if (m == null || !userId(r).equals(Json.str(m, "userId"))) {
            throw Http.ApiError.invalid("MESSAGE_NOT_FOUND", "no tracked message " + guid);
        }
        return m;
    }

    private static boolean eventFilter(JsonObject m, Set<String> wanted) {
        if (wanted.isEmpty()) {
            return true;
        }
        int opens = Store.countEvents(m, "email_open");
        int clicks = Store.countEvents(m, "link_open");
        int replies = Store.countEvents(m, "reply");
        return wanted.contains("opened") && opens > 0 || wanted.contains("clicked") && clicks > 0
                || wanted.contains("unopened") && opens == 0 || wanted.contains("replied") && replies > 0
                || wanted.contains("unanswered") && replies == 0;
    }

    private static long startOf(String after, int days) {
        if (after != null && after.length() >= 10) {
            try {
                return LocalDate.parse(after.substring(0, 10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
            } catch (RuntimeException e) {
                // fall back to days
            }
        }
        return LocalDate.now().minusDays(Math.max(0, days)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** history/activity: the user's tracked messages, newest rules of the tracking screen. */
    private JsonElement history(Http.Req r) {
        Set<String> wanted = new LinkedHashSet<>();
        String type = r.q("type");
        if (type != null) {
            for (String t : type.split(",")) {
                if (!t.trim().isEmpty()) {
                    wanted.add(t.trim());
                }
            }
        }
        long from = startOf(r.q("after"), r.qInt("days", 30));
        List<String> emails = null;
        if (r.q("id") != null && !r.q("id").isEmpty()) {
            emails = store().emailsFor(recordOrFail(r, r.q("id")));
        }
        List<JsonObject> list = new ArrayList<>();
        int uOpens = 0, uClicks = 0, uReplies = 0;
        for (JsonObject m : store().tracked.values()) {
            if (!userId(r).equals(Json.str(m, "userId")) || !Json.bool(m, "tracked", true)
                    || Json.num(m, "sent_time", 0) < from || emails != null && !Store.sentTo(m, emails)
                    || !eventFilter(m, wanted)) {
                continue;
            }
            list.add(m);
            uOpens += Store.countEvents(m, "email_open") > 0 ? 1 : 0;
            uClicks += Store.countEvents(m, "link_open") > 0 ? 1 : 0;
            uReplies += Store.countEvents(m, "reply") > 0 ? 1 : 0;
        }
        boolean byLastOpen = "last_open".equals(r.q("sort"));
        Comparator<JsonObject> order = Comparator.comparingLong(m ->
                byLastOpen ? Store.lastEvent(m, "email_open") : Json.num(m, "sent_time", 0));
        list.sort("desc".equalsIgnoreCase(r.q("sortDir")) ? order.reversed() : order);
        int pageSize = Math.max(1, r.qInt("pgsize", 10));
        int page = Math.max(0, r.qInt("page", 0));
        JsonArray rows = new JsonArray();
        for (int i = page * pageSize; i < Math.min(list.size(), (page + 1) * pageSize); i++) {
            rows.add(Json.obj("columns", messageColumns(list.get(i))));
        }
        return Json.obj("result", Json.obj("messages", rows),
                "unique_events", Json.obj("email_open", uOpens, "link_open", uClicks, "reply", uReplies),
                "page", page, "more", list.size() > (page + 1) * pageSize, "total_tracked", list.size());
    }

    private JsonArray messageColumns(JsonObject m) {
        JsonArray recipients = new JsonArray();
        for (String e : Json.strings(Json.arrAt(m, "recipients"))) {
            recipients.add(Json.obj("email", e));
        }
        JsonArray c = new JsonArray();
        c.add(cell("Id", Json.str(m, "guid")));
        c.add(cell("MessageId", Json.str(m, "message_id")));
        c.add(cell("ThreadId", Json.str(m, "thread_id")));
        c.add(cell("SendTime", Json.num(m, "sent_time", 0)));
        c.add(cell("Subject", Json.str(m, "subject")));
        c.add(cell("Recipients", recipients));
        c.add(cell("Opens", Store.countEvents(m, "email_open")));
        c.add(cell("Clicks", Store.countEvents(m, "link_open")));
        c.add(cell("Replies", Store.countEvents(m, "reply")));
        c.add(cell("LastOpen", Store.lastEvent(m, "email_open")));
        c.add(cell("Links", Json.objOrNew(m, "links")));
        c.add(cell("ThreadPosition", Json.num(m, "thread_position", 0)));
        c.add(cell("Contact", contactOf(m)));
        c.add(cell("LastEventTime", Math.max(Store.lastEvent(m, null), Json.num(m, "sent_time", 0))));
        return c;
    }

    private static JsonObject cell(String field, Object value) {
        return Json.obj("fieldNameOrPath", field, "value", value);
    }

    private String contactOf(JsonObject m) {
        String contact = Json.str(m, "contact");
        if (contact == null) {
            List<String> to = Json.strings(Json.arrAt(m, "recipients"));
            if (!to.isEmpty()) {
                JsonObject user = store().users.get(Json.str(m, "userId"));
                List<JsonObject> p = store().peopleByEmail(Json.str(user, "orgId"), to.get(0));
                contact = p.isEmpty() ? to.get(0) : store().nameOf(p.get(0));
            }
        }
        return contact;
    }

    /** Flat tracking status (EmailTracking's flat shape). */
    private JsonObject trackingStatus(JsonObject m) {
        return Json.obj("_id", Json.str(m, "guid"), "tracked", Json.bool(m, "tracked", true),
                "message_id", Json.str(m, "message_id"), "thread_id", Json.str(m, "thread_id"),
                "subject", Json.str(m, "subject"), "recipients", Json.arrOrNew(m, "recipients").deepCopy(),
                "num_opens", Store.countEvents(m, "email_open"), "num_clicks", Store.countEvents(m, "link_open"),
                "replies", Store.countEvents(m, "reply"), "last_open", Store.lastEvent(m, "email_open"),
                "links", Json.write(Json.objOrNew(m, "links")), "thread_position", Json.num(m, "thread_position", 0),
                "added", Json.str(m, "task_id") != null, "contact", contactOf(m),
                "last_event_time", Math.max(Store.lastEvent(m, null), Json.num(m, "sent_time", 0)),
                "sent_time", Json.num(m, "sent_time", 0), "muted", Json.bool(m, "muted", false));
    }

    /** message/<guid>: status, checksum and one page (20) of events, newest first. */
    private JsonElement message(Http.Req r, String guid) {
        JsonObject m = ownMessage(r, guid);
        JsonObject status = trackingStatus(m);
        String checksum = Json.checksum(status, Json.arrOrNew(m, "events"));
        if (checksum.equals(r.q("rdcache"))) {
            return UNCHANGED;
        }
        Set<String> types = new LinkedHashSet<>();
        String type = r.q("type");
        if (type != null) {
            for (String t : type.split(",")) {
                switch (t.trim()) {
                    case "opened":
                        types.add("email_open");
                        break;
                    case "clicked":
                        types.add("link_open");
                        break;
                    case "replied":
                        types.add("reply");
                        break;
                    default:
                        break;
                }
            }
        }
        List<JsonObject> events = new ArrayList<>();
        for (JsonObject e : Store.events(m)) {
            if (types.isEmpty() || types.contains(Json.str(e, "type"))) {
                events.add(e);
            }
        }
        events.sort(Comparator.comparingLong((JsonObject e) -> Json.num(e, "created_at", 0)).reversed());
        int pageSize = 20;
        int page = Math.max(0, r.qInt("page", 0));
        JsonArray rows = new JsonArray();
        JsonObject links = Json.objOrNew(m, "links");
        for (int i = page * pageSize; i < Math.min(events.size(), (page + 1) * pageSize); i++) {
            JsonObject e = events.get(i);
            JsonArray cells = new JsonArray();
            cells.add(cell("Type", Json.str(e, "type")));
            cells.add(cell("CreatedAt", Json.num(e, "created_at", 0)));
            String link = Json.str(e, "link");
            if (link != null) {
                cells.add(cell("Link", Json.str(Json.objAt(links, link), "href", link)));
            }
            cells.add(cell("Location", Json.str(e, "location", "Unknown")));
            cells.add(cell("Device", Json.str(e, "device", "Unknown")));
            cells.add(cell("DeviceType", Json.str(e, "device_type", "desktop")));
            for (String k : List.of("city", "region", "country", "ip_address", "reply_from")) {
                String v = Json.str(e, k);
                if (v != null) {
                    String name = "ip_address".equals(k) ? "IpAddress" : "reply_from".equals(k) ? "ReplyFrom"
                            : Character.toUpperCase(k.charAt(0)) + k.substring(1);
                    cells.add(cell(name, v));
                }
            }
            rows.add(Json.obj("columns", cells));
        }
        return Json.obj("status", status, "checksum", checksum, "page", page,
                "more", events.size() > (page + 1) * pageSize, "total", events.size(),
                "result", Json.obj("events", rows));
    }

    /**
     * POST message/<id>: {"taskId"} links a sent message to the task it was logged as;
     * {"accountId","id"} asks for the message status (MessageStatus).
     */
    private JsonElement postMessage(Http.Req r, String guid) {
        JsonObject body = r.json();
        if (body.has("taskId")) {
            String taskId = require(Json.str(body, "taskId"), "taskId");
            JsonObject task = recordOrFail(r, taskId);
            if (!"task".equals(Json.str(task, "type"))) {
                throw Http.ApiError.invalid("INVALID_ID", taskId + " is not a task");
            }
            JsonObject m = store().tracked.get(guid);
            if (m == null) {
                m = Json.obj("guid", guid, "userId", userId(r), "tracked", false,
                        "sent_time", System.currentTimeMillis(), "recipients", new JsonArray());
                store().tracked.put(guid, m);
            } else if (!userId(r).equals(Json.str(m, "userId"))) {
                throw Http.ApiError.invalid("MESSAGE_NOT_FOUND", "no message " + guid);
            }
            m.addProperty("task_id", taskId);
            return Json.obj("id", guid, "taskId", taskId);
        }
        JsonObject m = store().tracked.get(guid);
        JsonObject status;
        if (m == null || !userId(r).equals(Json.str(m, "userId"))) {
            status = Json.obj("tracked", false, "added", false, "added_by_id", false, "added_by_mime_id", false,
                    "num_opens", 0, "num_clicks", 0, "replies", 0, "recipients", new JsonArray(), "hasFollowUp", false);
        } else {
            status = Json.obj("subject", Json.str(m, "subject"), "task_id", Json.str(m, "task_id"),
                    "tracked", Json.bool(m, "tracked", true), "sender", Json.str(m, "sender"),
                    "recipients", Json.arrOrNew(m, "recipients").deepCopy(),
                    "added", Json.str(m, "task_id") != null, "added_by_id", Json.str(m, "task_id") != null,
                    "added_by_mime_id", false, "sent_time", Json.num(m, "sent_time", 0), "contact", contactOf(m),
                    "replies", Store.countEvents(m, "reply"), "num_clicks", Store.countEvents(m, "link_open"),
                    "num_opens", Store.countEvents(m, "email_open"), "hasFollowUp", false);
            Integer flightId = server.flightPlans.flightOfMessage(guid);
            if (flightId != null) {
                status.add("flight", Json.obj("flightId", flightId));
            }
        }
        JsonObject out = Json.obj("status", status);
        out.addProperty("checksum", Json.checksum(status));
        return cached(r, out);
    }

    /** track: registers a sent, tracked message (guid, subject, recipients, links ...). */
    private JsonElement track(Http.Req r) {
        JsonObject body = r.json();
        String guid = require(Json.str(body, "guid"), "guid");
        JsonObject m = store().tracked.get(guid);
        if (m != null && !userId(r).equals(Json.str(m, "userId"))) {
            throw Http.ApiError.invalid("DUPLICATE_VALUE", "guid " + guid + " belongs to another user");
        }
        if (m == null) {
            m = Json.obj("guid", guid, "userId", userId(r), "sent_time", System.currentTimeMillis(),
                    "events", new JsonArray());
            store().tracked.put(guid, m);
        }
        m.addProperty("tracked", true);
        for (String k : List.of("subject", "message_id", "thread_id", "task_id", "sender", "template_id", "who_id", "what_id")) {
            String v = Json.str(body, k);
            if (v != null) {
                m.addProperty(k, v);
            }
        }
        JsonArray recipients = new JsonArray();
        for (String to : Json.strings(Json.arrAt(body, "recipients"))) {
            Matcher mm = Pattern.compile("<([^>]+)>").matcher(to);
            recipients.add((mm.find() ? mm.group(1) : to).trim().toLowerCase(Locale.ROOT));
        }
        if (recipients.size() == 0 && !m.has("recipients")) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "missing recipients");
        }
        if (recipients.size() > 0) {
            m.add("recipients", recipients);
        }
        JsonObject links = Json.objOrNew(m, "links");
        for (JsonObject l : Json.objects(Json.arrAt(body, "links"))) {
            String id = Json.str(l, "link_id");
            if (id != null) {
                links.add(id, Json.obj("href", Json.str(l, "href"), "text", Json.str(l, "text")));
            }
        }
        String who = Json.str(body, "who_id");
        if (who != null && store().record(who, orgId(r)) != null) {
            m.addProperty("contact", store().nameOf(store().record(who, orgId(r))));
        }
        String thread = Json.str(m, "thread_id");
        int position = 0;
        if (thread != null) {
            for (JsonObject other : store().tracked.values()) {
                if (other != m && thread.equals(Json.str(other, "thread_id")) && userId(r).equals(Json.str(other, "userId"))) {
                    position++;
                }
            }
        }
        m.addProperty("thread_position", position);
        return UNCHANGED;
    }

    private JsonElement mute(Http.Req r, String guid, boolean mute) {
        JsonObject m = ownMessage(r, guid);
        m.addProperty("muted", mute);
        return Json.obj("id", guid, "muted", mute);
    }

    /** logemail: the e-mail becomes a completed task on the who and what ("Add to Salesforce"). */
    private JsonElement logEmail(Http.Req r) {
        JsonObject body = r.json();
        String subject = require(Json.str(body, "subject"), "subject");
        String whoId = Json.str(body, "whoId");
        String whatId = Json.str(body, "whatId");
        if (whoId == null && whatId == null) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "whoId or whatId is required");
        }
        StringBuilder description = new StringBuilder();
        if (Json.str(body, "from") != null) {
            description.append("From: ").append(Json.str(body, "from")).append('\n');
        }
        List<String> to = Json.strings(Json.arrAt(body, "to"));
        if (!to.isEmpty()) {
            description.append("To: ").append(String.join(", ", to)).append('\n');
        }
        if (description.length() > 0) {
            description.append('\n');
        }
        description.append(Json.str(body, "body", ""));
        JsonObject fields = Json.obj("Subject", "Email: " + subject, "Status", "Completed",
                "TaskSubtype", "Email", "Description", description.toString(), "WhoId", whoId, "WhatId", whatId);
        String date = Json.str(body, "date");
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}.*")) {
            fields.addProperty("ActivityDate", date.substring(0, 10));
        }
        JsonObject custom = Json.objAt(body, "customFields");
        if (custom != null) {
            for (Map.Entry<String, JsonElement> e : custom.entrySet()) {
                fields.add(e.getKey(), e.getValue());
            }
        }
        JsonObject task = createTask(r, fields);
        String taskId = Json.str(task, "id");
        String messageId = Json.str(body, "messageId");
        if (messageId != null && store().tracked.containsKey(messageId)
                && userId(r).equals(Json.str(store().tracked.get(messageId), "userId"))) {
            store().tracked.get(messageId).addProperty("task_id", taskId);
        }
        if (Json.bool(body, "setDefaultWhat", false) && whoId != null && whatId != null) {
            Json.objOrNew(r.user, "defaultWhats").addProperty(whoId, whatId);
        }
        return Json.obj("taskId", taskId);
    }

    /** attachmentupload?task_id=: one multipart file part, kept with the task. */
    private JsonElement uploadAttachment(Http.Req r) {
        String taskId = require(r.q("task_id"), "task_id");
        JsonObject task = recordOrFail(r, taskId);
        if (!"task".equals(Json.str(task, "type"))) {
            throw Http.ApiError.invalid("INVALID_ID", taskId + " is not a task");
        }
        List<Http.Part> parts = Http.multipart(r.header("Content-Type"), r.body);
        Http.Part file = null;
        for (Http.Part p : parts) {
            if (p.fileName != null) {
                file = p;
            }
        }
        if (file == null) {
            throw Http.ApiError.invalid("REQUIRED_FIELD_MISSING", "no file part");
        }
        String attachmentId = store().newId("00P");
        Json.arrOrNew(task, "attachments").add(Json.obj("id", attachmentId, "name", file.fileName,
                "contentType", file.contentType, "size", file.data.length));
        task.addProperty("modified", System.currentTimeMillis());
        return Json.obj("attachmentId", attachmentId, "taskId", taskId, "name", file.fileName, "size", file.data.length);
    }

    /** dwhat?whoId=: the "what" a new activity for this person defaults to. */
    private JsonElement defaultWhat(Http.Req r) {
        String whoId = require(r.q("whoId"), "whoId");
        JsonObject who = recordOrFail(r, whoId);
        String whatId = Json.str(Json.objAt(r.user, "defaultWhats"), whoId);
        JsonObject what = whatId != null ? store().record(whatId, orgId(r)) : null;
        if (what == null) {
            what = store().record(Store.field(who, "AccountId"), orgId(r));
        }
        if (what == null) {
            return new JsonObject();
        }
        return Json.obj("id", Json.str(what, "id"), "name", store().nameOf(what), "type", Json.str(what, "type"),
                "label", store().objectLabel(Json.str(what, "type")));
    }

    // ---- tasks ----

    private JsonElement tasks(Http.Req r) {
        String filter = r.q("filter") == null ? "today_overdue" : r.q("filter");
        String today = Store.today();
        String tomorrow = LocalDate.now().plusDays(1).toString();
        String week = LocalDate.now().plusDays(7).toString();
        long weekAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject t : store().recordsOf(orgId(r), "task")) {
            JsonObject f = Store.fields(t);
            if (!userId(r).equals(Json.str(f, "OwnerId"))) {
                continue;
            }
            boolean closed = Json.bool(f, "IsClosed", false);
            String d = Json.str(f, "ActivityDate", "");
            boolean keep;
            switch (filter) {
                case "today":
                    keep = !closed && d.equals(today);
                    break;
                case "tomorrow":
                    keep = !closed && d.equals(tomorrow);
                    break;
                case "next_7_days":
                    keep = !closed && d.compareTo(today) >= 0 && d.compareTo(week) <= 0;
                    break;
                case "overdue":
                    keep = !closed && !d.isEmpty() && d.compareTo(today) < 0;
                    break;
                case "today_overdue":
                    keep = !closed && !d.isEmpty() && d.compareTo(today) <= 0;
                    break;
                case "next_7_days_overdue":
                    keep = !closed && !d.isEmpty() && d.compareTo(week) <= 0;
                    break;
                case "recently_completed":
                    keep = closed && Json.num(t, "modified", 0) >= weekAgo;
                    break;
                default:
                    throw Http.ApiError.invalid("INVALID_FILTER", "no task filter " + filter);
            }
            if (keep) {
                list.add(t);
            }
        }
        Comparator<JsonObject> byDate = Comparator.comparing(t -> Store.field(t, "ActivityDate") == null ? "" : Store.field(t, "ActivityDate"));
        list.sort("recently_completed".equals(filter) ? byDate.reversed() : byDate);
        int pageSize = 20;
        int page = Math.max(1, r.qInt("page", 1));
        JsonArray tasks = new JsonArray();
        for (int i = (page - 1) * pageSize; i < Math.min(list.size(), page * pageSize); i++) {
            tasks.add(store().recordOut(list.get(i)));
        }
        JsonObject out = Json.obj("tasks", tasks, "count", list.size(), "page", page,
                "more", list.size() > page * pageSize, "pgsize", pageSize);
        out.addProperty("checksum", Json.checksum(out, filter));
        return cached(r, out);
    }

    /** done/<id>: marks a task completed. */
    private JsonElement done(Http.Req r, String id) {
        JsonObject task = recordOrFail(r, id);
        if (!"task".equals(Json.str(task, "type"))) {
            throw Http.ApiError.invalid("INVALID_ID", id + " is not a task");
        }
        saveRecord(r, Json.obj("id", id, "fields", Json.obj("Status", "Completed")));
        return Json.obj("id", id);
    }

    // ---- templates ----

    private boolean visible(Http.Req r, JsonObject item) {
        String org = Json.str(item, "org_id", Json.str(item, "orgId"));
        return org == null || org.equals(orgId(r));
    }

    private JsonElement templates(Http.Req r, String folderId) {
        if (folderId == null || "folders".equals(folderId)) {
            JsonArray folders = new JsonArray();
            for (JsonObject f : store().templateFolders.values()) {
                if (visible(r, f)) {
                    folders.add(Json.obj("id", Json.str(f, "id"), "name", Json.str(f, "name")));
                }
            }
            return Json.obj("folders", folders);
        }
        JsonObject folder = store().templateFolders.get(folderId);
        if (folder == null || !visible(r, folder)) {
            throw Http.ApiError.invalid("INVALID_ID", "no template folder " + folderId);
        }
        JsonArray list = new JsonArray();
        for (JsonObject t : store().templates.values()) {
            if (folderId.equals(Json.str(t, "folderId")) && visible(r, t)) {
                list.add(t.deepCopy());
            }
        }
        return Json.obj("folderId", folderId, "templates", list);
    }

    private static final Pattern MERGE_FIELD = Pattern.compile("\\{!([A-Za-z]+)\\.([A-Za-z_]+)(?:\\s*,\\s*([^}]*))?\\}");

    /** template/<id>?whoId&whatId: the template with its merge fields filled from the records. */
    private JsonElement template(Http.Req r, String id) {
        JsonObject t = store().templates.get(id);
        if (t == null || !visible(r, t)) {
            throw Http.ApiError.invalid("INVALID_ID", "no template " + id);
        }
        JsonObject who = r.q("whoId") == null ? null : recordOrFail(r, r.q("whoId"));
        JsonObject what = r.q("whatId") == null ? null : recordOrFail(r, r.q("whatId"));
        JsonObject out = t.deepCopy();
        out.addProperty("subject", merge(r, Json.str(t, "subject", ""), who, what));
        out.addProperty("body", merge(r, Json.str(t, "body", ""), who, what));
        return Json.obj("template", out);
    }

    private String merge(Http.Req r, String text, JsonObject who, JsonObject what) {
        Matcher m = MERGE_FIELD.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String object = m.group(1).toLowerCase(Locale.ROOT);
            String field = m.group(2);
            String value = null;
            if ("user".equals(object) || "sender".equals(object)) {
                JsonObject u = r.user;
                value = "Name".equals(field) ? Store.displayName(u) : Json.str(u, Character.toLowerCase(field.charAt(0)) + field.substring(1));
            } else {
                JsonObject source = null;
                if (who != null && ("recipient".equals(object) || "contact".equals(object) || "lead".equals(object))) {
                    source = who;
                } else if (what != null && object.equals(Json.str(what, "type"))) {
                    source = what;
                } else if ("account".equals(object) && who != null) {
                    source = store().record(Store.field(who, "AccountId"), orgId(r));
                }
                if (source != null) {
                    value = "Name".equals(field) ? store().nameOf(source) : Store.field(source, field);
                }
            }
            if (value == null) {
                value = m.group(3) == null ? "" : m.group(3).trim();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ---- signature extraction ----

    private static final Pattern PHONE = Pattern.compile("(\\+?\\d[\\d ().-]{6,}\\d)");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern URL = Pattern.compile("((https?://)?(www\\.)[\\w-]+(\\.[\\w-]+)+\\S*)|(https?://\\S+)");

    /**
     * extract?type=contact|lead: pulls name, title, company, phones and web site out of an
     * e-mail's signature block (the lines after the sender's name).
     */
    private JsonElement extract(Http.Req r) {
        String type = require(r.q("type"), "type").toLowerCase(Locale.ROOT);
        if (!"contact".equals(type) && !"lead".equals(type)) {
            throw Http.ApiError.invalid("INVALID_TYPE", "cannot extract a " + type);
        }
        JsonObject body = r.json();
        String text = Json.str(body, "body", "").replaceAll("(?i)<br\\s*/?>|</p>|</div>", "\n").replaceAll("<[^>]+>", "");
        String first = Json.str(body, "firstname");
        String last = Json.str(body, "lastname");
        String[] lines = text.split("\\r?\\n");
        int start = -1;
        for (int i = lines.length - 1; i >= 0; i--) {
            String l = lines[i].trim();
            if (!l.isEmpty() && (last != null && l.contains(last) || first != null && l.startsWith(first))) {
                start = i;
                break;
            }
        }
        List<String> block = new ArrayList<>();
        for (int i = Math.max(0, start < 0 ? lines.length - 6 : start + 1); i < lines.length && block.size() < 8; i++) {
            String l = lines[i].trim();
            if (!l.isEmpty()) {
                block.add(l);
            }
        }
        JsonObject out = Json.obj("FirstName", first, "LastName", last, "Email", Json.str(body, "email"));
        List<String> plain = new ArrayList<>();
        for (String l : block) {
            Matcher phone = PHONE.matcher(l);
            Matcher url = URL.matcher(l);
            Matcher mail = EMAIL.matcher(l);
            if (phone.find()) {
                String key = l.toLowerCase(Locale.ROOT).matches(".*\\b(m|mob|mobile|cell)\\b.*") ? "MobilePhone" : "Phone";
                if (!out.has(key)) {
                    out.addProperty(key, phone.group(1).trim());
                }
            } else if (mail.find()) {
                if (!out.has("Email")) {
                    out.addProperty("Email", mail.group());
                }
            } else if (url.find()) {
                out.addProperty("Website", url.group().trim());
            } else {
                plain.add(l);
            }
        }
        if (plain.size() > 0) {
            out.addProperty("Title", plain.get(0));
        }
        if (plain.size() > 1) {
            out.addProperty("lead".equals(type) ? "Company" : "AccountName", plain.get(1));
        }
        return Json.obj("type", type, "extract", out);
    }

    // ---- call intents, devices ----

    private JsonElement callIntent(Http.Req r, String method) {
        JsonObject intent = Json.objAt(r.user, "callIntent");
        if ("DELETE".equals(method)) {
            if (intent == null) {
                return Json.obj("message", "Not found");
            }
            r.user.remove("callIntent");
            return Json.obj("message", "Deleted");
        }
        get(method);
        if (intent == null) {
            return Json.obj("message", "None");
        }
        JsonObject person = store().record(Json.str(intent, "personId"), orgId(r));
        if (person == null) {
            return Json.obj("message", "None");
        }
        return Json.obj("person", Json.obj("id", Json.str(person, "id"), "type", Json.str(person, "type"),
                "name", store().nameOf(person), "phone", Json.str(intent, "phone", Store.field(person, "Phone"))),
                "message", "Found");
    }

    private JsonElement registerDevice(Http.Req r, String platform) {
        JsonObject body = r.json();
        String deviceId = require(Json.str(body, "device_id"), "device_id");
        JsonArray devices = Json.arrOrNew(r.user, "devices");
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (deviceId.equals(Json.str(devices.get(i).getAsJsonObject(), "device_id"))) {
                devices.remove(i);
            }
        }
        JsonObject d = body.deepCopy();
        d.addProperty("platform", platform);
        d.addProperty("registered", System.currentTimeMillis());
        devices.add(d);
        return UNCHANGED;
    }

    // ---- nonce, token, auths ----

    private JsonElement nonce(Http.Req r) {
        if (!"tokenAuth".equals(r.q("for"))) {
            throw Http.ApiError.invalid("INVALID_ARGUMENT", "nonce?for=tokenAuth");
        }
        String nonce = Store.token(16);
        store().nonces.put(nonce, new Object[]{r.session.id, System.currentTimeMillis()});
        return Json.obj("nonce", nonce);
    }

    private JsonElement authToken(Http.Req r) {
        String nonce = require(r.q("nonce"), "nonce");
        Object[] issued = store().nonces.remove(nonce);
        if (issued == null || !r.session.id.equals(issued[0])
                || System.currentTimeMillis() - (Long) issued[1] > NONCE_TTL) {
            throw Http.ApiError.invalid("INVALID_NONCE", "unknown, used or expired nonce");
        }
        String token = Store.token(24);
        store().tokens.put(token, new Object[]{userId(r), System.currentTimeMillis()});
        return Json.obj("token", token);
    }

    /** auth: {"auths":{provider:{email:[scopes]}}}, the accounts the CRM side may act for. */
    private JsonElement auths(Http.Req r) {
        return Json.obj("auths", Json.objOrNew(r.user, "auths").deepCopy());
    }

    private JsonElement claimAuth(Http.Req r) {
        String provider = require(r.q("identityProvider"), "identityProvider");
        String hash = require(r.q("secureHash"), "secureHash");
        JsonObject pending = store().pendingAuths.get(hash);
        if (pending == null || !provider.equalsIgnoreCase(Json.str(pending, "identityProvider"))) {
            throw Http.ApiError.invalid("INVALID_SECURE_HASH", "nothing to claim for this hash");
        }
        store().pendingAuths.remove(hash);
        String email = Json.str(pending, "email");
        JsonArray scopes = Json.arrOrNew(pending, "scopes").deepCopy();
        Json.objOrNew(Json.objOrNew(r.user, "auths"), provider.toLowerCase(Locale.ROOT)).add(email, scopes);
        return Json.obj("auths", Json.obj("identityProvider", provider, "email", email, "scopes", scopes));
    }

    /** exchange: records an Exchange mailbox the CRM side may use; the app reads back googleId. */
    private JsonElement exchange(Http.Req r) {
        JsonObject body = r.json();
        String email = Json.str(body, "email");
        if (email == null) {
            email = Json.str(body, "emailAddress", Json.str(body, "username"));
        }
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw Http.ApiError.invalid("INVALID_EMAIL_ADDRESS", "an e-mail address is required");
        }
        String server = Json.str(body, "server", Json.str(body, "host"));
        JsonArray scopes = new JsonArray();
        scopes.add(server == null ? "ews" : server);
        Json.objOrNew(Json.objOrNew(r.user, "auths"), "exchange").add(email.toLowerCase(Locale.ROOT), scopes);
        return Json.obj("googleId", email.toLowerCase(Locale.ROOT));
    }

    private JsonElement googleCalendars(Http.Req r) {
        JsonArray calendars = new JsonArray();
        JsonObject google = Json.objAt(Json.objAt(r.user, "auths"), "google");
        if (google != null) {
            boolean first = true;
            for (String email : google.keySet()) {
                calendars.add(Json.obj("id", email, "summary", email, "name", email, "primary", first,
                        "accessRole", "owner"));
                first = false;
            }
        }
        return Json.obj("calendars", calendars);
    }

    // ---- drafts ----

    private JsonElement saveGmailDraft(Http.Req r) {
        JsonObject body = r.json();
        String message = require(Json.str(body, "message"), "message");
        String draftId = Json.str(body, "draftId");
        if (draftId == null || draftId.isEmpty()) {
            draftId = "r" + Store.token(8);
        }
        store().gmailDrafts.put(draftId, Json.obj("draftId", draftId, "accountId", Json.str(body, "accountId"),
                "userId", userId(r), "size", message.length(), "updated", System.currentTimeMillis()));
        return Json.obj("saved", true, "draftId", draftId);
    }

    private JsonElement drafts(Http.Req r, List<String> s) {
        String id = arg(s, 1);
        String action = arg(s, 2);
        switch (action) {
            case "update": {
                post(r.method);
                JsonObject body = r.json();
                JsonObject d = store().drafts.get(id);
                if (d == null) {
                    d = Json.obj("messageId", id, "userId", userId(r));
                    store().drafts.put(id, d);
                } else if (!userId(r).equals(Json.str(d, "userId"))) {
                    throw Http.ApiError.invalid("INVALID_ID", "no draft " + id);
                }
                for (String k : List.of("pendingFlightPlanId", "setDefaultWhat", "subject", "templateId",
                        "whatId", "whoId", "draftId", "accountId")) {
                    if (body.has(k)) {
                        d.add(k, body.get(k));
                    }
                }
                return Json.obj("draft", draftOut(d));
            }
            case "delete": {
                post(r.method);
                JsonObject d = store().drafts.get(id);
                boolean deleted = d != null && userId(r).equals(Json.str(d, "userId"));
                if (deleted) {
                    store().drafts.remove(id);
                }
                return Json.obj("deleted", deleted);
            }
            case "fetch": {
                get(r.method);
                JsonObject d = null;
                if (r.query.containsKey("byGmailDraftId")) {
                    for (JsonObject x : store().drafts.values()) {
                        if (id.equals(Json.str(x, "draftId"))) {
                            d = x;
                        }
                    }
                } else {
                    d = store().drafts.get(id);
                }
                if (d == null || !userId(r).equals(Json.str(d, "userId"))) {
                    return new JsonObject();
                }
                JsonObject out = Json.obj("draft", draftOut(d));
                Integer flightId = server.flightPlans.flightOfMessage(Json.str(d, "messageId"));
                if (flightId != null) {
                    out.add("flight", server.flightPlans.flightOut(store().flights.get(flightId), false));
                }
                return out;
            }
            default:
                throw new Http.ApiError(404, "NOT_FOUND", "no drafts action " + action);
        }
    }

    private static JsonObject draftOut(JsonObject d) {
        JsonObject out = d.deepCopy();
        out.remove("userId");
        return out;
    }

    // ---- admin/services/mxlookup.php ----

    /** Not in the envelope: the app reads host_type from the top level. */
    Http.Reply mxLookup(Http.Req r) {
        String domain = r.q("domain");
        if (domain == null || domain.trim().isEmpty()) {
            return Http.Reply.json(Json.obj("success", false, "error", "missing domain"));
        }
        String type = store().mx.get(domain.trim().toLowerCase(Locale.ROOT));
        return Http.Reply.json(Json.obj("success", true, "domain", domain.trim(), "host_type", type == null ? "other" : type));
    }
}
