package unnamed;

/** The source of an ExtractionResult. */
public final class ClientInfo {
}
