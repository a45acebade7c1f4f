package unnamed;

/** A JSON object names the same field twice. */
public class DuplicateKeyException extends LocatedIOException {
    protected final transient TokenInfo token;

    public DuplicateKeyException(TokenInfo token, String message) {
        super(message, token == null ? null : token.getLocation());
        this.token = token;
    }
}
