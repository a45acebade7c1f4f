/*
 * Appends each block's DER length and then its bytes, in the form ElementInput.readCountedBytes()
 * reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/** Collects the contents of an element: length-prefixed byte blocks (DER length form). */
final class ElementOutput {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    void writeCountedBytes(byte[] bytes) {
        int length = bytes.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            // Uses the fewest length bytes possible: for example, 300 is written as 0x82 0x01
            // 0x2C.
            int count = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                // write(int) keeps only the low 8 bits, so each shift outputs one length byte,
                // most significant first.
                out.write(length >>> (8 * i));
            }
        }
        out.write(bytes, 0, length);
    }

    byte[] toByteArray() {
        return out.toByteArray();
    }
}
