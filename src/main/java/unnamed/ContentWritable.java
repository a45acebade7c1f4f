/*
 * Contract for named content that writes itself through a BodyWriter and an OutputStream.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentWritable {
	public void writeTo(BodyWriter out, OutputStream on) throws IOException;
	public String getName();
}
