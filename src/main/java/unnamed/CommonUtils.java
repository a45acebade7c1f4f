package unnamed;

import java.io.Closeable;
import java.io.IOException;

final class CommonUtils {
    private CommonUtils() {
    }

    /** Closes the stream if there is one, ignoring a failure to close. */
    static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing more can be done with a stream that fails to close
            }
        }
    }
}
