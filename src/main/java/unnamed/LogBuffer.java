/*
 * A ByteArrayOutputStream that counts every byte in bytesWritten but keeps only up to
 * maximumBytesToLog bytes in the inherited buffer, whose fill is count. The first close logs the
 * total at CONFIG, then the kept bytes at the given level. Writes after close fail the
 * precondition.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the first maximumBytesToLog bytes written to it and counts all of them; close() logs the
 * total and the bytes kept, control characters as spaces.
 */
public class LogBuffer extends ByteArrayOutputStream {
    private final Logger logger;
    private final Level level;
    private final int maximumBytesToLog;
    private int bytesWritten;
    private boolean closed;

    public LogBuffer(Logger logger, Level level, int maximumBytesToLog) {
        this.logger = Preconditions.checkNotNull(logger);
        this.level = Preconditions.checkNotNull(level);
        Preconditions.checkArgument(maximumBytesToLog >= 0);
        this.maximumBytesToLog = maximumBytesToLog;
    }

    @Override
    public synchronized void write(int b) {
        Preconditions.checkArgument(!closed);
        bytesWritten++;
        // Once count reaches the limit, further bytes are only counted.
        if (count < maximumBytesToLog) {
            super.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
        Preconditions.checkArgument(!closed);
        bytesWritten += len;
        if (count < maximumBytesToLog) {
            // Copies only the room left: with limit 10, count 8 and len 5, 2 bytes are kept while
            // bytesWritten grows by 5.
            super.write(b, off, Math.min(len, maximumBytesToLog - count));
        }
    }

    @Override
    public synchronized void close() {
        // A second close logs nothing again.
        if (closed) {
            return;
        }
        closed = true;
        if (bytesWritten != 0) {
            StringBuilder buf = new StringBuilder("Total: ").append(bytesWritten).append(" bytes");
            // The note appears only when bytes were dropped: 120 written with 100 kept logs
            // "Total: 120 bytes (logging first 100 bytes)".
            if (count != 0 && count < bytesWritten) {
                buf.append(" (logging first ").append(count).append(" bytes)");
            }
            logger.config(buf.toString());
            // With a limit of 0 nothing is kept, so only the total line appears.
            if (count != 0) {
                try {
                    // Decoded as UTF-8. Control characters except LF and CR become spaces, so line
                    // breaks survive.
                    logger.log(level, toString("UTF-8").replaceAll("[\\x00-\\x09\\x0B\\x0C\\x0E-\\x1F\\x7F]", " "));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
