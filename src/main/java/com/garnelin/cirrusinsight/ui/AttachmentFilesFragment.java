/*
 * Lets the user browse folders of one linked cloud account and pick files, then hands the host a
 * list of attachment records through AttachmentFilesCallback. Folder listings arrive in
 * onFilesListed and are cached per folder id, with two stacks recording the way back up the tree.
 * A submit only succeeds once every selected file has a share link and every selected image has
 * its thumbnail queued in ThumbnailCache. Until then submitPending stays set, and each arriving
 * link or thumbnail retries buildSelectedAttachments. A contextual ActionMode stays open while the
 * selection map is non-empty.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.CloudFileAccount;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;
import com.garnelin.csk.Account;
import com.garnelin.csk.CloudServiceClient;
import com.garnelin.csk.CloudServiceInfo;
import com.garnelin.csk.CloudServiceManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.AttachmentFileAdapter;
import unnamed.CloudFile;
import unnamed.CloudServiceConfig;
import unnamed.ConnectivityChecker;
import unnamed.FileType;
import unnamed.SelectableAdapter;
import unnamed.ThumbnailUtils;

public class AttachmentFilesFragment
		extends BaseFragment
		implements BaseFragment.BackPressListener, CloudServiceClient.CloudClientListener,
				AttachmentFileAdapter.OnItemClickListener,
				AttachmentFileAdapter.OnThumbnailRequestListener,
				SelectableAdapter.OnSelectionChangedListener {

	private static final String TAG = AttachmentFilesFragment.class.getSimpleName();
	private static final String ARG_ACCOUNT_ID = "argAccountId";

	public interface AttachmentFilesCallback {
		void setLoading(boolean loading);
		void onAttachmentsSelected(List<CloudFile> cloudFiles);
		void onAccountInvalid(CloudFileAccount cloudFileAccount);
	}

	/**
	 * Host activity, set in onAttach; it receives the loading state, the finished selection and
	 * the invalid-account notice.
	 */
	private AttachmentFilesCallback callback;
	private CloudServiceClient cskService;
	private AttachmentFileAdapter fileAdapter;
	/**
	 * Holds the folder id that was current before each folder was opened; onItemClick pushes it
	 * and onBackPressed polls it, in step with folderTitleStack.
	 */
	private Deque<String> parentIdStack;
	private Deque<String> folderTitleStack;
	/**
	 * Folder listings keyed by folder id; a null parent id is stored under "", so the root is
	 * found again on the way back.
	 */
	private Map<String, List<com.garnelin.csk.CloudFile>> filesByFolderId;
	private Map<String, String> shareLinksByFileId;
	/**
	 * Current selection, kept across folder changes; showFiles re-marks these ids after each
	 * listing is shown.
	 */
	private Map<String, com.garnelin.csk.CloudFile> selectedFilesById;
	private ThumbnailCache thumbnailCache;
	private String currentFolderId;
	private Bitmap placeholderThumbnail;
	private View loadingView;
	/**
	 * True while a submit waits for share links or thumbnails; cleared when the submit completes,
	 * is cancelled, or the selection empties.
	 */
	private boolean submitPending;

	private ActionMode actionMode;
	private SelectionActionModeCallback actionModeCallback
			= new SelectionActionModeCallback();

	private static void logDebug(String fmt) {
		Log.d(TAG, fmt);
	}

	public static AttachmentFilesFragment newInstance(String accountId) {
		AttachmentFilesFragment fragment = new AttachmentFilesFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ACCOUNT_ID, accountId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The cast makes the host a hard requirement: an activity without AttachmentFilesCallback
	 * fails at attach time with a ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			this.callback = (AttachmentFilesCallback) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()  +
					" must implement AttachmentFilesFragment.Callback.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logDebug("onCreate: savedInstanceState=" + (savedInstanceState != null));

		parentIdStack = new ArrayDeque<>();
		filesByFolderId = new HashMap<>();
		shareLinksByFileId = new HashMap<>();
		selectedFilesById = new HashMap<>();
		folderTitleStack = new ArrayDeque<>();

		thumbnailCache = new ThumbnailCache(getActivity());

		fileAdapter = new AttachmentFileAdapter(getActivity());
		fileAdapter.setOnItemClickListener(this);
		fileAdapter.setOnThumbnailRequestListener(this);
		fileAdapter.setOnSelectionChangedListener(this);

		// The attachment_files menu is inflated by SelectionActionModeCallback while items are
		// selected.
		setHasOptionsMenu(false);
	}

	@Override
	public void onDestroy() {
		thumbnailCache.release();
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.attachment_files, menu);
		tintMenuIcons(menu);
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {

		logDebug("onCreateView");

		View layout = inflater.inflate(R.layout.fragment_attachment_files,
				container, false);
		loadingView = layout.findViewById(R.id.loading);
		fileAdapter.setEmptyView(layout.findViewById(R.id.empty));

		RecyclerView recyclerView = (RecyclerView) layout.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setAdapter(fileAdapter);
		recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 1));

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		logDebug("onActivityCreated");

		String accountId = getArguments().getString(ARG_ACCOUNT_ID);
		CloudFileAccount account =
				DatabaseManager.getInstance(getActivity()).getCloudFileAccount(accountId);
		// With no stored account the fragment shows a toast, asks the activity to go back and
		// skips creating the client and setting the title.
		if (account == null) {
			Toast.makeText(getActivity(), R.string.alert_csk_account_missing,
					Toast.LENGTH_SHORT).show();
			getActivity().onBackPressed();
			return;
		}

		final CloudServiceConfig cloudServiceConfig =
				CloudServiceConfig.forService(account.getService());
		cskService = CloudServiceManager.getInstance(getActivity()).createClient(
				cloudServiceConfig.getClientId(),
				cloudServiceConfig.getClientSecret(),
				account.toCskAccount());
		cskService.setListener(this);

		// Offline start shows only the no-network toast; when online the loading view stays
		// visible until onFilesListed or onAccountUpdated hides it.
		if (ConnectivityChecker.isNetworkAvailable(getActivity())) {
			loadingView.setVisibility(View.VISIBLE);
			cskService.setAccessToken(null);
		} else {
			showNoNetworkToast();
		}

		// Looks up the display name of the account's service among the services the manager
		// reports; if none matches, the title is left unchanged.
		final int service = cskService.getAccount().getService();
        final CloudServiceInfo[] supportedServices =
				CloudServiceManager.getInstance(getActivity()).getServices();
        for (CloudServiceInfo info : supportedServices) {
            if (info.getServiceId() == service) {
				setTitle(info.getServiceName());
				break;
            }
        }
    }

	/**
	 * Requests go out only when a network is available; otherwise the row keeps whatever thumbnail
	 * it has.
	 */
	@Override
	public void onThumbnailRequested(final com.garnelin.csk.CloudFile item) {
		if (ConnectivityChecker.isNetworkAvailable(getActivity())) {
			cskService.setRefreshToken(item.getId());
		}
	}

	@Override
	public void onItemClick(com.garnelin.csk.CloudFile item) {
		logDebug("onFileClick: file=" + item.getId());
		if (fileAdapter.isSelectionEnabled()) {
			// Ignore clicks while items are being selected.
			return;
		}

		if (item.getType() == com.garnelin.csk.CloudFile.FileType.FOLDER) {
			if (!ConnectivityChecker.isNetworkAvailable(getActivity())) {
				showNoNetworkToast();
				return;
			}

			String nextFolderId = item.getId();
			List<com.garnelin.csk.CloudFile> cachedChildren = filesByFolderId.get(nextFolderId);

			// The current folder id is pushed before either branch runs, because a cached listing
			// replaces currentFolderId at once inside onFilesListed.
			parentIdStack.push(currentFolderId);
			if (cachedChildren != null) {
				onFilesListed(nextFolderId, cachedChildren);
			} else {
				loadingView.setVisibility(View.VISIBLE);
				cskService.setAccessToken(nextFolderId);
			}

			CharSequence prevTitle = getSubtitle();
			// A null subtitle is stored as "" so that onBackPressed can restore an empty subtitle.
			folderTitleStack.push(prevTitle != null ? prevTitle.toString() : "");
			setSubtitle(item.getName());
		} else { // leave folder view after attachment selected
			// A single tap adds the file to any existing selection and submits the whole
			// selection, not just the tapped file.
			selectedFilesById.put(item.getId(), item);
			List<CloudFile> selectedFiles = buildSelectedAttachments();
			if (selectedFiles != null) {
				callback.onAttachmentsSelected(selectedFiles);
			} else if (!ConnectivityChecker.isNetworkAvailable(getActivity())) {
				selectedFilesById.remove(item.getId());
				showNoNetworkToast();
			} else {
				// Online but not ready: buildSelectedAttachments has already requested what was
				// missing, and the callbacks below retry the submit.
				submitPending = true;
				callback.setLoading(true);
			}
		}
	}

	@Override
	public void onSelectionChanged(int position, boolean isSelected) {
		com.garnelin.csk.CloudFile file = fileAdapter.getItem(position);
		String fileId = file.getId();
		if (isSelected) {
			// Make sure cloud file is accessible
			if (!ConnectivityChecker.isNetworkAvailable(getActivity())) {
				showNoNetworkToast();
				// Deselecting through the adapter brings this method back with isSelected false,
				// which drops the file from the selection map.
				fileAdapter.setItemSelected(fileId, false);
				return;
			}

			// A share link fetched earlier is reused, so reselecting a file does not request it
			// again.
			if (!shareLinksByFileId.containsKey(fileId)) {
				// Fetch share link if not present.
				cskService.setEndpoint(fileId);
			}

			selectedFilesById.put(fileId, file);

			// Cache the thumbnail already shown in the list.
			Bitmap thumbnail = fileAdapter.getThumbnail(fileId);
			if (thumbnail != null) {
				thumbnailCache.cacheThumbnail(fileId, thumbnail);
			}
		} else {
			selectedFilesById.remove(fileId);
		}

		// The ActionMode title shows the count, e.g. "3" after three files are selected; when the
		// count drops to 0 the mode is finished, and onDestroyActionMode clears actionMode.
		int numSelected = selectedFilesById.size();
		if (numSelected != 0) {

			if (actionMode == null) {
				actionMode = getActivity().startActionMode(actionModeCallback);
			}
			actionMode.setTitle(getString(R.string.title_selected_attachments,
					numSelected));
		} else {
			if (actionMode != null) {
				actionMode.finish();
			}
		}
	}

	/**
	 * Receives a share link for a file; a null link means it could not be created, and the file is
	 * then dropped from the selection.
	 */
	@Override
	public void onFileCreated(String cloudFileId, String fileLink) {

		logDebug("onShareLinkRetrieved: fileId=" + cloudFileId + ", link="
				+ fileLink);
		// Results that arrive while isAdded() is false are dropped.
		if (!isAdded()) {
			return;
		}

		if (fileLink != null) {
			shareLinksByFileId.put(cloudFileId, fileLink);
		} else {
			fileAdapter.setItemSelected(cloudFileId, false);
			selectedFilesById.remove(cloudFileId);
			// If the failed file was the last selected one, a waiting submit can never finish, so
			// the loading state is cleared.
			if (submitPending && selectedFilesById.isEmpty()) {
				submitPending = false;
				callback.setLoading(false);
			}

			Toast.makeText(getActivity(),
					R.string.alert_csk_share_link_not_created,
					Toast.LENGTH_SHORT).show();
		}

		// Retried after both outcomes: dropping a failed file can leave the rest of the selection
		// ready, e.g. one of two files failing leaves one ready file.
		if (submitPending) {
			List<CloudFile> selectedFiles = buildSelectedAttachments();
			if (selectedFiles != null) {
				callback.onAttachmentsSelected(selectedFiles);
				callback.setLoading(false);
				submitPending = false;
			}
		}
	}

	@Override
	public void onThumbnailLoaded(String fileId, Bitmap bitmap) {
		if (!isAdded()) {
			return;
		}

		// A null bitmap is replaced by the image-type icon, decoded once and reused, so the row
		// still shows a thumbnail.
		if (bitmap == null) {
			if (placeholderThumbnail == null) {
				placeholderThumbnail = ThumbnailUtils.loadResourceBitmap(getContext(),
						FileType.IMAGE.getIconResId());
			}
			bitmap = placeholderThumbnail;
		}
		fileAdapter.setThumbnail(fileId, bitmap);

		// Caching marks the id as pending in ThumbnailCache, which is the condition
		// buildSelectedAttachments checks for selected images.
		if (selectedFilesById.containsKey(fileId)) {
			// Cache thumbnails of selected files.
			thumbnailCache.cacheThumbnail(fileId, bitmap);
		}

		if (submitPending) {
			List<CloudFile> selectedFiles = buildSelectedAttachments();
			if (selectedFiles != null) {
				callback.onAttachmentsSelected(selectedFiles);
				callback.setLoading(false);
				submitPending = false;
			}
		}
	}

	@Override
	public void onFilesListed(String parentId, List<com.garnelin.csk.CloudFile> children) {
		logDebug("onFilesRetrieved: parent=" + parentId
				+ ", child size=" + children.size());
		if (!isAdded()) {
			return;
		}

		loadingView.setVisibility(View.GONE);
		showFiles(children);

		// A null parent id, used for the first listing, is stored as "" so it matches the keys
		// used by the back stack.
		if (parentId == null) {
			parentId = "";
		}
		currentFolderId = parentId;
		filesByFolderId.put(parentId, children);
	}

	@Override
	public boolean onBackPressed() {
		if (actionMode != null) {
			actionMode.finish();
			return true;
		}

		// On an empty stack poll returns null; nothing is stored under null, so the method returns
		// false and the host handles the back press.
		currentFolderId = parentIdStack.poll();
		List<com.garnelin.csk.CloudFile> cachedFiles = filesByFolderId.get(currentFolderId);
		// The subtitle stack is popped only on a cache hit, which keeps it the same depth as
		// parentIdStack.
		if (cachedFiles != null) {
			showFiles(cachedFiles);
			String prevTitle = folderTitleStack.poll();
			setSubtitle(prevTitle);
			return true;
		}
		return false;
	}


	/**
	 * Writes the account passed in back to the database, converted to a CloudFileAccount.
	 */
	@Override
	public void onAuthFailure(Account account) {
		logDebug("onAccountRefreshed: " + account.getId());
		if (isAdded()) {
			DatabaseManager.getInstance(getActivity()).updateCloudFileAccount(
					CloudFileAccount.fromCskAccount(account));
		}
	}

	/**
	 * Reports the account to the host as invalid and then deletes it from the database.
	 */
	@Override
	public void onAuthSuccess(Account account) {
		logDebug("onAccountExpired: " + account.getId());
		if (isAdded()) {
			CloudFileAccount cloudFileAccount =
					CloudFileAccount.fromCskAccount(account);
			callback.onAccountInvalid(cloudFileAccount);
			DatabaseManager.getInstance(getActivity()).
					deleteCloudFileAccount(cloudFileAccount);
		}
	}

	/**
	 * Shows the service-unavailable toast, cancels any waiting submit and hides the loading view.
	 */
	@Override
	public void onAccountUpdated(Account account) {
		logDebug("onServiceUnavailable: " + account.getId());

		if (isAdded()) {
			Toast.makeText(getActivity(), R.string.alert_csk_service_unavailable,
					Toast.LENGTH_SHORT).show();

			if (submitPending) {
				submitPending = false;
				callback.setLoading(false);
			}
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns null unless every selected file is ready; e.g. with three files selected and one
	 * lacking a share link, the list has two entries, 2 != 3, and the result is null.
	 */
	private List<CloudFile> buildSelectedAttachments() {
		String sourceApp = getActivityTitle().toString();

		List<CloudFile> selectedFiles =
				new ArrayList<>(selectedFilesById.size());
		for (Map.Entry<String, com.garnelin.csk.CloudFile> entry : selectedFilesById.entrySet()) {
			String fileId = entry.getKey();
			com.garnelin.csk.CloudFile file = entry.getValue();
			com.garnelin.csk.CloudFile.FileType type = file.getType();
			String shareLink = shareLinksByFileId.get(fileId);

			// A file is ready when it has a share link and is either not an image or has its
			// thumbnail queued for caching.
			if (shareLink != null &&
					(type != com.garnelin.csk.CloudFile.FileType.IMAGE ||
					thumbnailCache.isPending(fileId))) {
				CloudFile cloudFile = new CloudFile(fileId,
						file.getName(), type, shareLink, sourceApp);
				selectedFiles.add(cloudFile);
			} else {
				// Request the missing share link or thumbnail
				if (ConnectivityChecker.isNetworkAvailable(getActivity())) {
					if (shareLink == null) {
						cskService.setEndpoint(fileId);
					}
					if (type == com.garnelin.csk.CloudFile.FileType.IMAGE &&
							!thumbnailCache.isPending(fileId)) {
						cskService.setRefreshToken(fileId);
					}
				}
			}
		}

		return selectedFiles.size() == selectedFilesById.size()
				? selectedFiles : null;
	}

	/**
	 * Replacing the adapter items drops row selection, so the kept selection is re-marked
	 * afterwards.
	 */
	private void showFiles(List<com.garnelin.csk.CloudFile> files) {
		fileAdapter.setItems(files);
		for (String fileId : selectedFilesById.keySet()) {
			fileAdapter.setItemSelected(fileId, true);
		}
	}

	private void showNoNetworkToast() {
		Toast.makeText(getActivity(), R.string.no_network_connection,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Writes thumbnails of selected files to the disk cache on its own background thread, so the
	 * UI thread never blocks on them.
	 */
	private static class ThumbnailCache {
		/**
		 * Ids are added when a write is queued, so isPending is true before the write has run; an
		 * id is queued at most once.
		 */
		private final Set<String> pendingFileIds = new HashSet<>();
		private final ThumbnailUtils.DiskCache thumbnailStore;
		private final Handler handler;

		private boolean isPending(String fileId) {
			return pendingFileIds.contains(fileId);
		}

		private void cacheThumbnail(final String fileId, final Bitmap thumbnail) {
			if (!pendingFileIds.contains(fileId)) {
				pendingFileIds.add(fileId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If no disk cache was available, queued writes do nothing, but their ids
						// still count as pending.
						if (thumbnailStore != null)
							thumbnailStore.put(fileId, thumbnail);
					}
				});
			}
		}

		private void release() {
			// Writes already queued run before the looper quits.
			handler.post(new Runnable() {
				@Override
				public void run() {
					handler.getLooper().quit();
				}
			});
		}

		/**
		 * The HandlerThread runs until release quits its looper, so each instance must be
		 * released, which onDestroy does.
		 */
		private ThumbnailCache(Context context) {
			thumbnailStore = ThumbnailUtils.getDiskCache(context);
			HandlerThread writerThread = new HandlerThread(
					"ThumbnailCacheThread",
					Process.THREAD_PRIORITY_BACKGROUND);
			writerThread.start();
			handler = new Handler(writerThread.getLooper());
		}
	}

	/**
	 * Drives the contextual bar shown while files are selected, swapping the status bar colour for
	 * its lifetime on Lollipop and later.
	 */
	private class SelectionActionModeCallback implements ActionMode.Callback {

		private int previousStatusBarColor;

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			actionMode.getMenuInflater().inflate(R.menu.attachment_files,
					menu);
			tintMenuIcons(menu);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// The previous colour is saved here and restored in onDestroyActionMode.
				previousStatusBarColor = getActivity().getWindow().getStatusBarColor();
				getActivity().getWindow().setStatusBarColor(
						androidx.core.content.ContextCompat.getColor(getActivity(), R.color.action_mode_statusbar_background));
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			// The done action submits like a single tap: at once if ready, otherwise it sets
			// submitPending and waits.
			if (menuItem.getItemId() == R.id.menu_done) {
				List<CloudFile> selectedFiles = buildSelectedAttachments();
				if (selectedFiles != null) {
					callback.onAttachmentsSelected(selectedFiles);
				} else {
					submitPending = true;
					callback.setLoading(true);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getActivity().getWindow().setStatusBarColor(
						previousStatusBarColor);
			}
			fileAdapter.setSelectionEnabled(false);
			// Closing the bar clears the selection, which cancels a waiting submit because there
			// is nothing left to submit.
			selectedFilesById.clear();
			if (submitPending) {
				submitPending = false;
				callback.setLoading(false);
			}
			// Reset so that onSelectionChanged starts a new ActionMode for the next selection.
			AttachmentFilesFragment.this.actionMode = null;
		}
	}
}
