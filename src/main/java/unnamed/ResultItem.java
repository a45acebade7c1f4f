package unnamed;

/** One item of an ExtractionResult. */
public final class ResultItem {
}
