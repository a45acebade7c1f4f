package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of SET elements: the encoded members, written in DER order (unsigned byte order, a shorter
 * one first when it is a prefix). createInstance makes an empty one.
 */
abstract class SetElementBase extends EncodedElement {
    protected List<byte[]> members = new ArrayList<>();

    abstract EncodedElement createInstance();

    @Override
    void readContents(ElementInput in) throws IOException {
        members = new ArrayList<>();
        while (in.remaining() > 0) {
            members.add(in.readCountedBytes());
        }
    }

    @Override
    void encodeContents(ElementOutput out, EncodingContext context, boolean verbose) {
        List<byte[]> sorted = new ArrayList<>(members);
        sorted.sort((a, b) -> {
            for (int i = 0; i < Math.min(a.length, b.length); i++) {
                int d = (a[i] & 0xff) - (b[i] & 0xff);
                if (d != 0) {
                    return d;
                }
            }
            return a.length - b.length;
        });
        for (byte[] member : sorted) {
            out.writeCountedBytes(member);
        }
    }

    @Override
    String describe() {
        StringBuilder result = new StringBuilder("{");
        for (int i = 0; i < members.size(); i++) {
            result.append(i == 0 ? "" : ", ").append(bytesToString(members.get(i), true));
        }
        return result.append('}').toString();
    }
}
