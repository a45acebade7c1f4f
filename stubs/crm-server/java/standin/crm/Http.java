/*
 * Stand-in for the CRM server (https://<authority>/services/...), which can't be had.
 * Not the vendor's code: a small replacement written from what the app's client sends and reads.
 *
 * Http: the request as the handlers see it, the reply they give back, and the error they throw.
 */
package standin.crm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {

    private Http() {
    }

    /** An error the CRM reports inside its envelope: statusCode plus responseData.errorCode. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        /** 406, which the app turns into 1002 and, for record saves, shows the errorCode. */
        static ApiError invalid(String code, String message) {
            return new ApiError(406, code, message);
        }
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        static Reply json(JsonElement element) {
            Reply r = new Reply();
            r.body = Json.write(element).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply html(int status, String html) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = "text/html; charset=utf-8";
            r.body = html.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply redirect(String location, String html) {
            Reply r = html(302, html);
            r.header("Location", location);
            return r;
        }

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    static final class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        /** Decoded path segments, without empty ones. */
        final List<String> segments;
        final Map<String, List<String>> query;
        final byte[] body;
        Store.Session session;
        JsonObject user;
        JsonObject org;
        /** services/id and services/refresh always carry the account info. */
        boolean alwaysAccountInfo;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            this.path = exchange.getRequestURI().getPath();
            List<String> segs = new ArrayList<>();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    segs.add(s);
                }
            }
            this.segments = Collections.unmodifiableList(segs);
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        String q(String name) {
            List<String> values = query.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qAll(String name) {
            List<String> values = query.get(name);
            return values == null ? Collections.emptyList() : values;
        }

        int qInt(String name, int fallback) {
            String v = q(name);
            try {
                return v == null ? fallback : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * The app posts JSON two ways: as is, or URL-encoded whole (CrmClient.urlEncode, and
         * Uri.encode in the scheduling client). Both are accepted.
         */
        JsonObject json() {
            String text = bodyText().trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            if (!text.startsWith("{") && !text.startsWith("[")) {
                text = URLDecoder.decode(text, StandardCharsets.UTF_8).trim();
            }
            try {
                JsonElement e = Json.parse(text);
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException e) {
                // reported below
            }
            throw ApiError.invalid("JSON_PARSER_ERROR", "the request body is not a JSON object");
        }

        Map<String, List<String>> form() {
            return parseForm(bodyText());
        }
    }

    static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.computeIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), x -> new ArrayList<>())
                    .add(URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String first(Map<String, List<String>> form, String name) {
        List<String> v = form.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** Cookie header "a=1; b=2; " as a map. */
    static Map<String, String> cookies(String header) {
        Map<String, String> out = new LinkedHashMap<>();
        if (header != null) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    out.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
        return out;
    }

    /** One file part of a multipart/form-data body: its name, file name, type and bytes. */
    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;
    }

    static List<Part> multipart(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            return parts;
        }
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return parts;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            int dataEnd = next - 2; // the CRLF before the delimiter
            part.data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            parts.add(part);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        for (String p : header.split(";")) {
            p = p.trim();
            if (p.startsWith(name + "=")) {
                return p.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
