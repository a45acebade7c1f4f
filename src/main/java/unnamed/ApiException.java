/*
 * Carries an HTTP failure as an IOException holding the status code, reason phrase, response
 * headers and optional body text. Both constructors go through a Builder. The public one builds it
 * from an HttpResponse, reading the body and composing the detail message. The protected one
 * copies the builder's fields, so a subclass can fill a Builder by hand.
 */
package unnamed;

import java.io.IOException;

public class ApiException extends IOException {

    private final int statusCode;
    private final String message;
    /**
     * transient keeps the headers out of Java serialization of the exception.
     */
    private final transient ResponseHeaders response;
    private final String body;

    public ApiException(HttpResponse response) {
        this(new Builder(response));
    }

    protected ApiException(Builder builder) {
        super(builder.detailMessage);
        this.statusCode = builder.statusCode;
        this.message = builder.message;
        this.response = builder.response;
        this.body = builder.body;
    }

    /**
     * Builds the status line, leaving out a zero code and a null reason: 404 with "Not Found"
     * gives "404 Not Found", 0 with "Not Found" gives "Not Found", and neither gives an empty
     * builder. The builder is returned so the caller can append to it.
     */
    public static StringBuilder buildStatusMessage(HttpResponse response) {
        StringBuilder message = new StringBuilder();
        int statusCode = response.getStatusCode();
        if (statusCode != 0) {
            message.append(statusCode);
        }

        String statusMessage = response.getReasonPhrase();
        if (statusMessage != null) {
            if (statusCode != 0) {
                message.append(' ');
            }
            message.append(statusMessage);
        }
        return message;
    }

    public static class Builder {

        int statusCode;

        String message;

        ResponseHeaders response;

        String body;

        String detailMessage;

        /**
         * The setters carry the checks: a negative status code or null headers are rejected by the
         * Preconditions calls.
         */
        public Builder(int statusCode, String message, ResponseHeaders response) {
            setStatusCode(statusCode);
            setMessage(message);
            setResponse(response);
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setResponse(ResponseHeaders response) {
            this.response = Preconditions.checkNotNull(response);
            return this;
        }

        public Builder setDetailMessage(String detailMessage) {
            this.detailMessage = detailMessage;
            return this;
        }

        public Builder setStatusCode(int statusCode) {
            Preconditions.checkArgument(statusCode >= 0);
            this.statusCode = statusCode;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder(HttpResponse response) {
            this(response.getStatusCode(), response.getReasonPhrase(), response.getConfig());

            try {
                body = response.getBodyString();
                // An empty body becomes null so no separator is appended below; if reading throws,
                // body stays null.
                if (body.length() == 0)
                    body = null;
            } catch (IOException e) {
                e.printStackTrace();
            }

            StringBuilder message = ApiException.buildStatusMessage(response);
            if (body != null) {
                message.append(LineSeparators.LINE_SEPARATOR);
                message.append(body);
            }

            detailMessage = message.toString();
        }
    }
}
