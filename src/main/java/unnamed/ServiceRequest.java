package unnamed;

/** A request handed to a connected service. */
public class ServiceRequest {
}
