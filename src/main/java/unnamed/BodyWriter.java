package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Content that writes itself to an output stream (a request body). */
public interface BodyWriter {
    void writeTo(OutputStream out) throws IOException;
}
