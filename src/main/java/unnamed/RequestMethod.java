package unnamed;

/** HTTP methods of a NetworkRequest. */
public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
