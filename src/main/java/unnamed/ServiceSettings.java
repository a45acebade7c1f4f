package unnamed;

/** A source of the current time in milliseconds. */
public interface ServiceSettings {
    long getTime();
}
