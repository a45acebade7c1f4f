/*
 * Holds PendingTask entries and, when processQueue is given a task, hands that task to each entry
 * in insertion order, removing each entry as it goes. The executing flag lets only one caller
 * drain at a time. The lock is released around each addListener call, so entries added meanwhile
 * are picked up by the same loop.
 */
package unnamed;

import java.util.ArrayDeque;
import java.util.Queue;

import javax.annotation.concurrent.GuardedBy;

final class TaskCompletionQueue<TResult> {
    @GuardedBy("mLock")
    private Queue<PendingTask<TResult>> listeners;
    @GuardedBy("mLock")
    private boolean executing;
    private final Object lock = new Object();

    public final void processQueue(final Task<TResult> task) {
        synchronized (lock) {
            if (listeners == null || executing) {
                return;
            }

            executing = true;
        }

        while (true) {
            final PendingTask<TResult> next;
            synchronized (lock) {
                next = listeners.poll();
                if (next == null) {
                    executing = false;
                    return;
                }
            }

            next.addListener(task);
        }
    }

    public final void addListener(PendingTask<TResult> listener) {
        synchronized (lock) {
            if (listeners == null) {
                listeners = new ArrayDeque<>();
            }

            listeners.add(listener);
        }
    }
}
