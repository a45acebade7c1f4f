package unnamed;

/**
 * Unit of work with no arguments and no result; run cannot throw checked exceptions.
 */
public interface Task {

	/**
	 * Executes the task.
	 */
	void run();
}
