/*
 * Runnable that stops the holder's service, if set, under the holder's lock, so the null check and
 * the stop happen together.
 */
package unnamed;

final class SynchronizedRunner implements Runnable {
    private final ServiceHolder holder;

    SynchronizedRunner(ServiceHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        synchronized (this.holder.lock) {
            if (this.holder.service != null) {
                this.holder.service.stop();
            }
        }
    }
}
