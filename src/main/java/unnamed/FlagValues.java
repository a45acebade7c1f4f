package unnamed;

/** The values of the four feature flags. */
public interface FlagValues {
    boolean firstFlag();

    boolean secondFlag();

    boolean thirdFlag();

    boolean fourthFlag();
}
