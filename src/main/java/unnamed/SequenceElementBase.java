/*
 * Keeps a SEQUENCE element's contents as raw counted member byte arrays. It reads members until
 * the input runs out and writes them back in the same order, and describe renders them as a brace
 * list.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Base of SEQUENCE elements: the encoded members in order. createInstance makes an empty one. */
abstract class SequenceElementBase extends EncodedElement {
    protected List<byte[]> members = new ArrayList<>();

    abstract EncodedElement createInstance();

    @Override
    void readContents(ElementInput in) throws IOException {
        // Starts a fresh list, so reading into a reused instance does not append to its earlier
        // members.
        members = new ArrayList<>();
        while (in.remaining() > 0) {
            members.add(in.readCountedBytes());
        }
    }

    @Override
    void encodeContents(ElementOutput out, EncodingContext context, boolean verbose) {
        for (byte[] member : members) {
            out.writeCountedBytes(member);
        }
    }

    @Override
    String describe() {
        StringBuilder result = new StringBuilder("{");
        for (int i = 0; i < members.size(); i++) {
            // Two members give "{first, second}", and an empty sequence gives "{}".
            result.append(i == 0 ? "" : ", ").append(bytesToString(members.get(i), true));
        }
        return result.append('}').toString();
    }
}
