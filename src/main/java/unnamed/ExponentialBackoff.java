package unnamed;

import java.io.IOException;

/**
     * The ExponentialBackoff algorithm computes an exponentially increasing randomized delay
     * in between retries.  The nth retry is given a random
     * time in the interval:<br/>
     * <code>[ retryInterval * (multiplier ^ (n - 1)) * (1 - randomizationFactor),
     *         retryInterval * (multiplier ^ (n - 1)) * (1 + randomizationFactor)]</code>.
*/
public class ExponentialBackoff implements LengthSource {
  private final int initialInterval;
  private final double randomizationFactor;
  private final double multiplier;
  private final int maxInterval;
  private final int maxElapsedTime;
  private final Clock clock;

  private int retryCount;
  long startTimeNanos;

  /** Builds ExponentialBackoff instances. */
  public static class ExponentialBackoffBuilder {
    /**
     * Defaults: 500 ms first interval, ±50% jitter, ×1.5 growth, 60000 ms cap per interval, 900000
     * ms total before length() returns -1.
     */
    int initialInterval = 500;
    double randomizationFactor = 0.5;
    double multiplier = 1.5;
    int maxInterval = 60000;
    int maxElapsedTime = 900000;
    Clock clock = Clock.SYSTEM;
  }

  public ExponentialBackoff() {
    this(new ExponentialBackoffBuilder());
  }

  protected ExponentialBackoff(ExponentialBackoffBuilder builder) {
    this.initialInterval = builder.initialInterval;
    this.randomizationFactor = builder.randomizationFactor;
    this.multiplier = builder.multiplier;
    this.maxInterval = builder.maxInterval;
    this.maxElapsedTime = builder.maxElapsedTime;
    this.clock = builder.clock;
    Preconditions.checkArgument(initialInterval > 0);
    Preconditions.checkArgument(0 <= randomizationFactor && randomizationFactor < 1);
    Preconditions.checkArgument(multiplier >= 1);
    Preconditions.checkArgument(maxInterval >= initialInterval);
    Preconditions.checkArgument(maxElapsedTime > 0);
    // The elapsed-time clock starts at construction.
    close();
  }

  private void incrementCurrentInterval() {
    // Check for overflow, if overflow is detected set the current interval to the max interval.
    if (retryCount >= maxInterval / multiplier) {
      // With the defaults, once retryCount reaches 60000 / 1.5 = 40000 it jumps straight to the
      // 60000 cap.
      retryCount = maxInterval;
    } else {
      // The cast truncates: 500 → 750 → 1125 → 1687 (1687.5 truncated).
      retryCount = (int) (retryCount * multiplier);
    }
  }

  @Override
  public final void close() {
    retryCount = initialInterval;
    startTimeNanos = clock.nanoTime();
  }

  @Override
  public long length() throws IOException{
    // -1 means stop retrying. It holds until close() restarts the clock.
    if (getElapsedMillis() > maxElapsedTime) {
      return -1;
    }

    // Randomize to the current interval * (random value in the range
    // [(1 - randomizationFactor), 1 + randomizationFactor])
    int randomizedInterval =
        randomizeInterval(randomizationFactor, Math.random(), retryCount);
    // The value returned is based on the interval before growth, so the first call uses
    // initialInterval.
    incrementCurrentInterval();
    return randomizedInterval;
  }

  /**
   * Returns the random interval {@link #length()} will wait for during the
   * current invocation.
   */
  static int randomizeInterval(double randomizationFactor, double random, int currentInterval) {
    double delta = randomizationFactor * currentInterval;
    double minInterval = currentInterval - delta;
    double maxInterval = currentInterval + delta;
    // Get a random value from the range [minInterval, maxInterval].
    // The formula used below has a +1 because if the minInterval is 1 and the maxInterval is 3 then
    // we want a 33% chance for selection either 1, 2 or 3.
    return (int) (minInterval + (random * (maxInterval - minInterval + 1)));
  }

  /**
   * Returns the elapsed time in milliseconds since the method {@link #close()} was called.
   */
  public final long getElapsedMillis() {
    // Integer division truncates to whole milliseconds.
    return (clock.nanoTime() - startTimeNanos) / 1000000;
  }
}
