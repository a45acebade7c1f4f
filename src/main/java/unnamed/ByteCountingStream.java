package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Counts the bytes written to it and discards them.
 */
final class ByteCountingStream extends OutputStream {

  long count;

  @Override
  public void write(byte[] b, int offset, int length) throws IOException {
    // Only length is added; the bytes and the offset are never read.
    count += length;
  }

  @Override
  public void write(int b) throws IOException {
    count += 1;
  }

}
