package unnamed;

/**
 * An object which joins a sequence of strings or objects together. This is basically an "iterable
 * joiner".
 *
 */
public final class CharJoiner {

    /**
     * Creates a new {@code CharJoiner} that uses the given {@code separator} to join elements
     * together.
     *
     * @param separator the character to use as a separator.
     * @return A {@code CharJoiner} with the specified separator.
     */
    public static CharJoiner on(char separator) {
        return new CharJoiner(Joiner.on(separator));
    }

    /**
     * Instances are only made through on, so the separator is fixed once the joiner exists.
     */
    private final Joiner joiner;

    private CharJoiner(Joiner joiner) {
        this.joiner = joiner;
    }

    /**
     * Returns a string containing the string representation of each of {@code parts}, using the
     * previously configured separator between each.
     */
    public final String join(Iterable<?> parts) {
        return joiner.joinIterable(parts);
    }
}
