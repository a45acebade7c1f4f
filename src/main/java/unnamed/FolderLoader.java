/*
 * Loads the folders of one account in the background and keeps the last result, so a restarted
 * loader can deliver it at once. onStartLoading serves the cached list and reloads when content
 * changed or nothing is cached. deliverResult caches each result but passes it on only while
 * started. Cancel and reset clear the cache.
 */
package unnamed;

import android.content.Context;

import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;

import java.util.ArrayList;

public class FolderLoader extends AsyncLoader<ArrayList<EmailFolder>> {
	private ArrayList<EmailFolder> cachedFolders;
	private long accountId;

	public FolderLoader(Context context, long accountId) {
		super(context);
		this.accountId = accountId;
	}

	private void clearCachedFolders() {
		cachedFolders = null;
	}

	@Override
	public void deliverResult(ArrayList<EmailFolder> data) {
		if (isReset()) {
			clearCachedFolders();
			return;
		}

		cachedFolders = data;

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ArrayList<EmailFolder> loadInBackground() {
		DatabaseManager dbManager = DatabaseManager.getInstance(getContext());
		ArrayList<EmailFolder> folders = dbManager.getAllFolders(accountId);
		// Only the first outbox folder has its unread count replaced, with the outbox message
		// count.
		for (EmailFolder folder : folders) { 
			if (folder.getType() == EmailFolder.FOLDER_TYPE_OUTBOX) {
				folder.setUnreadMessageCount(dbManager.getMessageCount(accountId, EmailFolder.FOLDER_TYPE_OUTBOX));
				break;
			}
		}
		
		return folders;
	}

	@Override
	public void onCanceled(ArrayList<EmailFolder> result) {
		super.onCanceled(result);
		clearCachedFolders();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Any running load is cancelled before the cache is dropped.
		onStopLoading();
		clearCachedFolders();
	}

	@Override
	protected void onStartLoading() {
		if (cachedFolders != null) {
			deliverResult(cachedFolders);
		}
		// After the cached list is delivered, a reload still runs if content changed meanwhile.
		if (takeContentChanged() || cachedFolders == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}
}
