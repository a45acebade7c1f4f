package unnamed;

/** One nesting level of JSON: 0 the root, 1 an object, 2 an array; index counts its entries. */
public abstract class JsonContext {
    protected int type;
    protected int index;

    public abstract String getCurrentName();

    public final boolean inArray() {
        return type == 2;
    }

    public final boolean inObject() {
        return type == 1;
    }

    public final boolean inRoot() {
        return type == 0;
    }

    public final String typeDescription() {
        return type == 2 ? "ARRAY" : type == 1 ? "OBJECT" : "ROOT";
    }
}
