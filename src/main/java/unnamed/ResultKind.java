package unnamed;

/** The kind of an ExtractionResult. */
public final class ResultKind {
}
