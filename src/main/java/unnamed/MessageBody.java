package unnamed;

/** The error of a failed API call: its status code and message. */
public class MessageBody extends DelegatingElement {
    @ColumnName
    private Integer code;
    @ColumnName
    private String message;

    public final int getStatusCode() {
        return code == null ? 0 : code;
    }

    public final String getMessage() {
        return message;
    }
}
