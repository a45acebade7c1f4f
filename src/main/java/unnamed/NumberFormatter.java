package unnamed;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.Formatter;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats CRM numbers for display in the user's CRM locale: currency amounts, phone numbers and
 * file sizes.
 */
public class NumberFormatter {

    /**
     * Formats an amount as currency of the locale's country. With wholeUnits the amount is rounded
     * to whole units ("$1,235"); otherwise it keeps the currency's fraction digits ("$1,234.50").
     */
    public static String format(Locale locale, double amount, boolean wholeUnits) {
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        if (wholeUnits) {
            format.setMaximumFractionDigits(0);
        }
        return format.format(amount);
    }

    /** Like format, for an amount given as text; text that is not a number is returned as is. */
    public static String formatCurrency(Locale locale, String amount, boolean wholeUnits) {
        if (amount == null) {
            return null;
        }
        try {
            return format(locale, Double.parseDouble(amount.trim()), wholeUnits);
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    /**
     * Formats a phone number the way the locale's country writes it, e.g. "(650) 555-1234" for
     * en_US. A number that can't be formatted is returned as is.
     */
    public static String formatPhone(Locale locale, String number) {
        if (number == null) {
            return null;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, locale.getCountry());
        return formatted != null ? formatted : number;
    }

    public static String formatPhoneNumber(Locale locale, String number) {
        return formatPhone(locale, number);
    }

    /** A size in bytes as the device shows it, e.g. "1.5 MB". */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }
}
