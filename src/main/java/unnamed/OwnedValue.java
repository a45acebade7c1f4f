/*
 * Pairs a path with a JsonWriter2 owner; the owner is transient, so serialization drops it.
 */
package unnamed;

public class OwnedValue extends LocatedIOException {

    protected transient JsonWriter2 owner;

    public OwnedValue(String path, JsonWriter2 owner) {
        super(path, null);
        this.owner = owner;
    }
}
