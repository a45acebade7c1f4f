package unnamed;

/**
 * Utilities for line separator characters.
 */
public class LineSeparators {

    /** System-specific line separator. */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
}
