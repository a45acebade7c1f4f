package unnamed;

/** A schema or output context a JSON generator may be given. */
public abstract class BaseSerializable {
}
