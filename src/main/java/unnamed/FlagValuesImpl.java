package unnamed;

/** The built-in flag values: no feature is switched on. */
public final class FlagValuesImpl implements FlagValues {
    @Override
    public boolean firstFlag() {
        return false;
    }

    @Override
    public boolean secondFlag() {
        return false;
    }

    @Override
    public boolean thirdFlag() {
        return false;
    }

    @Override
    public boolean fourthFlag() {
        return false;
    }
}
