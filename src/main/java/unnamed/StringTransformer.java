package unnamed;

/**
 * A base class for transforming a string.
 */
public abstract class StringTransformer {

    /**
     * Transforms the given string.
     *
     * @param string The string to transform.
     * @return The transformed string.
     */
    public abstract String transform(String string);
}
