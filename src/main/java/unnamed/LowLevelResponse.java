/*
 * Declares the raw side of one HTTP response that HttpResponse reads: the status line, code and
 * reason, content type and encoding, headers by index, the body stream, and disconnect.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** The raw response of one HTTP exchange, as HttpResponse reads it. */
public abstract class LowLevelResponse {
    public abstract InputStream getContent() throws IOException;

    public abstract String getContentEncoding();

    public abstract String getContentType();

    public abstract String getStatusLine();

    public abstract int getStatusCode();

    public abstract String getReasonPhrase();

    public abstract int getHeaderCount();

    /**
     * Name and value share an index from 0 to getHeaderCount() minus one, so each pair is read in
     * one loop.
     */
    public abstract String getHeaderName(int index);

    public abstract String getHeaderValue(int index);

    public abstract void disconnect();
}
