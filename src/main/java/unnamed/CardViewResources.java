/*
 * Holds four named int constants; CardView, set in the static block, is not a compile-time
 * constant and is read at run time.
 */
package unnamed;

public final class CardViewResources {

    public static final int Base_CardView = 2131951641;

    public static final int CardView;
    public static final int CardView_Dark = 2131951826;
    public static final int CardView_Light = 2131951827;

    static {
        CardView = 2131951825;
    }

}
