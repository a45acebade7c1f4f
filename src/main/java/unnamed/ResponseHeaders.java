package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The headers of an HTTP response, names compared without case. */
public final class ResponseHeaders {
    private final Map<String, List<String>> headers = new TreeMap<>();

    /** Adds every header of the raw response, appending "name: value" lines to the log when given. */
    public void readFrom(LowLevelResponse response, StringBuilder log) {
        for (int i = 0; i < response.getHeaderCount(); i++) {
            String name = response.getHeaderName(i);
            String value = response.getHeaderValue(i);
            if (log != null) {
                log.append(name).append(": ").append(value).append(LineSeparators.LINE_SEPARATOR);
            }
            add(name, value);
        }
    }

    public void add(String name, String value) {
        headers.computeIfAbsent(name.toLowerCase(Locale.US), k -> new ArrayList<>()).add(value);
    }

    public String getFirstHeader(String name) {
        List<String> values = headers.get(name.toLowerCase(Locale.US));
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public String getContentType() {
        return getFirstHeader("content-type");
    }
}
