/*
 * Deletes or clears one email account on a background thread, then calls an optional callback on
 * the main thread. newDeleteTask always deletes, while create lets the caller choose. If no
 * account exists for the id, no database work is done, but onPostExecute still calls the listener.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.garnelin.cirrusinsight.auth.CredentialsManager;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

/**
 * Provides an asynchronous task for either deleting an EmailAccount entirely or clearing everything under
 * an EmailAccount
 *
 */
public class DeleteAccountTask extends AsyncTask<Void, Void, Void> {

    public interface Callback {
        void onComplete();
    }

    private Context context;
    private long accountId;
    private boolean deleteAccount;

    private Callback listener;

    public static DeleteAccountTask newDeleteTask(Context context, long accountId) {
        return new DeleteAccountTask(context, accountId, true);
    }

    public static DeleteAccountTask create(Context context, long accountId, boolean alsoDeleteAccount) {
        return new DeleteAccountTask(context, accountId, alsoDeleteAccount);
    }

    private DeleteAccountTask(Context context, long accountId, boolean deleteEnvelope) {
        super();
        // Only the application context is kept, so the task holds no shorter-lived context such as
        // an Activity while the background work runs.
        this.context = context.getApplicationContext();
        this.accountId = accountId;
        // True removes the account record and its stored credentials; false clears the account's
        // contents and keeps the record.
        deleteAccount = deleteEnvelope;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DatabaseManager dbManager = DatabaseManager.getInstance(context);
        EmailAccount emailAccount = dbManager.getEmailAccount(accountId);

        if (emailAccount != null) {
            if (deleteAccount) {
                // Delete the email account record.
                dbManager.deleteEmailAccount(emailAccount);
                // Delete saved account credentials
                CredentialsManager.removeCredentials(context, emailAccount.getCredentialsKey());
                MailTask.fetchAccountHeaders(context, accountId);
            } else {
                // The account record stays in place here, unlike the delete branch.
                dbManager.clearEmailAccount(emailAccount);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The callback gets no result data; it runs the same way whether the account was deleted,
        // cleared or not found.
        if (listener != null) {
            listener.onComplete();
        }
    }

    /**
     * Must be set before the task finishes, because onPostExecute reads the field only once, at
     * completion.
     */
    public void setListener(Callback listener) {
        this.listener = listener;
    }

}
