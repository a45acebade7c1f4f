package unnamed;

/** Source of nanosecond time for ExponentialBackoff; SYSTEM reads System.nanoTime(). */
public interface Clock {
    Clock SYSTEM = System::nanoTime;

    long nanoTime();
}
