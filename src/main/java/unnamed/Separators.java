package unnamed;

import java.nio.charset.StandardCharsets;

/** Separators of JSON output. */
public final class Separators {
    /** A single space between root-level values. */
    public static final ByteSource defaultRootSeparator = new ByteSource() {
        @Override
        public byte[] getBytes() {
            return " ".getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String getValue() {
            return " ";
        }
    };

    private Separators() {
    }
}
