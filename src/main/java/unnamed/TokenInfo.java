package unnamed;

/** The reader position a JSON error refers to. */
public class TokenInfo {
    private final ErrorLocation location;

    public TokenInfo(ErrorLocation location) {
        this.location = location;
    }

    public ErrorLocation getLocation() {
        return location;
    }
}
