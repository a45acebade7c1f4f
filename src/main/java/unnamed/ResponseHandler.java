/*
 * Callback that consumes a DataSink and may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface ResponseHandler {

	public void handle(DataSink dataSink) throws IOException;

}
