package unnamed;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Static convenience methods that help a method or constructor check whether it
 * was invoked correctly (whether its <i>preconditions</i> have been met). These
 * methods generally accept {@code boolean} expressions which are expected to be
 * {@code true}, throwing exceptions if they are not. For example: <pre> {@code
 *
 * public static double sqrt(double value) {
 *   checkArgument(value >= 0.0, "negative value: %s", value);
 *   // calculate the square root
 * }}</pre>
 *
 */
public final class Preconditions {

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression) {
    // Throws with no message; use an overload with a message when the failure needs context.
    if (!expression) {
      throw new IllegalArgumentException();
    }
  }

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @param errorMessage the exception message to use if the check fails; will be converted to a
   *     string using {@link String#valueOf(Object)}
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression, @Nullable Object errorMessage) {
    if (!expression) {
      throw new IllegalArgumentException(String.valueOf(errorMessage));
    }
  }

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @param errorMessageTemplate a template for the exception message should the check fail. The
   *     message is formed by replacing the {@code %s} placeholder in the template with
   *     {@code errorMessageArgs}.
   * @param errorMessageArgs the arguments to be substituted into the message template
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression, @Nullable String errorMessageTemplate,
      @Nullable Object... errorMessageArgs) {
    if (!expression) {
      throw new IllegalArgumentException(formatMessage(errorMessageTemplate, errorMessageArgs));
    }
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  @CanIgnoreReturnValue
  public static <T> T checkNotNull(T reference) {
    // Objects.requireNonNull throws a NullPointerException with no message, matching the
    // message-less overload contract.
    return Objects.requireNonNull(reference);
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @param errorMessage the exception message to use if the check fails; will be converted to a
   *     string using {@link String#valueOf(Object)}
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  @CanIgnoreReturnValue
  public static <T> T checkNotNull(T reference, @Nullable Object errorMessage) {
    // The message is built only when the check fails, so passing an object costs nothing on the
    // success path.
    if (reference == null) {
      throw new NullPointerException(String.valueOf(errorMessage));
    }
    return reference;
  }

  /**
   * Ensures that an object reference passed as a parameter to the calling method is not null.
   *
   * @param reference an object reference
   * @param errorMessageTemplate a template for the exception message should the check fail. The
   *     message is formed by replacing the {@code %s} placeholder in the template with
   *     {@code errorMessageArgs}.
   * @param errorMessageArgs the arguments to be substituted into the message template
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  @CanIgnoreReturnValue
  public static <T> T checkNotNull(T reference, @Nullable String errorMessageTemplate,
      @Nullable Object... errorMessageArgs) {
    if (reference == null) {
      throw new NullPointerException(formatMessage(errorMessageTemplate, errorMessageArgs));
    }
    return reference;
  }

  /**
   * Ensures that {@code index} specifies a valid <i>position</i> in an array, list or string of size
   * {@code size}. A position index may range from zero to {@code size}, inclusive.
   *
   * @param index a user-supplied index identifying a position in an array, list or string
   * @param size the size of that array, list or string
   * @return the value of {@code index}
   * @throws IndexOutOfBoundsException if {@code index} is negative or is greater than
   *     {@code size}
   * @throws IllegalArgumentException if {@code size} is negative
   */
  @CanIgnoreReturnValue
  public static int checkPositionIndex(int index, int size) {
    // Error messages from this overload use "index" as the description.
    return checkPositionIndex(index, size, "index");
  }

  /**
   * Ensures that {@code index} specifies a valid <i>position</i> in an array, list or string of size
   * {@code size}. A position index may range from zero to {@code size}, inclusive.
   *
   * @param index a user-supplied index identifying a position in an array, list or string
   * @param size the size of that array, list or string
   * @param desc the text to use to describe this index in an error message
   * @return the value of {@code index}
   * @throws IndexOutOfBoundsException if {@code index} is negative or is greater than
   *     {@code size}
   * @throws IllegalArgumentException if {@code size} is negative
   */
  @CanIgnoreReturnValue
  public static int checkPositionIndex(int index, int size, @Nullable String desc) {
    // Valid positions run from 0 to size inclusive, so size 3 accepts 0, 1, 2 and 3. This allows
    // one past the last element, for insertion points and range ends.
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(badPositionIndex(index, size, desc));
    }
    // The index is returned unchanged so the check can be used inline in an expression.
    return index;
  }

  /**
   * The order matters: a negative index is reported before a negative size. Index -1 with size -5
   * therefore yields the "must not be negative" message.
   */
  private static String badPositionIndex(int index, int size, String desc) {
    if (index < 0) {
      return formatMessage("%s (%s) must not be negative", desc, index);
    } else if (size < 0) {
      // A negative size is thrown from inside the message builder. The caller then gets an
      // IllegalArgumentException instead of the IndexOutOfBoundsException it was about to throw.
      throw new IllegalArgumentException("negative size: " + size);
    } else { // index > size
      return formatMessage("%s (%s) must not be greater than size (%s)", desc, index, size);
    }
  }

  /**
   * Ensures the truth of an expression involving the state of the calling instance, but not
   * involving any parameters to the calling method.
   *
   * @param expression a boolean expression
   * @throws IllegalStateException if {@code expression} is false
   */
  public static void checkState(boolean expression) {
    if (!expression) {
      throw new IllegalStateException();
    }
  }

  /**
   * Ensures the truth of an expression involving the state of the calling instance, but not
   * involving any parameters to the calling method.
   *
   * @param expression a boolean expression
   * @param errorMessageTemplate a template for the exception message should the check fail. The
   *     message is formed by replacing the {@code %s} placeholder in the template with
   *     {@code errorMessageArgs}.
   * @param errorMessageArgs the arguments to be substituted into the message template
   * @throws IllegalStateException if {@code expression} is false
   */
  public static void checkState(boolean expression, @Nullable String errorMessageTemplate,
      @Nullable Object... errorMessageArgs) {
    if (!expression) {
      throw new IllegalStateException(formatMessage(errorMessageTemplate, errorMessageArgs));
    }
  }

  /**
   * Substitutes each {@code %s} in {@code template} with an argument. These are matched by
   * position - the first {@code %s} gets {@code args[0]}, etc. If there are more arguments than
   * placeholders, the unmatched arguments will be appended to the end of the formatted message in
   * square braces.
   *
   * @param template a string containing 0 or more {@code %s} placeholders.
   * @param args The arguments to be substituted into the message template. Arguments are converted
   *     to strings using {@link String#valueOf(Object)}. Arguments can be null.
   */
  /* package */ static String formatMessage(
	      String template, @Nullable Object... args) {
    // A null template becomes the text "null" rather than failing. The builder capacity is only an
    // estimate of the template plus about 16 characters per argument.
    template = String.valueOf(template);

    // start substituting the arguments into the '%s' placeholders
    StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
    int templateStart = 0;
    int i = 0;
    while (i < args.length) {
      // The search resumes after the last placeholder in the template, never in the built output.
      // A "%s" inside an argument's text is therefore copied literally, not substituted.
      int placeholderStart = template.indexOf("%s", templateStart);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(template, templateStart, placeholderStart);
      // StringBuilder.append(Object) goes through String.valueOf, so a null argument prints as
      // "null".
      builder.append(args[i++]);
      // Skips the two characters of "%s" so the same placeholder is not matched again.
      templateStart = placeholderStart + 2;
    }
    // Copies the rest of the template, including any placeholders left without an argument. For
    // example, "%s and %s" with the single argument "x" gives "x and %s".
    builder.append(template, templateStart, template.length());

    // if we run out of placeholders, append the extra args in square braces
    if (i < args.length) {
      // Leftover arguments are kept rather than dropped. For example, "a %s" with arguments 1, 2
      // and 3 gives "a 1 [2, 3]".
      builder.append(" [");
      builder.append(args[i++]);
      while (i < args.length) {
        builder.append(", ");
        builder.append(args[i++]);
      }
      builder.append(']');
    }

    return builder.toString();
  }
}
