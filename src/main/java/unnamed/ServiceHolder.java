package unnamed;

/** A service that can be stopped, with the lock its start and stop are made under. */
final class ServiceHolder {
    /** A running service. */
    interface Service {
        void stop();
    }

    final Object lock = new Object();
    Service service;
}
