package unnamed;

/** A crash report; its payload has entries that a StreamSource writes out. */
public final class Report {
    private Report() {
    }

    public static final class Payload {
        private Payload() {
        }

        /** One entry of a report's payload. */
        public interface Entry<K, V> {
        }
    }
}
