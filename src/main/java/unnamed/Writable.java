/*
 * Declares one method that writes an object's data to a DataSink and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface Writable {
    void write(DataSink sink) throws IOException;
}
