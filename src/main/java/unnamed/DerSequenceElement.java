/*
 * Sequence element whose createInstance returns a new instance of this same class.
 */
package unnamed;

public class DerSequenceElement extends SequenceElementBase {
    DerSequenceElement() {
    }

    @Override
    EncodedElement createInstance() {
        return new DerSequenceElement();
    }
}
