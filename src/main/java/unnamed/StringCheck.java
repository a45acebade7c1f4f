package unnamed;

import javax.annotation.Nullable;

public final class StringCheck {

    /**
     * Accepts null; the result comes straight from Strings.isNullOrEmpty.
     */
    public static boolean isEmpty(@Nullable String str) {
        return Strings.isNullOrEmpty(str);
    }
}
