/*
 * Contract for attaching a task as listener for a result of type TResult.
 */
package unnamed;

interface PendingTask<TResult> {
    void addListener(Task<TResult> task);
}
