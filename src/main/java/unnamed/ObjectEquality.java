package unnamed;

import javax.annotation.Nullable;

/**
 * Static utility methods pertaining to {@code Object} primitives, that can be used to assist in
 * the implementation of {@link Object#equals}.
 *
 */
public final class ObjectEquality extends ObjectHelperBase {
    /**
     * Determines whether two possibly-null objects are equal.
     *
     * @return {@code true} if arguments are both null, both reference the same object or they are
     * equal according to {@link Object#equals}; {@code false} otherwise.
     */
    public static boolean equal(@Nullable Object a, @Nullable Object b) {
        // The reference check covers both-null and same-object. equals is only reached with a
        // non-null a, so b may still be null there.
        return a == b || (a != null && a.equals(b));
    }
}
