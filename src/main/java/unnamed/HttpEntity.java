package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** A request or response body: type, length, whether it can be written again, and its bytes. */
public interface HttpEntity {
    long getContentLength() throws IOException;

    String getType();

    boolean isRepeatable();

    void writeTo(OutputStream out) throws IOException;
}
