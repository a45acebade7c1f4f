package unnamed;

import java.nio.charset.Charset;

/** Charsets named by the HTTP and JSON classes: UTF_8, and DEFAULT for a response whose type names none. */
public final class Charsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    public static final Charset DEFAULT = Charset.forName("ISO-8859-1");

    private Charsets() {
    }
}
