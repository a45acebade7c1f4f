/*
 * Builds an HTTP request with chained setters. execute() then sends it through HttpURLConnection
 * and wraps the connection in a ConnectionResponse, inside an HttpResponse that also holds this
 * request. The request keeps the parser, the response headers holder and the logging settings for
 * whoever reads that HttpResponse. ConnectionResponse reads the status code and counts the header
 * fields once, when it is built. It then answers everything else straight from the connection
 * until disconnect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/** One HTTP request: method, URL, headers, body and the parser of its response; execute() sends it. */
public final class DataSink {
    private final String requestMethod;
    private final String url;
    /**
     * Insertion order is kept, so headers reach the connection in the order they were added;
     * setting a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final ResponseHeaders responseHeaders = new ResponseHeaders();
    private BodyWriter content;
    private String contentType;
    private StreamParser parser;
    private boolean loggingEnabled = true;
    /**
     * 16384; no setter here changes it.
     */
    private int loggingLimit = 0x4000;

    public DataSink(String requestMethod, String url) {
        this.requestMethod = Preconditions.checkNotNull(requestMethod);
        this.url = Preconditions.checkNotNull(url);
    }

    /**
     * A null content sends no body, and the content type is used only when content is set.
     */
    public DataSink setContent(BodyWriter content, String contentType) {
        this.content = content;
        this.contentType = contentType;
        return this;
    }

    public DataSink setHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public DataSink setParser(StreamParser parser) {
        this.parser = parser;
        return this;
    }

    public DataSink setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
        return this;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public String getUrl() {
        return url;
    }

    public ResponseHeaders getResponseHeaders() {
        return responseHeaders;
    }

    public StreamParser getParser() {
        return parser;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public int getLoggingLimit() {
        return loggingLimit;
    }

    /** Sends the request; PATCH goes as POST with X-HTTP-Method-Override, which HttpURLConnection needs. */
    public HttpResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only the exact upper-case string matches. Any other name goes to setRequestMethod, which
        // throws ProtocolException for a method it does not support.
        if ("PATCH".equals(requestMethod)) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
        } else {
            connection.setRequestMethod(requestMethod);
        }
        // Headers are set after the method override, so a header named X-HTTP-Method-Override
        // replaces it.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (content != null) {
            connection.setDoOutput(true);
            if (contentType != null) {
                // Set after the custom headers, so it wins over a Content-Type given through
                // setHeader.
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Closing the stream ends the body before the response is read; a writer that fails
            // throws out of execute.
            try (OutputStream out = connection.getOutputStream()) {
                content.writeTo(out);
            }
        }
        return new HttpResponse(this, new ConnectionResponse(connection));
    }

    private static final class ConnectionResponse extends LowLevelResponse {
        private final HttpURLConnection connection;
        private final int statusCode;
        private int headerCount;

        ConnectionResponse(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            // getResponseCode sends the request and waits for the status; it gives -1 when no
            // valid HTTP status can be read.
            this.statusCode = connection.getResponseCode();
            // Field 0 is the status line; headers follow until both key and value run out.
            while (connection.getHeaderFieldKey(headerCount + 1) != null
                    || connection.getHeaderField(headerCount + 1) != null) {
                // For example, with three header fields, indexes 1 to 3 are non-null and index 4
                // is null for both key and value, so the count is 3.
                headerCount++;
            }
        }

        @Override
        public InputStream getContent() throws IOException {
            // From 400 up the body is read from the error stream, which can be null; below 400 the
            // normal input stream is used.
            return statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        }

        @Override
        public String getContentEncoding() {
            return connection.getContentEncoding();
        }

        @Override
        public String getContentType() {
            return connection.getContentType();
        }

        @Override
        public String getStatusLine() {
            return connection.getHeaderField(0);
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getReasonPhrase() {
            try {
                return connection.getResponseMessage();
            } catch (IOException e) {
                // A failure to read the message gives null instead of an exception.
                return null;
            }
        }

        @Override
        public int getHeaderCount() {
            return headerCount;
        }

        @Override
        public String getHeaderName(int index) {
            // Index 0 here maps to field 1 of the connection, skipping the status line, so valid
            // indexes run from 0 to getHeaderCount() - 1.
            return connection.getHeaderFieldKey(index + 1);
        }

        @Override
        public String getHeaderValue(int index) {
            return connection.getHeaderField(index + 1);
        }

        @Override
        public void disconnect() {
            connection.disconnect();
        }
    }
}
