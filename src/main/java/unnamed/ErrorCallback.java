/*
 * Adapts the ErrorListener callback to TaskRunner.fail by keeping the task source and result
 * holder supplied to the factory.
 */
package unnamed;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Forwards each error to TaskRunner.fail, together with the captured task source and result
 * holder.
 */
final class ErrorCallback implements ErrorListener {
    private final TaskCompletionSource taskSource;
    private final ResultHolder resultHolder;

    private ErrorCallback(TaskCompletionSource taskSource, ResultHolder resultHolder) {
        this.taskSource = taskSource;
        this.resultHolder = resultHolder;
    }

    /**
     * The constructor is private, so instances are created only through this factory.
     */
    public static ErrorListener of(TaskCompletionSource taskSource, ResultHolder resultHolder) {
        return new ErrorCallback(taskSource, resultHolder);
    }

    @Override
    public void onError(Exception e) {
        TaskRunner.fail(this.taskSource, this.resultHolder, e);
    }
}
