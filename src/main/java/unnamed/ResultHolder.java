package unnamed;

/** Holds the result that a running task gave, until the task ends. */
final class ResultHolder {
    private Object value;

    synchronized void set(Object value) {
        this.value = value;
    }

    synchronized Object take() {
        Object taken = value;
        value = null;
        return taken;
    }
}
