/*
 * Builds and launches ACTION_CALL intents for phone numbers after turning extension markers into
 * commas. An intent is only returned when some activity on the device can handle it, so placeCall
 * returns false instead of failing when none exists.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PhoneCallHelper {

  public interface Listener {

    void onResult(String phoneNumber, String typeStr);
  }

  private static Intent buildCallIntent(Context context, final String phoneNumber) {
    final String normalizedPhoneNumber = normalizePhoneNumber(phoneNumber);
    if (normalizedPhoneNumber != null) {
      final Intent intent = new Intent(
              Intent.ACTION_CALL,
              Uri.parse("tel:" + normalizedPhoneNumber));
      if (intent.resolveActivity(context.getPackageManager()) != null) {
        return intent;
      }
    }
    return null;
  }

  public static String normalizePhoneNumber(final String phoneNumber) {
    // Lowercases the number, then replaces the first "ext" or "x", with an optional dot and
    // surrounding spaces, by a comma. Example: "555-1234 Ext. 12" becomes "555-1234,12".
    return (phoneNumber != null) ? phoneNumber.toLowerCase().replaceFirst("\\s*(ext|x)(\\.)?\\s*", ",") : null;
  }

  public static boolean canPlaceCall(Context context) {
    // An empty number gives a bare tel: URI, used only to ask whether any app handles calls.
    return buildCallIntent(context, "") != null;
  }

  public static boolean placeCall(Context context, final String phoneNumber) {
    final Intent intent = buildCallIntent(context, phoneNumber);
    if (intent != null) {
      context.startActivity(intent);
      return true;
    } else {
      return false;
    }
  }
}
