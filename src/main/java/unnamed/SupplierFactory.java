package unnamed;

/** Suppliers of a fixed value, and suppliers that keep the first value another gives. */
public final class SupplierFactory {
    private SupplierFactory() {
    }

    public static <T> ValueSupplier<T> ofInstance(final T instance) {
        return () -> instance;
    }

    public static <T> ValueSupplier<T> memoize(final ValueSupplier<T> delegate) {
        return new ValueSupplier<T>() {
            private boolean initialized;
            private T value;

            @Override
            public synchronized T get() {
                if (!initialized) {
                    value = delegate.get();
                    initialized = true;
                }
                return value;
            }
        };
    }
}
