/*
 * Compares email addresses by case-insensitive suffix, using US-locale lowercasing; a null input
 * throws NullPointerException.
 */
package unnamed;

import java.util.Locale;

public class EmailAddresses {
	public static boolean isConsumerEmail(String email) {
        String lowerEmail = email.toLowerCase(Locale.US);
        return lowerEmail.endsWith("gmail.com") || lowerEmail.endsWith("yahoo.com") || lowerEmail.endsWith("outlook.com");
    }
	
	public static boolean isSameDomain(String email1, String email2) {
        String email1Domain;
        int domainIndex = email1.lastIndexOf('@');
        if (domainIndex != -1) {
            email1Domain = email1.substring(domainIndex);
        } else {
            email1Domain = email1;
        }

        Locale locale = Locale.US;
        String lowerDomain = email1Domain.toLowerCase(locale);
        String lowerEmail2 = email2.toLowerCase(locale);
        return lowerEmail2.endsWith(lowerDomain);
    }
}
