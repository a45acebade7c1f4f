/*
 * Holds the fixed settings a REST request needs: the root URL and service path, which together
 * form the base URL, and the JSON factory. The response parser is built once from that factory in
 * the constructor, and every caller of getObjectParser shares that one instance.
 */
package unnamed;

/** A REST API's client: its base URL, JSON factory and response parser. */
public abstract class ApiClient {
    private final String rootUrl;
    private final String servicePath;
    private final ObjectSerializer jsonFactory;
    private final WrappedJsonConverter objectParser;

    protected ApiClient(String rootUrl, String servicePath, ObjectSerializer jsonFactory) {
        this.rootUrl = Preconditions.checkNotNull(rootUrl);
        this.servicePath = Preconditions.checkNotNull(servicePath);
        this.jsonFactory = Preconditions.checkNotNull(jsonFactory);
        this.objectParser = new WrappedJsonConverter.Builder(jsonFactory).build();
    }

    public final String getRootUrl() {
        return rootUrl;
    }

    /**
     * Plain string joining with no separator added, so root "a/" and path "v1/" give "a/v1/"; any
     * slash has to come from the two values themselves.
     */
    public final String getBaseUrl() {
        return rootUrl + servicePath;
    }

    public final ObjectSerializer getJsonFactory() {
        return jsonFactory;
    }

    public WrappedJsonConverter getObjectParser() {
        return objectParser;
    }
}
