package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Decodes form-encoded text as UTF-8: "%XX" escapes and '+' for a space. */
public final class UrlDecoder {
    private UrlDecoder() {
    }

    public static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
