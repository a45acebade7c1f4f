/*
 * Runs each task synchronously on the calling thread, so any exception reaches the caller.
 */
package unnamed;

import java.util.concurrent.Executor;

final class DirectExecutor implements Executor {

	@Override
	public final void execute(Runnable r) {

		r.run();
	}
}
