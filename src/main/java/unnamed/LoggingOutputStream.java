/*
 * Copies every byte written to the wrapped stream into a LogBuffer built from the given logger,
 * level and buffer length.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoggingOutputStream extends FilterOutputStream {

    private final LogBuffer logBuffer;

    public LoggingOutputStream(OutputStream out, Logger logger, Level level, int bufferLength) {
        super(out);
        logBuffer = new LogBuffer(logger, level, bufferLength);
    }

    public final LogBuffer getLogBuffer() {
        return logBuffer;
    }

    @Override
    public void close() throws IOException {
        // The log buffer is closed before the wrapped stream.
        logBuffer.close();
        super.close();
    }

    @Override
    public void write(int b) throws IOException {
        // The wrapped stream is written first, so a byte it rejects with an exception never
        // reaches the log buffer.
        out.write(b);
        logBuffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        logBuffer.write(b, off, len);
    }

}
