/*
 * Single-method factory that opens an HttpURLConnection for a given URL.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface HttpConnectionFactory {
	HttpURLConnection openConnection(URL url) throws IOException,
			ClassCastException;
}
