package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** An Executor that hands each command to the executor service it wraps. */
final class DelegatingExecutor implements Executor {
    private final ExecutorService delegate;

    DelegatingExecutor(ExecutorService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
