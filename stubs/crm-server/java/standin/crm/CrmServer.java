/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client
 * (com.garnelin.cirrusinsight.crm.CrmClient, CookieStore, CrmHelper) sends and reads.
 *
 * CrmServer: HTTPS on 127.0.0.1 only, with a certificate made at run time (see Certificates).
 * Serves the browser sign-in that ends in the app's redirect, the session cookies and the
 * X-Csrf-Token check, services/... in the CRM's envelope, admin/services/mxlookup.php, a tracking
 * host under /t/ and a small Salesforce-like host under /sfdc/. Data comes from
 * stubs/crm-server/seed.json and changes in memory with what clients post.
 *
 * Start:  mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.crm.CrmServer
 *         (optional args: port, default 8443). In tests: CrmServer.start(0), then
 *         CrmServer.trustStandInCertificate() and the app's "Custom server" setting
 *         (prefs crmServerType 3, crmServerOtherAuthority = server.getAuthority()).
 */
package standin.crm;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class CrmServer {

    /**
     * Scheme of the sign-in redirect (<scheme>://salesforceLogin?... or <scheme>://login?...). It
     * must equal the scheme of CrmSignInActivity's VIEW intent filter in the manifest; override
     * with -Dcrm.standin.scheme=... if the manifest uses another.
     */
    public static final String DEFAULT_REDIRECT_SCHEME = "cirrusinsight";

    private final HttpsServer server;
    private final ExecutorService pool;
    private final Object lock = new Object();
    private final boolean verbose;
    volatile Store store;
    final Services services;
    final Pages pages;
    final FlightPlans flightPlans;
    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    private CrmServer(int port, boolean verbose) throws IOException {
        this.verbose = verbose;
        this.store = new Store(Store.findSeed());
        this.services = new Services(this);
        this.pages = new Pages(this);
        this.flightPlans = new FlightPlans(this);
        Certificates certificates = Certificates.get();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(certificates.serverContext()));
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "crm-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
    public static CrmServer start(int port) throws IOException {
        return new CrmServer(port, Boolean.getBoolean("crm.standin.verbose"));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:<port>", the value for the app's crmServerOtherAuthority setting. */
    public String getAuthority() {
        return "127.0.0.1:" + getPort();
    }

    public String getBaseUrl() {
        return "https://" + getAuthority();
    }

    /** The value for the app's crmServerOtherTracking setting: pixel and link host under /t. */
    public String getTrackingBaseUrl() {
        return getBaseUrl() + "/t";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Drops every change, session and logged request and reloads the seed file. */
    public void reset() throws IOException {
        synchronized (lock) {
            store = new Store(store.seedPath);
        }
        requests.clear();
    }

    // ---- trust, for tests and clients ----

    /** PKCS12 trust store holding the stand-in's certificate (and the JDK's CA certificates). */
    public static Path trustStorePath() {
        return Certificates.get().trustStore;
    }

    public static String trustStorePassword() {
        return Certificates.STORE_PASSWORD;
    }

    public static String trustStoreType() {
        return Certificates.STORE_TYPE;
    }

    /** The certificate as PEM, e.g. for curl --cacert. */
    public static Path certificatePem() {
        return Certificates.get().pem;
    }

    /** An SSLContext that trusts the stand-in. */
    public static SSLContext clientSslContext() {
        return Certificates.get().clientContext();
    }

    /**
     * Makes this JVM trust the stand-in (javax.net.ssl.trustStore* properties, default SSLContext
     * and HttpsURLConnection socket factory). Call before the app's first HTTPS request.
     */
    public static void trustStandInCertificate() {
        Certificates.get().installAsDefault();
    }

    public static String redirectScheme() {
        return System.getProperty("crm.standin.scheme", DEFAULT_REDIRECT_SCHEME);
    }

    // ---- helpers for tests: the same browser round trip a person makes ----

    /**
     * Posts the sign-in form of loginPath ("/sfdcLogin", "/login", "/" ...) and returns the
     * redirect the app receives, e.g. cirrusinsight://salesforceLogin?PHPSESSID=..&ci_auth=..&user=..
     * Returns null when the credentials are refused.
     */
    public String signIn(String loginPath, String username, String password) throws IOException {
        URL url = new URL(getBaseUrl() + (loginPath.startsWith("/") ? loginPath : "/" + loginPath));
        HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        c.setSSLSocketFactory(clientSslContext().getSocketFactory());
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "username=" + URLEncoder.encode(username, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = c.getResponseCode();
        String location = c.getHeaderField("Location");
        c.disconnect();
        return status == HttpURLConnection.HTTP_MOVED_TEMP ? location : null;
    }

    /** "METHOD /path?query" of every request received so far, oldest first. */
    public List<String> requests() {
        return requests;
    }

    /** Ends every session, so the next service call gets 401 (session expired). */
    public void expireSessions() {
        synchronized (lock) {
            store.sessions.clear();
        }
    }

    /** Marks an org's CRM instance as down (409 SFDC_INSTANCE_DOWN) or back up. */
    public void setInstanceDown(String orgId, boolean down) {
        synchronized (lock) {
            store.orgs.get(orgId).addProperty("instanceDown", down);
        }
    }

    /** Sets an org's daily request limit (412 REQUEST_LIMIT_EXCEEDED beyond it). */
    public void setDailyRequestLimit(String orgId, int limit) {
        synchronized (lock) {
            store.orgs.get(orgId).addProperty("dailyRequestLimit", limit);
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange exchange) {
        Http.Reply reply;
        String what = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(what);
        try {
            Http.Req req = new Http.Req(exchange);
            synchronized (lock) {
                reply = route(req);
            }
        } catch (Throwable t) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            System.err.println("crm stand-in: " + what + " failed\n" + sw);
            JsonObject body = Json.obj("success", false, "statusCode", 500,
                    "responseData", Json.obj("errorCode", "SERVER_ERROR", "message", String.valueOf(t)),
                    "accountInfo", true);
            reply = Http.Reply.json(body);
            reply.status = 500;
        }
        if (verbose) {
            System.out.println("crm stand-in: " + what + " -> " + reply.status);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            for (Map.Entry<String, List<String>> h : reply.headers.entrySet()) {
                for (String v : h.getValue()) {
                    exchange.getResponseHeaders().add(h.getKey(), v);
                }
            }
            boolean head = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
            exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
    }

    private Http.Reply route(Http.Req req) {
        String p = req.path;
        if (p.equals("/services") || p.startsWith("/services/")) {
            return services.handle(req);
        }
        if (p.equals("/admin/services/mxlookup.php")) {
            return services.mxLookup(req);
        }
        if (p.startsWith("/t/")) {
            return pages.tracking(req);
        }
        if (p.startsWith("/sfdc/")) {
            return pages.sfdc(req);
        }
        if (p.equals("/logout")) {
            return pages.logout(req);
        }
        if (Pages.isSignInPath(p)) {
            return pages.signIn(req);
        }
        return Http.Reply.html(404, "<!doctype html><title>Not found</title><p>The CRM stand-in does not serve "
                + Http.escapeHtml(p) + ".</p>");
    }

    // ---- command line ----

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        System.setProperty("crm.standin.verbose", System.getProperty("crm.standin.verbose", "true"));
        CrmServer s = start(port);
        System.out.println("CRM stand-in listening on " + s.getBaseUrl());
        System.out.println("  app setting \"Custom server\": crmServerType 3, crmServerOtherAuthority "
                + s.getAuthority() + ", crmServerOtherTracking " + s.getTrackingBaseUrl());
        System.out.println("  sign-in page: " + s.getBaseUrl() + "/sfdcLogin (redirects to "
                + redirectScheme() + "://salesforceLogin?...)");
        System.out.println("  certificate (curl --cacert): " + certificatePem());
        System.out.println("  trust store: " + trustStorePath() + " (" + trustStoreType() + ", password "
                + trustStorePassword() + ")");
        System.out.println("  seed data: " + s.store.seedPath);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
