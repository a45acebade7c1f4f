/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * Pages: what a browser sees.
 *  - Sign-in pages at the URLs CrmServers.getLoginUrl builds (/sfdcLogin, /sfdcLoginServer,
 *    /sfdcPartnerLogin, /login?isMobile=1, /). Posting the form with a seeded user's name and
 *    password opens a session and redirects to <scheme>://salesforceLogin?PHPSESSID=..&ci_auth=..
 *    &user=.. (host "login" for /login and /), values Base64, as CookieStore.handleLogin parses.
 *  - /logout ends the session named by the cookies.
 *  - /t/track?guid=&userid= (open pixel) and /t/<guid>/<link_id> (tracked link): the tracking host
 *    the app writes into outgoing mail when crmServerOtherTracking is <base>/t.
 *  - /sfdc/...: the account's SfdcRootUrl: secur/frontdoor.jsp takes a token from services/auth,
 *    apex/<page> and /<recordId> show small pages.
 */
package standin.crm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Pages {

    private static final Set<String> SIGN_IN_PATHS = Set.of("/", "/sfdcLogin", "/sfdcLoginServer",
            "/sfdcPartnerLogin", "/login");

    /** 1x1 transparent GIF. */
    private static final byte[] PIXEL = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    private final CrmServer server;

    Pages(CrmServer server) {
        this.server = server;
    }

    private Store store() {
        return server.store;
    }

    static boolean isSignInPath(String path) {
        return SIGN_IN_PATHS.contains(path);
    }

    // ---- sign-in ----

    Http.Reply signIn(Http.Req r) {
        if ("POST".equals(r.method)) {
            Map<String, List<String>> form = r.form();
            String username = Http.first(form, "username");
            String password = Http.first(form, "password");
            JsonObject user = username == null ? null : store().userByUsername(username.trim());
            if (user == null || password == null || !password.equals(Json.str(user, "password"))) {
                return Http.Reply.html(200, page(r, "Wrong user name or password."));
            }
            String type = r.path.startsWith("/sfdc") ? "insight" : "/login".equals(r.path) ? "google" : "office";
            Store.Session s = new Store.Session(Store.token(13), Store.token(20), Store.token(16),
                    Json.str(user, "id"), type);
            store().sessions.put(s.id, s);
            String host = r.path.startsWith("/sfdc") ? "salesforceLogin" : "login";
            String location = CrmServer.redirectScheme() + "://" + host
                    + "?PHPSESSID=" + b64(s.id) + "&ci_auth=" + b64(s.ciAuth) + "&user=" + b64(s.userToken);
            Http.Reply reply = Http.Reply.redirect(location, "<!doctype html><title>Signed in</title>"
                    + "<p>Signed in. <a href=\"" + Http.escapeHtml(location) + "\">Return to the app</a>.</p>");
            reply.header("Set-Cookie", "PHPSESSID=" + s.id + "; Path=/; Secure; HttpOnly");
            reply.header("Set-Cookie", "ci_auth=" + s.ciAuth + "; Path=/; Secure; HttpOnly");
            reply.header("Set-Cookie", "user=" + s.userToken + "; Path=/; Secure; HttpOnly");
            return reply;
        }
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) {
            return Http.Reply.html(405, "<!doctype html><p>Method not allowed.</p>");
        }
        return Http.Reply.html(200, page(r, null));
    }

    /** Base64 (standard alphabet, padded), percent-encoded for the query. */
    private static String b64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8))
                .replace("+", "%2B").replace("/", "%2F").replace("=", "%3D");
    }

    private static String page(Http.Req r, String error) {
        String title;
        switch (r.path) {
            case "/sfdcLoginServer":
                title = "Sign in with your company's single sign-on";
                break;
            case "/sfdcPartnerLogin":
                title = "Sign in to the partner community";
                break;
            case "/login":
                title = "Sign in with Google";
                break;
            case "/":
                title = "Sign in with Office 365";
                break;
            default:
                title = "1".equals(r.q("sandbox")) ? "Sign in to your sandbox" : "Sign in to the CRM";
                break;
        }
        String action = r.path + (r.exchange.getRequestURI().getRawQuery() == null ? ""
                : "?" + r.exchange.getRequestURI().getRawQuery());
        return "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + "<p><small>CRM stand-in (local test server)</small></p>"
                + (error == null ? "" : "<p role=\"alert\" style=\"color:#b00\">" + Http.escapeHtml(error) + "</p>")
                + "<form method=\"post\" action=\"" + Http.escapeHtml(action) + "\">"
                + "<label>User name <input name=\"username\" type=\"email\" autocomplete=\"username\"></label><br>"
                + "<label>Password <input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label><br>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    Http.Reply logout(Http.Req r) {
        Store.Session s = server.services.session(r);
        if (s != null) {
            store().sessions.remove(s.id);
        }
        return Http.Reply.json(Json.obj("success", true, "statusCode", 200, "responseData", s != null,
                "accountInfo", true));
    }

    // ---- tracking host ----

    Http.Reply tracking(Http.Req r) {
        List<String> seg = r.segments; // "t", ...
        long now = System.currentTimeMillis();
        if (seg.size() == 2 && "track".equals(seg.get(1))) {
            JsonObject m = store().tracked.get(r.q("guid"));
            if (m != null && Json.str(m, "userId", "").equals(r.q("userid")) && Json.bool(m, "tracked", true)) {
                Json.arrOrNew(m, "events").add(event(r, "email_open", now, null));
            }
            Http.Reply reply = new Http.Reply();
            reply.contentType = "image/gif";
            reply.body = PIXEL;
            return reply;
        }
        if (seg.size() == 3) {
            JsonObject m = store().tracked.get(seg.get(1));
            JsonObject link = m == null ? null : Json.objAt(Json.objAt(m, "links"), seg.get(2));
            String href = Json.str(link, "href");
            if (href != null && (href.startsWith("http://") || href.startsWith("https://") || href.startsWith("mailto:"))) {
                Json.arrOrNew(m, "events").add(event(r, "link_open", now, seg.get(2)));
                return Http.Reply.redirect(href, "<!doctype html><a href=\"" + Http.escapeHtml(href) + "\">continue</a>");
            }
        }
        return Http.Reply.html(404, "<!doctype html><title>Not found</title><p>No such tracked link.</p>");
    }

    private static JsonObject event(Http.Req r, String type, long at, String link) {
        String agent = r.header("User-Agent");
        String ua = agent == null ? "" : agent.toLowerCase(Locale.ROOT);
        String device = ua.contains("iphone") ? "iPhone" : ua.contains("android") ? "Android"
                : ua.contains("mac os") ? "Mac" : ua.contains("windows") ? "Windows" : ua.isEmpty() ? "Unknown" : "Other";
        String deviceType = ua.contains("mobile") || ua.contains("iphone") || ua.contains("android") ? "mobile" : "desktop";
        return Json.obj("type", type, "created_at", at, "link", link, "device", device, "device_type", deviceType,
                "location", "Unknown", "ip_address", r.exchange.getRemoteAddress().getAddress().getHostAddress());
    }

    // ---- the account's Salesforce root (SfdcRootUrl = <base>/sfdc) ----

    Http.Reply sfdc(Http.Req r) {
        List<String> seg = r.segments.subList(1, r.segments.size());
        if (seg.size() == 2 && "secur".equals(seg.get(0)) && "frontdoor.jsp".equals(seg.get(1))) {
            Map<String, List<String>> form = "POST".equals(r.method) ? r.form() : r.query;
            // Salesforce's own frontdoor.jsp takes a Salesforce session id as sid. This stub
            // accepts only a token that services/auth issued less than TOKEN_TTL ago, and sets
            // that same token as the sid cookie.
            String sid = Http.first(form, "sid");
            Object[] issued = sid == null ? null : store().tokens.get(sid);
            if (issued == null || System.currentTimeMillis() - (Long) issued[1] > Services.TOKEN_TTL) {
                return Http.Reply.html(401, "<!doctype html><title>Session expired</title><p>Invalid or expired session.</p>");
            }
            String ret = Http.first(form, "retURL");
            // Salesforce redirects to retURL once frontdoor.jsp accepts the session. This stub
            // instead answers 200 and offers retURL only as a Continue link.
            Http.Reply reply = Http.Reply.html(200, "<!doctype html><title>Signed in</title><p>Signed in.</p>"
                    + (ret == null ? "" : "<p><a href=\"" + Http.escapeHtml(ret) + "\">Continue</a></p>"));
            reply.header("Set-Cookie", "sid=" + sid + "; Path=/sfdc; Secure; HttpOnly");
            return reply;
        }
        String userId = sfdcUser(r);
        if (userId == null) {
            return Http.Reply.html(401, "<!doctype html><title>Sign in</title><p>Not signed in to the CRM.</p>");
        }
        JsonObject user = store().users.get(userId);
        // Salesforce renders the named Visualforce page at apex/<page>. This stub only echoes the
        // page name and the id query value.
        if (seg.size() == 2 && "apex".equals(seg.get(0))) {
            return Http.Reply.html(200, "<!doctype html><title>" + Http.escapeHtml(seg.get(1)) + "</title><h1>"
                    + Http.escapeHtml(seg.get(1)) + "</h1><p>Inbox app page for record "
                    + Http.escapeHtml(r.q("id")) + ".</p>");
        }
        // Salesforce shows the record's detail page at /<recordId>. This stub lists the record's
        // stored fields as a plain table, and only for records in the signed-in user's org.
        if (seg.size() == 1) {
            JsonObject rec = store().record(seg.get(0), Json.str(user, "orgId"));
            if (rec != null) {
                StringBuilder rows = new StringBuilder();
                for (Map.Entry<String, JsonElement> e : Store.fields(rec).entrySet()) {
                    rows.append("<tr><th>").append(Http.escapeHtml(e.getKey())).append("</th><td>")
                            .append(Http.escapeHtml(e.getValue().isJsonPrimitive() ? e.getValue().getAsString()
                                    : Json.write(e.getValue()))).append("</td></tr>");
                }
                return Http.Reply.html(200, "<!doctype html><title>" + Http.escapeHtml(store().nameOf(rec))
                        + "</title><h1>" + Http.escapeHtml(store().nameOf(rec)) + "</h1><table>" + rows + "</table>");
            }
        }
        return Http.Reply.html(404, "<!doctype html><title>Not found</title><p>No such page.</p>");
    }

    /** The user behind the sid cookie that frontdoor.jsp set, while its token is valid. */
    private String sfdcUser(Http.Req r) {
        String sid = Http.cookies(r.header("Cookie")).get("sid");
        Object[] issued = sid == null ? null : store().tokens.get(sid);
        if (issued == null || System.currentTimeMillis() - (Long) issued[1] > Services.TOKEN_TTL) {
            return null;
        }
        return (String) issued[0];
    }
}
