/*
 * Defines the default mode, 1, and the supported modes, 1 and 2.
 */
package unnamed;

public final class ModeConstants {

    public static final int DEFAULT_MODE = 1;
    private static final int[] SUPPORTED_MODES = new int[]{1, 2};
}
