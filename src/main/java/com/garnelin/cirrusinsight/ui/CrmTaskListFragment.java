/*
 * Shows one filtered, paged list of CRM tasks: pages are requested through CrmServiceTask, and
 * onTaskListReceived fills the adapter only when the returned list's filter and page match the
 * current state. pageNumber starts at 1 and is reset to 1 by onStop, onRefresh and setFilter.
 * Scrolling down to the last task while hasMore is set increments it and requests the next page,
 * and isLoadingMore blocks repeat requests until a response arrives. The mode passed to loadList
 * picks the progress indicator, and onTaskListReceived hides whichever one is active. A completed
 * task is marked in the adapter and removed half a second later.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.TaskList;

import java.util.List;
import java.util.Locale;

import unnamed.LocaleResolver;
import unnamed.TaskListAdapter;

/**
 * This fragment displays a list of tasks.
 */
public class CrmTaskListFragment extends CrmErrorFragment implements TaskListAdapter.OnTaskClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    // Log identifier

    /**
     * The logger tag value
     */
    public static final String TAG = CrmTaskListFragment.class.getSimpleName();

    // Callback to the host

    /**
     * Callback interface that allows the host to respond to record selection events.
     */
    public interface OnCrmTaskSelectedListener {
        /**
         * Receives the id of a tapped task panel; onAttach throws if the host context does not
         * implement this interface.
         */
        void onRecordSelected(String recordId);
    }

    // Member variables

    protected TaskListAdapter taskAdapter;
    protected OnCrmTaskSelectedListener listener;
    /**
     * Compared case-insensitively with each received list's filter, so a response for an older
     * filter is dropped.
     */
    protected String filter;
    /**
     * 1-based page to request; a received page with any other number is ignored.
     */
    protected int pageNumber;

    // State

    protected String pendingRecordId;

    // View control

    protected SwipeRefreshLayout swipeRefreshLayout;
    protected RecyclerView recyclerView;
    protected TextView emptyTextView;
    protected View loadingView;

    // Loading flags

    private boolean isLoading;
    /**
     * True from loadNextPage until the next response or onStop, so a burst of scroll events sends
     * only one page request.
     */
    private boolean isLoadingMore;
    /**
     * Set to true only when a matching list is accepted; error, null or stale responses leave it
     * false, which stops further paging.
     */
    private boolean hasMore;

    // Gestures

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The cast holds because onCreateView installs a LinearLayoutManager.
            LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (dy > 0) {
                // Page forward only when we reach the end of a page
                int lastCompleteVisibleItemPosition = llm.findLastVisibleItemPosition();
                // Uses the last partly visible position, so paging starts as soon as the last task
                // comes into view, and only while the previous response reported more.
                if (taskAdapter.isLastTask(lastCompleteVisibleItemPosition) && hasMore)
                    loadNextPage();

                // Pull-to-refresh is switched off while scrolling down and switched back on only
                // when scrolling up shows position 0, so a swipe in mid-list does not start a
                // refresh.
                swipeRefreshLayout.setEnabled(false);
            }
            else if (dy < 0) {
                if (llm.findFirstVisibleItemPosition() == 0) {
                    swipeRefreshLayout.setEnabled(true);
                }
            }
        }
    };

    // Completions

    private Runnable selectPendingRecord = new Runnable() {
        @Override
        public void run() {
            // Clearing the id after removal makes any later run do nothing; the id is also saved
            // and restored with the instance state.
            if (pendingRecordId != null) {
                taskAdapter.removeTask(pendingRecordId);
                pendingRecordId = null;
            }
        }
    };

    //region Factory

    /**
     * Creates a new instance of this fragment.
     *
     * @param listFilter the task list filter
     * @return a new instance of this fragment
     */
    public static CrmTaskListFragment newInstance(String listFilter) {
        CrmTaskListFragment ctlf = new CrmTaskListFragment();
        Bundle args = new Bundle();
        // Read back in onActivityCreated only when there is no saved state; after recreation the
        // saved filter is used.
        args.putString("filter", listFilter);
        ctlf.setArguments(args);
        return ctlf;
    }

    //endregion

    //region Fragment Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logDebug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_crm_task_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color_1);

        recyclerView = view.findViewById(R.id.crmRecordRecyclerView);
        // The item count changes as pages are appended and the list is cleared.
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.addOnScrollListener(scrollListener);

        emptyTextView = view.findViewById(R.id.crmNoRecordsText);
        emptyTextView.setText(getString(R.string.empty_task_list));

        loadingView = view.findViewById(R.id.crmLoadRecordProgress);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logDebug("onActivityCreated");
        // A fresh fragment starts at page 1 with the argument filter; otherwise the keys written
        // by onSaveInstanceState are restored.
        if (savedInstanceState == null) {
            // New fragment: apply arguments
            filter = requireArguments().getString("filter");
            pageNumber = 1;
            logDebug("reset mPageNumber = " + pageNumber);
        }
        else {
            filter = savedInstanceState.getString("savedFilter");
            pageNumber = savedInstanceState.getInt("savedPageNumber");
            pendingRecordId = savedInstanceState.getString("savedRecordId");
            logDebug("restore mPageNumber = " + pageNumber);
        }

        // The adapter is built once per fragment instance and reattached to each new RecyclerView,
        // so existing tasks survive view recreation.
        if (taskAdapter == null) {
            taskAdapter = new TaskListAdapter(requireContext());
            taskAdapter.setOnTaskClickListener(this);
            // Request the current account details to format properly
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(requireContext());
            AccountInfo account = db.getAccountInfo();
            Locale locale;
            // The account's locale formats the tasks; Locale.US is used when no account info is
            // stored.
            if (account != null)
                locale = LocaleResolver.resolveLocale(account.getLocale());
            else
                locale = Locale.US;
            taskAdapter.setLocale(locale);
        }
        recyclerView.setAdapter(taskAdapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        logDebug("onSaveInstanceState");
        outState.putString("savedFilter", filter);
        outState.putInt("savedPageNumber", pageNumber);
        outState.putString("savedRecordId", pendingRecordId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnCrmTaskSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + OnCrmTaskSelectedListener.class.getSimpleName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        logDebug("onStart");

        // Since onStop resets pageNumber to 1, each restart reloads from the first page with the
        // full loading view; a page number above 1 restored from saved state skips this reload.
        if (pageNumber == 1) {
            // (Re)load the list
            refreshList(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        logDebug("onStop");

        // Resetting here means a response still in flight is treated as stale once the page number
        // changes again.
        isLoadingMore = false;
        swipeRefreshLayout.setRefreshing(false);
        pageNumber = 1;
    }
    //endregion

    //region RecordService Events

    @Override
    public void onTaskCompleteClicked(String recordId) {
        // The outcome arrives through onTaskComplete.
        CrmServiceTask.requestRecordActivity(requireContext(), recordId);
    }

    @Override
    public void onTaskListReceived(int status, TaskList taskList) {
        // Reset flags
        logDebug("onTaskListReceived: status = " + status);
        isLoadingMore = false;
        // isLoading is true only after mode 0 showed the loading view; otherwise the swipe spinner
        // may be the active indicator.
        if (isLoading) {
            showLoading(false);
        }
        else if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Hide the footer progress bar that could have been displayed
        taskAdapter.setFooterVisible(false);
        // Cleared before the checks so only an accepted list can re-enable paging.
        hasMore = false;

        if (canShowError(status)) {
            // A null list with an acceptable status is only logged, leaving the current tasks in
            // place.
            if (taskList != null) {
                // Filter out results that do not apply to the current loader state
                if (taskList.getFilter().equalsIgnoreCase(filter) && taskList.getPage() == pageNumber) {
                    // Show the updated list
                    List<Record> tasks = CrmDatabaseManager.getInstance(requireContext()).getTasks(taskList);
                    loadAdapter(tasks);
                    hasMore = taskList.hasMore();
                }
            }
            else {
                logDebug("onTaskListReceived: no task list");
            }
        }
        else {
            logDebug("onTaskListReceived: status = " + status);
        }

        // Evaluated after every response, including errors, so an empty adapter always shows the
        // empty text.
        emptyTextView.setVisibility((taskAdapter.getTaskCount() == 0) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTaskComplete(int status, String recordId) {
        logDebug("onTaskComplete");
        // Status -1 marks the task complete and schedules its removal; any other status puts it
        // back to open.
        if (status == -1) {
            taskAdapter.markComplete(recordId);

            // Select the record after a short delay
            pendingRecordId = recordId;
            // Posted on the RecyclerView's handler and run 500 ms later by selectPendingRecord.
            recyclerView.postDelayed(selectPendingRecord, 500);
        }
        else {
            taskAdapter.markOpen(recordId);
        }
    }
    //endregion

    //region TaskListAdapter.OnTaskClickListener

    @Override
    public void onTaskPanelClicked(String recordId) {
        if (listener != null)
            listener.onRecordSelected(recordId);
        else
            logDebug("no OnCrmTaskSelectedListener");
    }

    @Override
    public void onRefresh() {
        logDebug("onRefresh");
        pageNumber = 1;
        // Mode 1 shows no extra indicator because SwipeRefreshLayout already shows its own spinner
        // for the user's swipe.
        refreshList(1);
    }

    public void setFilter(String listId) {
        // Resets paging, re-enables pull-to-refresh and requests the list for the new filter.
        filter = listId;
        // Page 1 is needed so the response for the new filter passes the page check in
        // onTaskListReceived.
        pageNumber = 1;
        swipeRefreshLayout.setEnabled(true);
        refreshList(0);
    }

    //endregion

    //region Implementation

    private void refreshList(int refreshMode) {
        // Old tasks are cleared before page 1 is requested so they are not mixed with the new
        // results.
        if (taskAdapter.getTaskCount() > 0) {
            // Clear out the existing adapter view
            taskAdapter.clearTasks();
        }

        loadList(refreshMode);
    }

    // refreshMode: 0 shows the loading view, 1 is silent, 2 shows the footer
    private void loadList(int refreshMode) {
        logDebug("loadList: mFilter = " + filter + ", mPageNumber = " + pageNumber);

        // Request the current page of tasks
        CrmServiceTask.requestFilteredPage(requireContext(), filter, pageNumber);

        if (refreshMode == 0) {
            // Show the loading view
            showLoading(true);
        }
        else if (refreshMode == 2) {
            // Show the footer if this mode is active
            taskAdapter.setFooterVisible(true);
        }
    }

    private void loadAdapter(List<Record> tasks) {
        logDebug("loadAdapter: tasks = " + tasks.size());
        // An empty list leaves the adapter untouched; the empty text is set by the caller.
        if (tasks.size() > 0)
            taskAdapter.updateTasks(tasks);
    }

    private void loadNextPage() {
        // Example: page 1 is shown and the user reaches its last task, so pageNumber becomes 2 and
        // the footer appears. Further scroll events do nothing until onTaskListReceived clears the
        // flag.
        if (!isLoadingMore) {
            // Set flags
            isLoadingMore = true;
            ++pageNumber;
            loadList(2);
        }
    }

    private void showLoading(boolean show) {
        // Records which indicator onTaskListReceived has to hide.
        isLoading = show;
        if (show) {
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }
    //endregion

    //region Logger

    private static void logDebug(String message) {
        // Logging is disabled
    }
    //endregion

}
