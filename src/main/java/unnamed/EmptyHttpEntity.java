/*
 * Request body with no content: zero length and no content type, and writing only flushes the
 * stream, so it can be sent any number of times.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class EmptyHttpEntity implements HttpEntity {

    @Override
    public void writeTo(OutputStream output) throws IOException {
        output.flush();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public long getContentLength() throws IOException {
        return 0;
    }

    @Override
    public String getType() {
        return null;
    }

}
