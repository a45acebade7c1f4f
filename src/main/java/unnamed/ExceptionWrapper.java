package unnamed;

import java.io.IOException;
import java.io.UncheckedIOException;

/** Turns a checked I/O failure into an unchecked one for methods that can't declare it. */
public final class ExceptionWrapper {
    private ExceptionWrapper() {
    }

    public static RuntimeException propagate(IOException e) {
        return new UncheckedIOException(e);
    }

    public static RuntimeException wrap(IOException e) {
        return new IllegalArgumentException(e);
    }
}
