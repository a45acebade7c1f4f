/*
 * Callback given a response sink and a success flag; returns a boolean and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface ResponseVisitor {
    public boolean visit(DataSink responseSink, boolean success) throws IOException;
}
