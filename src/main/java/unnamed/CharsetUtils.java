/*
 * Wraps String and byte conversions so callers name a charset by string without handling the
 * checked UnsupportedEncodingException.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class CharsetUtils {

  public static byte[] getBytes(final String str, final String charset) {
    // A null input gives a null result instead of an exception; newString does the same.
    if (str == null) return null;

    try {
      return str.getBytes(charset);
    } catch (final UnsupportedEncodingException e) {
      // An unknown charset becomes an unchecked IllegalStateException whose message is the charset
      // name followed by the cause.
      throw encodingError(charset, e);
    }
  }

  public static byte[] getUtf8Bytes(final String str) {
    return getBytes(str, "UTF-8");
  }

  private static IllegalStateException encodingError(final String charset,
      final UnsupportedEncodingException cause) {
    return new IllegalStateException(charset + ": " + cause);
  }

  public static String newString(final byte[] bytes, final String charset) {
    if (bytes == null) return null;

    try {
      return new String(bytes, charset);
    } catch (final UnsupportedEncodingException e) {
      throw encodingError(charset, e);
    }
  }

  public static String newUtf8String(final byte[] bytes) {
    return newString(bytes, "UTF-8");
  }
}
