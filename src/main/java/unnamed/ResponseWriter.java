/*
 * Abstract writer of a response to an OutputSink, with a static, mutable current instance.
 */
package unnamed;

import java.io.IOException;

public abstract class ResponseWriter {

  public static ResponseWriter current;


  public abstract void write(OutputSink outputStream) throws IOException;
}
