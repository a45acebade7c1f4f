package unnamed;

/** Base of the records a generator is built with. */
public abstract class RecordBase {
}
