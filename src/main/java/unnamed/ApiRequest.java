/*
 * Base for typed JSON API requests: it serializes request content into a JSON body, builds
 * ServiceException from failed responses through the client's JSON factory, and narrows inherited
 * return types so chained calls keep the ApiRequest type.
 */
package unnamed;

import java.io.IOException;

public abstract class ApiRequest<T> extends BaseRequest<T>
{
    private final Object body;

    protected ApiRequest(ApiClient client, String method, String resource,
            Object content, Class<T> responseClass)
    {
        // Null content sends no body; when the object parser has wrapper keys, the body is wrapped
        // under the root name "data".
        super(client, method, resource,
                (content == null) ? null : new JsonRequestBody(client.getJsonFactory(), content)
                        .setRootName(!client.getObjectParser().getWrapperKeys().isEmpty() ? "data" : null),
                responseClass);

        this.body = content;
    }

    @Override
    public ApiClient getClient()
    {
        return super.getClient();
    }

    @Override
    protected ServiceException createException(HttpResponse response)
    {
        return ServiceException.fromResponse(getClient().getJsonFactory(), response);
    }

    public final void enqueue(Headers headers, final AbstractMessageWriter<T> writer)
            throws IOException
    {
        super.queue(headers, RequestEnvelope.class, writer);
    }

    @Override
    public ApiRequest<T> addParameter(String key, Object value)
    {
        return (ApiRequest<T>)super.addParameter(key, value);
    }
}
