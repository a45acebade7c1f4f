/*
 * Immutable holder of one wait, in milliseconds, before the next request, with equality on that
 * single number.
 */
package unnamed;

/** The value class of {@link RetryDelayResponse} (what AutoValue would generate). */
final class AutoValue_RetryDelayResponse extends RetryDelayResponse {
    private final long nextRequestWaitMillis;

    AutoValue_RetryDelayResponse(long nextRequestWaitMillis) {
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }

    @Override
    public long nextRequestWaitMillis() {
        return nextRequestWaitMillis;
    }

    @Override
    public String toString() {
        return "RetryDelayResponse{nextRequestWaitMillis=" + nextRequestWaitMillis + "}";
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof RetryDelayResponse
                && nextRequestWaitMillis == ((RetryDelayResponse) o).nextRequestWaitMillis());
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does, then xors with 1000003;
        // a wait of 1 gives 1000003 ^ 1 = 1000002.
        return 1000003 ^ (int) ((nextRequestWaitMillis >>> 32) ^ nextRequestWaitMillis);
    }
}
