/*
 * Reads an element's bytes as a sequence of blocks, each preceded by a DER length. The position
 * only moves forward, and any length or read that would pass the end throws IOException.
 * ElementOutput writes this format.
 */
package unnamed;

import java.io.IOException;

/** Reads the contents of an element: length-prefixed byte blocks (DER length form). */
final class ElementInput {
    private final byte[] data;
    private int position;

    ElementInput(byte[] data) {
        this.data = Preconditions.checkNotNull(data);
    }

    int remaining() {
        return data.length - position;
    }

    /**
     * For the bytes 02 AA BB, this returns {AA, BB} and moves the position forward by 3.
     */
    byte[] readCountedBytes() throws IOException {
        int length = readLength();
        if (length > remaining()) {
            throw new IOException("length " + length + " beyond the end of the element");
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, position, bytes, 0, length);
        position += length;
        return bytes;
    }

    /**
     * Lengths below 0x80 are the short form. 0x81 to 0x84 give the number of big-endian length
     * bytes that follow. 0x80 and anything above 0x84 are rejected.
     */
    private int readLength() throws IOException {
        int first = readByte();
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7f;
        if (count == 0 || count > 4) {
            throw new IOException("unsupported length form " + first);
        }
        int length = 0;
        for (int i = 0; i < count; i++) {
            // For example, 0x82 0x01 0x00 reads as 256. Four bytes can reach the sign bit, which
            // the check below catches.
            length = (length << 8) | readByte();
        }
        if (length < 0) {
            throw new IOException("negative length");
        }
        return length;
    }

    private int readByte() throws IOException {
        if (position >= data.length) {
            throw new IOException("unexpected end of element");
        }
        // Masking makes the byte unsigned, 0 to 255, so a high byte is not read as negative.
        return data[position++] & 0xff;
    }
}
