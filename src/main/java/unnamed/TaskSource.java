package unnamed;

/** The completion side of a task: it ends with a result or an exception. */
final class TaskSource {
    private Object result;
    private Exception exception;
    private boolean complete;

    synchronized boolean trySetResult(Object result) {
        if (complete) {
            return false;
        }
        this.result = result;
        complete = true;
        return true;
    }

    synchronized boolean trySetException(Exception exception) {
        if (complete) {
            return false;
        }
        this.exception = exception;
        complete = true;
        return true;
    }

    synchronized boolean isComplete() {
        return complete;
    }

    synchronized Object getResult() {
        return result;
    }

    synchronized Exception getException() {
        return exception;
    }
}
