package unnamed;

/** Callbacks a service calls back on. */
public class ServiceCallbacks {
}
