package unnamed;

/** The API a ClientTask belongs to. */
final class ServiceApi {
}
