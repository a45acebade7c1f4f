package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

/**
 * The content stream is taken from rawResponse at most once. Later calls reuse it, even after it
 * has been closed.
 */
public final class HttpResponse {

    /**
     * Whether the response may be logged at {@link Level#CONFIG} level.
     */
    private boolean loggingEnabled;

    /**
     * Low-level HTTP response.
     */
    LowLevelResponse rawResponse;
    
    /** Media type or {@code null} for none. */
    private final MediaType2 mediaType;

    /**
     * Status code of the response.
     */
    private final int statusCode;

    /** Status message of the response or {@code null} if not specified. */
    private final String reasonPhrase;

    /**
     * Content-encoding or {@code null} for none.
     */
    private final String contentEncoding;

    /**
     * Content of the response, or {@code null} for none.
     */
    private InputStream stream;

    /** Whether the content stream has been retrieved. */
    private boolean streamConsumed;

    /**
     * Limit handed to the logging input stream.
     */
    private int bufferSize;

    /** Request associated with this response. */
    private final DataSink request;

    /**
     * Content-Type of the response, or {@code null} for none.
     */
    private final String contentType;

    HttpResponse(final DataSink request,
                 final LowLevelResponse rawResponse) throws IOException {

        this.request = request;

        bufferSize = request.getLoggingLimit();
        loggingEnabled = request.isLoggingEnabled();

        this.rawResponse = rawResponse;

        contentEncoding = rawResponse.getContentEncoding();

        int processedStatusCode = rawResponse.getStatusCode();
        // Negative status codes are stored as 0.
        statusCode = processedStatusCode < 0 ? 0 : processedStatusCode;

        reasonPhrase = rawResponse.getReasonPhrase();

        StringBuilder logBuffer = null;

        final String LOG_SEPARATOR = LineSeparators.LINE_SEPARATOR;
        final Logger internalLogger = LogHolder.LOGGER;
        String contentType;
        // Logging needs both the request's flag and the logger at CONFIG. When off, logBuffer
        // stays null and is passed to readFrom as null.
        boolean logContent = loggingEnabled && internalLogger.isLoggable(Level.CONFIG);

        if (logContent) {
            logBuffer = new StringBuilder();
            logBuffer.append("-------------- RESPONSE --------------")
                     .append(LOG_SEPARATOR);

            String statusLine = rawResponse.getStatusLine();

            if (statusLine != null) {
                logBuffer.append(statusLine);
            } else {
                logBuffer.append(statusCode);
                if (reasonPhrase != null) {
                    logBuffer.append(' ').append(reasonPhrase);
                }
            }
            logBuffer.append(LOG_SEPARATOR);
        }

        request.getResponseHeaders().readFrom(rawResponse, logBuffer);

        // This fallback reads the same ResponseHeaders filled by readFrom above, so it must come
        // after that call.
        contentType = rawResponse.getContentType();
        if (contentType == null) {
            contentType = request.getResponseHeaders().getContentType();
        }

        this.contentType = contentType;
        mediaType = (this.contentType == null) ? null : new MediaType2(this.contentType);

        // Logged last so the record includes whatever readFrom appended after the status line.
        if (logContent) {
            internalLogger.config(logBuffer.toString());
        }
    }

    /**
     * Returns whether the response has a message body; if it has none, the
     * response is consumed.
     *
     * @throws IOException I/O exception
     */
    private boolean canHaveBody() throws IOException {
        final int code = getStatusCode();
        final DataSink request = getRequest();
        // HEAD, 1xx, 204 and 304 have no body. A status stored as 0 counts as possibly having one.
        if (!request.getRequestMethod().equals("HEAD")
              && code / 100 != 1 && code != 204 && code != 304) {
            return true;
        }
        // If we can't have a body, consume the response:
        consume();
        return false;
    }

    /**
     * Closes the connection with the HTTP server.
     *
     * @throws IOException I/O exception
     */
    public void close() throws IOException {
        // consume must come first, since it may still call rawResponse.getContent before the
        // disconnect.
        consume();
        rawResponse.disconnect();
    }

