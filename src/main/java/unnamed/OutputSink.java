package unnamed;

import java.io.OutputStream;

/** Where a ResponseWriter writes a response body. */
public abstract class OutputSink extends OutputStream {
}
