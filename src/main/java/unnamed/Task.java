package unnamed;

/**
 * Unit of work with no arguments and no result; run cannot throw checked exceptions.
 */
public interface Task<TResult> {

	/**
	 * Executes the task.
	 */
	void run();
}
