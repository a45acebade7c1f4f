package unnamed;

/**
 * {@link ApiRequest} with the common optional query parameters {@code alt}, {@code fields},
 * {@code key}, {@code oauth_token}, {@code prettyPrint}, {@code quotaUser} and {@code userIp}.
 *
 * @param <T> the type of the response
 */
public abstract class StandardQueryRequest<T> extends ApiRequest<T> {

    /**
     * The client type is fixed to GmailService here, which the cast in getClient depends on.
     */
    public StandardQueryRequest(GmailService client, String method, String expandedTemplate, Object content,
            Class<T> responseClass) {
        super(client, method, expandedTemplate, content, responseClass);
    }

    @Override
    public final GmailService getClient() {
        return (GmailService) super.getClient();
    }

    @Override
    public StandardQueryRequest<T> addParameter(String name, Object value) {
        return (StandardQueryRequest<T>) super.addParameter(name, value);
    }

    // fields parameter

    @ColumnName
    private String fields;

    /**
     * Sets the {@code fields} query parameter.
     */
    public StandardQueryRequest<T> setFields(String fields) {
        this.fields = fields;
        return this;
    }

    // alt parameter

    @ColumnName
    private String alt;

    // key parameter

    @ColumnName
    private String key;

    // oauth_token parameter

    @ColumnName(value = "oauth_token")
    private String oauthToken;

    // prettyPrint parameter

    @ColumnName
    private Boolean prettyPrint;

    // quotaUser parameter

    @ColumnName
    private String quotaUser;

    // userIp parameter

    @ColumnName
    private String userIp;

}