    /**
     * Returns the content of the HTTP response (optionally {@link
     * GZIPInputStream GZIP decompressed}) or {@code null} for none.
     */
    public InputStream getInputStream() throws IOException {
        
        if (!streamConsumed) {
            InputStream lowLevelResponseContent = rawResponse.getContent();
            
            if (lowLevelResponseContent != null) {
                try {
                    // gzip encoding wraps compressed stream
                    if (this.contentEncoding != null
                            && this.contentEncoding.contains("gzip")) {
                        lowLevelResponseContent = new GZIPInputStream(lowLevelResponseContent);
                    }

                    // logging (wraps content with LoggingInputStream)
                    Logger internalLogger = LogHolder.LOGGER;
                    boolean isLevelConfig = loggingEnabled
                            && internalLogger.isLoggable(Level.CONFIG);
                            
                    // The logging wrapper sits outside the decompressor, so it sees decoded bytes.
                    final InputStream responseContent = isLevelConfig
                            ? new LoggingInputStream(lowLevelResponseContent, internalLogger, Level.CONFIG, bufferSize)
                            : lowLevelResponseContent;

                    this.stream = responseContent;
                    // Cleared so the finally block closes only a stream that was not handed out.
                    lowLevelResponseContent = null;
                } catch (final EOFException e) {
                    // the stream is closed below
                } finally {
                    if (lowLevelResponseContent != null) {
                        lowLevelResponseContent.close();
                    }
                }
            }
            // Skipped when an exception other than EOFException escapes, so a later call asks
            // rawResponse for the content again.
            streamConsumed = true;
        }
        return stream;
    }

    /**
     * Returns the {@link Charset} specified in the {@code Content-Type} of this
     * response or {@link Charsets#DEFAULT} for none.
     */
    public Charset getCharset() {
        return mediaType == null || mediaType.getCharset() == null
                ?  Charsets.DEFAULT
                        : mediaType.getCharset();
    }

    /** Returns the HTTP {@code Content-Type} or {@code null} for none. */
    public String getContentType() {
        return contentType;
    }

    /** Returns the HTTP headers. */
    public ResponseHeaders getConfig() {
        return request.getResponseHeaders();
    }

    /**
     * Returns the media type of the HTTP {@code Content-Type} header or
     * {@code null} for none.
     */
    public MediaType2 getMediaType() {
        return mediaType;
    }

    /** Returns the associated HTTP request. */
    public DataSink getRequest() {
        return request;
    }

    /** Returns the status code. */
    public int getStatusCode() {
        return statusCode;
    }

    /** Returns the status message from the first line of the HTTP response. */
    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /**
     * Closes the content stream of this response, if there is one.
     *
     * @throws IOException I/O exception
     */
    public void consume() throws IOException {
        // An unfetched stream is fetched just to be closed, so getInputStream afterwards returns
        // the closed stream.
        InputStream stream = getInputStream();
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Returns whether {@link StatusCodes#isEmpty(int)} holds for the status code.
     */
    public boolean isEmptyStatus() {
        return StatusCodes.isEmpty(statusCode);
    }

    /**
     * Parses the body as the provided data type with the request's parser, or
     * returns {@code null} if the response has no message body.
     *
     * @throws IOException I/O exception
     */
    public <T> T parseBody(final Class<T> dataClass) throws IOException {
        // For bodiless responses canHaveBody has already consumed the response.
        if (!canHaveBody()) {
            return null;
        }

        return request.getParser().parse(getInputStream(),
                                getCharset(),
                                dataClass);
    }

    /**
     * Returns the content as a {@link String}, or the empty string if there is
     * no content.
     *
     * @return the content as a {@link String} (never {@code null})
     */
    public String getBodyString() throws IOException {

        InputStream content = getInputStream();

        if (content == null) {
            return "";
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy(content, out);

        return out.toString(getCharset().name());
    }
}
