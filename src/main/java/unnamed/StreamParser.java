package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Defines methods used for parsing byte streams into strongly-typed objects.
 */
public interface StreamParser {
	/**
	 * Retrieves an object deserialized from a stream.
	 * @param in The input stream carrying its byte content.
	 * @param charset The charset of the input stream.
	 * @param clazz The deserialized object's class type.
	 * @return The deserialized object.
	 * @throws IOException If an I/O error occurs during processing.
	 */
	<T> T parse(InputStream in, Charset charset, Class<T> clazz) throws IOException;
}
