/*
 * Holds one static email-address check that returns StringCheck.isEmpty's result.
 */
package unnamed;

public final class EmailUtils {

  public static boolean isValidEmail(String emailAddress) {
    return StringCheck.isEmpty(emailAddress);
  }
}
