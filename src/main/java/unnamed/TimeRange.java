package unnamed;

/**
 * A span of time in epoch seconds.
 */
public class TimeRange {

    private final long start;
    private final long end;

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /**
     * In seconds.
     */
    public long getDuration() {
        return end - start;
    }
}
