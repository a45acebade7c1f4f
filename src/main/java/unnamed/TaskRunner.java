package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

/** Ends tasks: an error ends the task's source with the exception and drops the held result. */
final class TaskRunner {
    private TaskRunner() {
    }

    static void fail(TaskCompletionSource source, ResultHolder holder, Exception e) {
        holder.take();
        source.trySetException(e);
    }
}
