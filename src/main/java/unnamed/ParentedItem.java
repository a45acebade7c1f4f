package unnamed;

/**
 * Represents an item that has a parent.
 *
 */
public class ParentedItem extends DuplicateKeyException {
    /**
     * The parent item of this item.
     */
    protected final ParentElement parent;

    /**
     * Creates a new item.
     */
    public ParentedItem(TokenInfo token, ParentElement parent, String rawExpression) {
        super(token, rawExpression);
        // Stored as given and never changed afterwards.
        this.parent = parent;
    }
}
