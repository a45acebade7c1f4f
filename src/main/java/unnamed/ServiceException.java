package unnamed;

import java.io.IOException;

/**
 * errorBody is transient, so after Java deserialization getBody returns null even if an error was
 * parsed.
 */
public class ServiceException extends ApiException {

    /**
     * The error details parsed from JSON; if other content was returned,
     * this is {@code null}.
     */
    private final transient GoogleJsonError errorBody;

    public ServiceException(
            final Builder builder,
            final GoogleJsonError errorBody) {
        super(builder);
        this.errorBody = errorBody;
    }

    /**
     * Returns a new instance of {@link ServiceException} with the
     * {@link GoogleJsonError} field set, or with that field {@code null} if
     * {@code response} is not a JSON error response.
     */
    public static ServiceException fromResponse(final ObjectSerializer serializer,
                                                final HttpResponse response) {
        final ApiException.Builder exceptionBuilder =
                new ApiException.Builder(response.getStatusCode(),
                                         response.getReasonPhrase(),
                                         response.getConfig());

        String detailString = null;

        Preconditions.checkNotNull(serializer);
        GoogleJsonError errorResponse = null;

        try {
            // JSON is parsed only when the status is not empty, the content type matches via
            // MediaType2.equalsIgnoreParameters, and a stream exists. Otherwise the whole body is
            // read as text.
            if (!response.isEmptyStatus()
                    && MediaType2.equalsIgnoreParameters(
                            "application/json; charset=UTF-8",
                            response.getContentType())
                    && response.getInputStream() != null) {

                JsonParser parser = null;

                try {
                    parser = serializer.createReader(response.getInputStream());

                    JsonToken2 jsonToken = parser.getCurrentToken();
                    if (jsonToken == null) {
                        jsonToken = parser.nextToken();
                    }

                    if (jsonToken != null) {
                        // Only the "error" member is used. A string becomes the detail. An object
                        // is parsed into GoogleJsonError and its message becomes the detail. Any
                        // other value leaves the detail null.
                        parser.skipToKey("error");
                        final JsonToken2 errorToken =
                                parser.getCurrentToken();

                        detailString = null;
                        if (errorToken == JsonToken2.VALUE_STRING) {
                            detailString = parser.getText();
                        } else if (parser.getCurrentToken() ==
                                JsonToken2.START_OBJECT) {
                            errorResponse =
                                    parser.parseAndClose(GoogleJsonError.class);
                            detailString =
                                    errorResponse.getMessage();
                        }
                    }

                } catch (final IOException e) {
                    // I/O failures are printed and not rethrown, and the exception is still built
                    // from whatever detail was read.
                    e.printStackTrace();
                } finally {

                    // Without a parser the response is consumed here. A parser is closed here only
                    // when parseAndClose did not yield errorResponse.
                    if (parser == null) {
                        response.consume();
                    } else {
                        if (errorResponse == null) {
                            parser.close();
                        }
                    }
                }

            } else {
                detailString = response.getBodyString();
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }

        final StringBuilder stringBuilder =
                ApiException.buildStatusMessage(response);

        // The detail is added to both message and content only when EmailUtils.isValidEmail
        // rejects it. A detail passing that check is left out of both.
        if (!EmailUtils.isValidEmail(detailString)) {
            stringBuilder.append(LineSeparators.LINE_SEPARATOR).append(
                    detailString);
            exceptionBuilder.setBody(detailString);
        }
        exceptionBuilder.setMessage(stringBuilder.toString());

        return new ServiceException(exceptionBuilder, errorResponse);
    }

    /**
     * The body of the error response returned by the server. It will be parsed
     * from JSON content if possible.
     */
    public final GoogleJsonError getBody() {
        return errorBody;
    }
}
