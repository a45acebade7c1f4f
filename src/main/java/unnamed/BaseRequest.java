package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A call of a REST API. The data fields and added parameters name the values: those the URI
 * template names ({name}, or {+name} for a value that may hold '/') fill the path, the others
 * become query parameters.
 */
public abstract class BaseRequest<T> extends ElementBase {
    private static final Pattern TEMPLATE_VARIABLE = Pattern.compile("\\{(\\+?)([^}]+)\\}");

    private final ApiClient client;
    private final String requestMethod;
    private final String uriTemplate;
    private final AbstractBody content;
    private final Class<T> responseClass;
    private final Map<String, String> requestHeaders = new LinkedHashMap<>();
    private ResponseHeaders lastResponseHeaders;

    protected BaseRequest(ApiClient client, String requestMethod, String uriTemplate, AbstractBody content,
            Class<T> responseClass) {
        this.client = Preconditions.checkNotNull(client);
        this.requestMethod = Preconditions.checkNotNull(requestMethod);
        this.uriTemplate = Preconditions.checkNotNull(uriTemplate);
        this.content = content;
        this.responseClass = Preconditions.checkNotNull(responseClass);
    }

    public ApiClient getClient() {
        return client;
    }

    public final String getRequestMethod() {
        return requestMethod;
    }

    public final AbstractBody getContent() {
        return content;
    }

    /** Headers sent with the request, e.g. Authorization. */
    public final Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    /** The headers of the last response, or null before the request ran. */
    public final ResponseHeaders getLastResponseHeaders() {
        return lastResponseHeaders;
    }

    public BaseRequest<T> addParameter(String name, Object value) {
        return (BaseRequest<T>) set(name, value);
    }

    /** The exception for a response with an error status. */
    protected IOException createException(HttpResponse response) {
        return new ApiException(response);
    }

    /** The client's base URL, the expanded template and the query. */
    public final String buildUrl() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entrySet()) {
            if (entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        StringBuilder url = new StringBuilder(client.getBaseUrl());
        Matcher matcher = TEMPLATE_VARIABLE.matcher(uriTemplate);
        int last = 0;
        while (matcher.find()) {
            url.append(uriTemplate, last, matcher.start());
            Object value = values.remove(matcher.group(2));
            if (value != null) {
                String escaped = escape(value.toString(), false);
                url.append(matcher.group(1).isEmpty() ? escaped : escaped.replace("%2F", "/"));
            }
            last = matcher.end();
        }
        url.append(uriTemplate.substring(last));
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            Iterable<?> items = value instanceof Iterable || value.getClass().isArray()
                    ? ListConversions.asIterable(value) : java.util.Collections.singletonList(value);
            for (Object item : items) {
                url.append(separator).append(escape(entry.getKey(), true)).append('=').append(escape(String.valueOf(item), true));
                separator = '&';
            }
        }
        return url.toString();
    }

    /** Percent-encodes as UTF-8; a space is '+' in a query and "%20" in the path. */
    private static String escape(String value, boolean query) {
        try {
            String encoded = URLEncoder.encode(value, "UTF-8");
            return query ? encoded : encoded.replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the request and parses the response as the response class (null for Void). */
    public T execute() throws IOException {
        DataSink request = new DataSink(requestMethod, buildUrl()).setParser(client.getObjectParser());
        for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
            request.setHeader(header.getKey(), header.getValue());
        }
        if (content != null) {
            request.setContent(content, content.getType());
        }
        HttpResponse response = request.execute();
        lastResponseHeaders = response.getConfig();
        if (!response.isEmptyStatus()) {
            throw createException(response);
        }
        if (responseClass == Void.class) {
            response.close();
            return null;
        }
        return response.parseBody(responseClass);
    }

    public final <E> void queue(Headers batch, Class<E> errorClass, MessageWriter<T, E> callback) {
        batch.queue(this, errorClass, callback);
    }
}
