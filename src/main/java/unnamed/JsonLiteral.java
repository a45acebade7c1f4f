package unnamed;

/** A value that JsonValueWriter writes as the JSON string toJsonString() gives, e.g. a date. */
public interface JsonLiteral {
    String toJsonString();
}
