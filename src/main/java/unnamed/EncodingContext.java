package unnamed;

/** Options of one encoding run of an EncodedElement. */
final class EncodingContext {
}
