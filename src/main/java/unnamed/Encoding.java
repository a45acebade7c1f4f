package unnamed;

/** The encoding a transport writes its events in, by name. */
public final class Encoding {
    private final String name;

    public Encoding(String name) {
        this.name = Preconditions.checkNotNull(name);
    }

    public String getName() {
        return name;
    }
}
