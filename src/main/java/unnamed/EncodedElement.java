package unnamed;

import java.io.IOException;

/** An ASN.1 element: reads and writes its contents and describes them. */
abstract class EncodedElement {
    abstract void readContents(ElementInput in) throws IOException;

    abstract void encodeContents(ElementOutput out, EncodingContext context, boolean verbose);

    abstract String describe();

    /** The bytes as hex, pairs separated by a space when spaced. */
    static String bytesToString(byte[] bytes, boolean spaced) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (spaced && i > 0) {
                result.append(' ');
            }
            result.append(String.format("%02x", bytes[i] & 0xff));
        }
        return result.toString();
    }
}
