package unnamed;

/**
 * Forwards each error to TaskRunner.access$3500, together with the captured task source and result
 * holder.
 */
final class ErrorCallback implements ErrorListener {
    private final TaskSource taskSource;
    private final ResultHolder resultHolder;

    private ErrorCallback(TaskSource taskSource, ResultHolder resultHolder) {
        this.taskSource = taskSource;
        this.resultHolder = resultHolder;
    }

    public static ErrorListener of(TaskSource taskSource, ResultHolder resultHolder) {
        return new ErrorCallback(taskSource, resultHolder);
    }

    @Override
    public void onError(Exception e) {
        TaskRunner.access$3500(this.taskSource, this.resultHolder, e);
    }
}
