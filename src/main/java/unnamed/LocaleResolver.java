/*
 * Maps a language string to one of six supported locales by prefix, falling back to US English.
 */
package unnamed;

import java.util.Locale;

public class LocaleResolver {

    private static final Locale[] SUPPORTED_LOCALES = new Locale[] { Locale.US, Locale.CANADA,
            Locale.UK, new Locale("en", "AU"), Locale.FRANCE, Locale.GERMANY };

    public static Locale resolveLocale(String language) {
        Locale candidate = Locale.US;
        if (language != null) {
            language = language.trim();
            for(Locale locale : SUPPORTED_LOCALES) {
               // The first match in array order wins: "en" gives en_US, "fr" gives fr_FR, and an
               // empty string gives en_US.
               if (locale.toString().startsWith(language)) {
                   return locale;
               }
            }
        }

        return candidate;
    }

}
