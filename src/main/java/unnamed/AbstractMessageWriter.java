/*
 * Adapts a request envelope to body-only writing: the final write method hands just the envelope's
 * body and the headers to writeBody, which subclasses implement.
 */
package unnamed;

import java.io.IOException;

public abstract class AbstractMessageWriter<T> implements MessageWriter<T, RequestEnvelope> {
  @Override
  public final void write(final RequestEnvelope request, final ResponseHeaders headers) throws
      IOException {
    writeBody(request.getBody(), headers);
  }

  public abstract void writeBody(final MessageBody body, final ResponseHeaders headers) throws IOException;
}
