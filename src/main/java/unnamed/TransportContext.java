package unnamed;

/** The destination events of an EventStore are kept for. */
public abstract class TransportContext {
}
