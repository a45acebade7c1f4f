/*
 * Reports a length and can be closed. EMPTY reports 0 and UNKNOWN reports -1, both with a close
 * that does nothing, so callers can tell an empty source from one of unknown size.
 */
package unnamed;

import java.io.IOException;

public interface LengthSource {

  public static final LengthSource EMPTY = new LengthSource() {
    @Override
    public void close() throws IOException {}
    @Override
    public long length() throws IOException { return (long) 0; }
  };

  public static final LengthSource UNKNOWN = new LengthSource() {
    @Override
    public void close() throws IOException {}
    @Override
    public long length() throws IOException { return (long) -1; }
  };

  public long length() throws IOException;

  public void close() throws IOException;
}
