/*
 * Stream helpers. measure runs a BodyWriter into a ByteCountingStream and returns how many bytes
 * were written. copy moves all bytes from an input stream to an output stream using Guava's
 * ByteStreams.copy.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility functions for copying between streams and for counting bytes.
 */
public class StreamUtils {

    public static long measure(BodyWriter bodyWriter) throws IOException {
        ByteCountingStream stream = new ByteCountingStream();
        try {
            bodyWriter.writeTo(stream);
        } finally {
            stream.close();
        }
        return stream.count;
    }

    public static void copy(InputStream source, OutputStream destination) throws IOException {
        // copy closes the source but not the destination.
        copyAndClose(source, destination, true);
    }

    public static void copyAndClose(InputStream source, OutputStream destination, boolean closeSource)
            throws IOException {
        try {
            com.google.common.io.ByteStreams.copy(source, destination);
        } finally {
            // When closeSource is true, the source is closed even if copying fails.
            if (closeSource) {
                source.close();
            }
        }
    }

}
