package unnamed;

/** The element that contains another. */
public class ParentElement {
}
