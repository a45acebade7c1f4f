/*
 * Finds Google accounts on the device through an AccountManager, taken from a Context or passed in
 * directly. findAccountByName scans getGoogleAccounts and returns the first account whose name
 * equals the given one, or null.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAccountFinder {

	private final AccountManager accountManager;

	public GoogleAccountFinder(Context context) {
		this(AccountManager.get(context));
	}
	
	public GoogleAccountFinder(AccountManager accountManager) {
		this.accountManager = Preconditions.checkNotNull(accountManager);
	}

	public Account findAccountByName(String name) {
		if (name != null) {
			for (Account account : getGoogleAccounts()) {
				if (name.equals(account.name)) {
					return account;
				}
			}
		}
		return null;
	}

	public Account[] getGoogleAccounts() {
		return accountManager.getAccountsByType("com.google");
	}

}
