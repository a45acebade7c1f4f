package unnamed;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** A parsed content type: "type/subtype" and its parameters, e.g. charset. */
public final class MediaType2 {
    private final String type;
    private final Map<String, String> parameters = new TreeMap<>();

    public MediaType2(String value) {
        String[] parts = value.split(";");
        type = parts[0].trim().toLowerCase(Locale.US);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                String v = parts[i].substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                parameters.put(parts[i].substring(0, eq).trim().toLowerCase(Locale.US), v);
            }
        }
    }

    /** The charset parameter, or null for none. */
    public Charset getCharset() {
        String charset = parameters.get("charset");
        return charset == null ? null : Charset.forName(charset);
    }

    /** True when both are null or name the same type/subtype, whatever their parameters. */
    public static boolean equalsIgnoreParameters(String a, String b) {
        return (a == null && b == null) || (a != null && b != null && new MediaType2(a).type.equals(new MediaType2(b).type));
    }
}
