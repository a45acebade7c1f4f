package unnamed;

/** An event as an EventStore keeps it. */
public abstract class StoredEvent {
}
