/*
 * Set element whose createInstance returns a new instance of this same class.
 */
package unnamed;

public class DerSetElement extends SetElementBase {
    DerSetElement() {
    }

    @Override
    EncodedElement createInstance() {
        return new DerSetElement();
    }
}
