/*
 * Closeable store of persisted events grouped by TransportContext. Events are persisted or
 * inserted, listed per context, checked for pending entries and deleted. Each context also carries
 * a next-call timestamp that is recorded and read back.
 */
package unnamed;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.io.Closeable;

/**
 * Used to store and get events.
 */
public interface EventStore extends Closeable {

  int count();

  void insertEvents(Iterable<PersistedEvent> events);

  Iterable<PersistedEvent> eventsFor(TransportContext context);

  void recordNextCallTime(TransportContext context, long timestamp);

  Iterable<TransportContext> getContexts();

  /**
   * Returns the PersistedEvent built for the event, the same type that insertEvents and
   * deleteEvents take.
   */
  PersistedEvent persist(TransportContext context, EventInternal event);

  long getNextCallTime(TransportContext context);

  boolean hasPendingEvents(TransportContext transportContext);

  void deleteEvents(Iterable<PersistedEvent> events);
}
