package unnamed;

/**
 * Something that can be finished.
 */
public interface Finishable {

    /**
     * Takes no arguments and returns no result.
     */
    void finish();

}
