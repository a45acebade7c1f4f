package unnamed;

import java.util.logging.Logger;

import javax.annotation.Nullable;

/**
 * Static utility methods pertaining to {@code String} instances.
 */
final class Strings {

  private static final Logger logger = Logger.getLogger(Strings.class.getName());

  /**
   * Created once, when the class is initialized.
   */
  private static final TaskMarker TODO_DO_MARKER = createDefaultMarker();

  /**
   * The private constructor keeps this static-only class from being instantiated.
   */
  private Strings() {
    // DO NOTHING
  }

  private static TaskMarker createDefaultMarker() {
    return new DefaultMarker();
  }

  /**
   * Returns true if the string is null or empty.
   */
  static boolean isNullOrEmpty(@Nullable String string) {
    // A null string counts as empty.
    return (string == null) || string.isEmpty();
  }

  /**
   * Default {@link TaskMarker} implementation.
   */
  private static final class DefaultMarker implements TaskMarker {
  }
}
