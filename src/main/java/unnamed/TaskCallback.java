package unnamed;

/** Receives the remote reply for the task it was made for. */
final class TaskCallback {
    private final ClientTask task;

    TaskCallback(ClientTask task) {
        this.task = task;
    }

    ClientTask getTask() {
        return task;
    }
}
