/*
 * IOException that carries an optional ErrorLocation and lets subclasses append detail to the
 * message.
 */
package unnamed;

import java.io.IOException;

public class LocatedIOException extends IOException {

  protected LocatedIOException(String message, ErrorLocation loc, Throwable rootCause) {
    super(message);
    if (rootCause != null) {
      initCause(rootCause);
    }
    this.location = loc;
  }

  protected LocatedIOException(String message, ErrorLocation loc) {
    this(message, loc, null);
  }

  protected ErrorLocation location;

  public ErrorLocation getLocation() {
    return this.location;
  }

  /**
   * A null message becomes "N/A". The subclass suffix follows directly, then a newline, " at " and
   * the location. Example: message "bad", no suffix and location L give "bad", a newline, then "
   * at L". With neither a location nor a suffix, the message is returned alone.
   */
  @Override
  public String getMessage() {
    String message = super.getMessage();
    if (message == null) {
      message = "N/A";
    }
    ErrorLocation loc = getLocation();
    String suffix = getDetailSuffix();
    if (loc == null && suffix == null) {
      return message;
    }
    StringBuilder sb = new StringBuilder(100);
    sb.append(message);
    if (suffix != null) {
      sb.append(suffix);
    }
    if (loc != null) {
      sb.append('\n');
      sb.append(" at ");
      sb.append(loc.toString());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    return getClass().getName() + ": " + getMessage();
  }

  /**
   * Subclasses override this to add text right after the message; null adds nothing.
   */
  protected String getDetailSuffix() {
    return null;
  }
}
