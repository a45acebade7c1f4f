/*
 * Serves a slice of a byte array as resource content. getLength reports the slice size, and each
 * getInputStream call opens a new stream over the same bytes, which is what lets isRepeatable
 * return true.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ByteArrayContent extends ResourceBase {
    private final byte[] data;
    private final int length;
    private final int offset;

    public ByteArrayContent(String type, byte[] data, int offset, int length) {
        super(type);
        this.data = Preconditions.checkNotNull(data);
        // Rejects a negative offset or length and any slice running past the array; with array
        // length 10, offset 8 and length 3 fails.
        Preconditions.checkArgument(offset >= 0 && length >= 0 && offset + length <= data.length, "offset %s, length %s, array length %s", offset, length, data.length);
        this.offset = offset;
        this.length = length;
    }

    @Override
    public long getLength() {
        return this.length;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(this.data, this.offset, this.length);
    }

    @Override
    public ByteArrayContent setType(String type) {
        return (ByteArrayContent) super.setType(type);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
