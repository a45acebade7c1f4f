package unnamed;

public class SystemClock2 implements ServiceSettings {
    @Override
    public long getTime() {
        // Wall-clock milliseconds since the Unix epoch. The value can jump when the device clock
        // changes.
        return System.currentTimeMillis();
    }
}
