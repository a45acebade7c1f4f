/*
 * Creates a NetworkRequest by passing a method, URL and parameter map to its constructor.
 */
package unnamed;

import java.util.Map;

public class RequestFactory {
    public NetworkRequest create(RequestMethod method, String url, Map<String,String> parameters) {
        return new NetworkRequest(method, url, parameters);
    }
}
