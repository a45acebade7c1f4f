package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.garnelin.cirrusinsight.auth.Credentials;
import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.List;

/**
 * The mail accounts and the device's Google accounts that Google-authenticated mail accounts
 * sign in with.
 */
public final class AccountAuthChecker {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private AccountAuthChecker() {
    }

    /**
     * The stored mail accounts, in database order.
     */
    public static List<EmailAccount> getAccounts(Context context) {
        return DatabaseManager.getInstance(context).getEmailAccounts();
    }

    /**
     * The device's Google account with this name, compared without case, or null when there is
     * none (or the app may not see it: GET_ACCOUNTS).
     */
    public static Account getAccount(Context context, String name) {
        if (name != null) {
            for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
                if (name.equalsIgnoreCase(account.name)) {
                    return account;
                }
            }
        }
        return null;
    }

    /**
     * The credential that authenticates the mail account with this address: its stored OAuth
     * token where its credentials keep one, else (a Gmail API account, whose tokens Google issues
     * on request) the name of the Google account the tokens are issued to. Null when there is no
     * such mail account, when a Gmail API account's Google account is no longer on the device, or
     * when no token is stored.
     */
    public static String getAuthToken(Context context, String email) {
        EmailAccount account = DatabaseManager.getInstance(context).getEmailAccount(email);
        Account deviceAccount = getAccount(context, email);
        if (account == null) {
            return null;
        }
        Credentials credentials = CredentialsManager.loadCredentials(context, account.getCredentialsKey());
        if (credentials == null) {
            return null;
        }
        if (!credentials.hasKey("oauthToken")) {
            return deviceAccount == null ? null : deviceAccount.name;
        }
        String token = credentials.getValue("oauthToken");
        return (token == null || token.isEmpty()) ? null : token;
    }
}
