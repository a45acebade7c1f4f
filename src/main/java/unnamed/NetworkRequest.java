/*
 * Carries one request's method, URL and parameters from whoever builds it to whoever sends it;
 * each field is set once in the constructor and only read afterwards.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

/** A request to send: method, URL and parameters. */
public final class NetworkRequest {
    private final RequestMethod method;
    private final String url;
    private final Map<String, String> parameters;

    public NetworkRequest(RequestMethod method, String url, Map<String, String> parameters) {
        this.method = method;
        this.url = url;
        // A null map becomes the empty, unmodifiable map, so getParameters never returns null; a
        // given map is kept by reference, so later changes to it show through.
        this.parameters = parameters == null ? Collections.<String, String>emptyMap() : parameters;
    }

    public RequestMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
