package unnamed;

/**
 * A DNS lookup that could not be made or did not get an answer.
 */
public class DnsLookupException extends Exception {

    public DnsLookupException(String message) {
        super(message);
    }

    public DnsLookupException(String message, Throwable cause) {
        super(message, cause);
    }
}
