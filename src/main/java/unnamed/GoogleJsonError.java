package unnamed;

/** The "error" object of a JSON error response. */
public final class GoogleJsonError extends MessageBody {
}
