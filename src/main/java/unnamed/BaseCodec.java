/*
 * Holds the shared buffer and read and write positions for a byte codec whose subclass does the
 * per-chunk work through encodeChunk and isInAlphabet. decode resets all state and feeds the whole
 * input once. It then passes a negative length as the end marker, sizes the result to pos and
 * drains it with readFromBuffer. ensureCapacity grows the buffer before bytes are written at pos.
 */
package unnamed;

public abstract class BaseCodec {
    protected byte[] buffer;
    protected int pos;
    private int readPos;
    protected int currentLinePos;
    protected int modulus;
    protected boolean eof;
    private final int unitSize;
    private final int unitLength;
    protected final int lineLength;
    private final int chunkSeparatorLength;
    protected final byte PAD_BYTE = (byte) '=';

    protected abstract boolean isInAlphabet(byte b);

    protected BaseCodec(int unitSize, int unitLength, int lineLength, int chunkSeparatorLength) {
        this.unitSize = unitSize;
        this.unitLength = unitLength;
        // Rounded down to a whole number of units and forced to 0 unless both lengths are
        // positive; for example lineLength 75 with unitLength 4 gives 72.
        this.lineLength = lineLength > 0 && chunkSeparatorLength > 0 ? (lineLength / unitLength) * unitLength : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;
    }

    private void reset() {
        this.buffer = null;
        this.pos = 0;
        this.readPos = 0;
        this.currentLinePos = 0;
        this.modulus = 0;
        this.eof = false;
    }

    private void resizeBuffer() {
        // The first use allocates the default size; later calls double it, for example 8192 to
        // 16384, keeping the existing bytes and both positions.
        if (this.buffer == null) {
            this.buffer = new byte[getDefaultBufferSize()];
            this.pos = 0;
            this.readPos = 0;
        } else {
            byte[] newBuffer = new byte[(this.buffer.length * 2)];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.buffer.length);
            this.buffer = newBuffer;
        }
    }

    int available() {
        // Counts bytes written but not yet read, and is 0 while no buffer is held.
        return this.buffer != null ? this.pos - this.readPos : 0;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    protected boolean containsValidData(byte[] octetArray) {
        if (octetArray == null) {
            return false;
        }
        for (byte b : octetArray) {
            // Stops at the first byte that is 61 or accepted by isInAlphabet; null, or an array
            // with no such byte, gives false.
            if (61 == b || isInAlphabet(b)) {
                return true;
            }
        }
        return false;
    }

    public byte[] decodeString(String pArray) {
        return decode(CharsetUtils.getUtf8Bytes(pArray));
    }

    public byte[] decode(byte[] pArray) {
        // The instance keeps buffer and positions between calls, so state from an earlier decode
        // is cleared first.
        reset();
        if (pArray == null || pArray.length == 0) {
            // Null and empty input are returned as they are, not copied.
            return pArray;
        }

        encodeChunk(pArray, 0, pArray.length);
        // a negative length signals the end of input
        encodeChunk(pArray, 0, -1);

        byte[] decodedData = new byte[this.pos];
        readFromBuffer(decodedData, 0, decodedData.length);

        return decodedData;
    }

    protected void ensureCapacity(int minCapacity) {
        // Grows at most once per call, either by the first allocation or by one doubling.
        if (this.buffer == null || this.buffer.length < this.pos + minCapacity) {
            resizeBuffer();
        }
    }

    int readFromBuffer(byte[] target, int offset, int length) {
        if (this.buffer != null) {
            // Copies no more than what is pending, so a short target is filled partly and the rest
            // stays for a later call.
            int min = Math.min(available(), length);
            System.arraycopy(this.buffer, this.readPos, target, offset, min);
            this.readPos += min;
            if (this.readPos >= this.pos) {
                // Once everything written has been read, the buffer is released, so the next
                // ensureCapacity allocates a fresh one.
                this.buffer = null;
            }
            return min;
        }
        // With no buffer, -1 reports finished input and 0 means nothing is pending yet.
        return this.eof ? -1 : 0;
    }

    abstract void encodeChunk(byte[] input, int offset, int length);
}
