package unnamed;

import java.io.Closeable;

/**
 * Used to store and get events.
 */
public interface EventStore extends Closeable {

  int count();

  void insertEvents(Iterable<StoredEvent> events);

  Iterable<StoredEvent> eventsFor(TransportContext context);

  /**
   * The next call time is stored per TransportContext and read back through getNextCallTime.
   */
  void recordNextCallTime(TransportContext context, long timestamp);

  Iterable<TransportContext> getContexts();

  StoredEvent persist(TransportContext context, EventRecord event);

  long getNextCallTime(TransportContext context);

  boolean hasPendingEvents(TransportContext transportContext);

  void deleteEvents(Iterable<StoredEvent> events);
}
