package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Decorator for logging the writing of a {@link BodyWriter} */
public final class LoggingBodyWriter implements BodyWriter {
    private final BodyWriter wrappedBody;
    private final Logger logger;
    private final Level logLevel;
    private final int bufferSize;

    public LoggingBodyWriter(
            BodyWriter wrappedBody, Logger logger, Level logLevel, int bufferSize) {
        this.wrappedBody = wrappedBody;
        this.logger = logger;
        this.logLevel = logLevel;
        this.bufferSize = bufferSize;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Whatever lout.getLogBuffer() returns is closed even when the wrapped writer throws.
        LoggingOutputStream lout = new LoggingOutputStream(out, logger, logLevel, bufferSize);
        try {
            wrappedBody.writeTo(lout);
        } finally {
            lout.getLogBuffer().close();
        }
        // Reached only after a successful write.
        out.flush();
    }
}
