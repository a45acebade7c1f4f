package unnamed;

import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * Utility methods to handle objects.
 */
public final class ObjectHelper extends ObjectHelperBase {

    /**
     * Checks if two objects are equal. Checks reference equality and uses the equals() if not the same instance.
     * @param o1 first object
     * @param o2 second object
     * @return true if o1 and o2 are equal
     */
    public static boolean equal(@Nullable Object o1, @Nullable Object o2) {
        // Two nulls are equal. A null o1 with a non-null o2 is not. o2 may be null when passed to
        // equals.
        return o1 == o2 || (o1 != null && o1.equals(o2));
    }

    /**
     * Calculates the hash code of multiple objects.
     * @param objects the objects to be hashed
     * @return the hash code
     */
    public static int hash(@Nullable Object... objects) {
        // The order of the arguments matters. No arguments hash to 1.
        return Arrays.hashCode(objects);
    }
}
