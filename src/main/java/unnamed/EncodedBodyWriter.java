/*
 * Writes a body through an encoder: writeTo hands both the wrapped body and the output stream to
 * the encoder, which produces the actual bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EncodedBodyWriter implements BodyWriter {
  private final BodyWriter body;
  private final ContentWritable encoder;

  public EncodedBodyWriter(final BodyWriter body, final ContentWritable encoder) {
    this.body = Preconditions.checkNotNull(body);
    this.encoder = Preconditions.checkNotNull(encoder);
  }

  @Override
  public void writeTo(final OutputStream out) throws IOException {
    // The body does not write to the stream itself; the encoder decides how and when the body's
    // content is written.
    encoder.writeTo(body, out);
  }

}
