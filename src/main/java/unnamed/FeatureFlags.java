/*
 * Answers four boolean flag queries from one shared FlagValues object, created along with the
 * default instance and cached by the memoized supplier.
 */
package unnamed;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

public final class FeatureFlags implements Supplier {

    /**
     * Built when the class initializes; instances made through the public constructor are separate
     * and are not read by the static methods.
     */
    private static FeatureFlags INSTANCE = new FeatureFlags();
    private final Supplier<FlagValues> provider;

    public FeatureFlags() {
        this(Suppliers.ofInstance(new FlagValuesImpl()));
    }

    private FeatureFlags(Supplier<FlagValues> supplier) {
        // The supplier is wrapped by Suppliers.memoize before it is stored.
        this.provider = Suppliers.memoize(supplier);
    }

    public static boolean isFirstFlagEnabled() {
        // The cast is needed because the class implements the raw Supplier, whose get returns
        // Object.
        return ((FlagValues) INSTANCE.get()).firstFlag();
    }

    public static boolean isSecondFlagEnabled() {
        return ((FlagValues) INSTANCE.get()).secondFlag();
    }

    public static boolean isThirdFlagEnabled() {
        return ((FlagValues) INSTANCE.get()).thirdFlag();
    }

    public static boolean isFourthFlagEnabled() {
        return ((FlagValues) INSTANCE.get()).fourthFlag();
    }

    @Override
    public final Object get() {
        return this.provider.get();
    }
}
