package unnamed;

/** An event handed to EventStore.persist. */
public abstract class EventRecord {
}
