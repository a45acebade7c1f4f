package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ActionItemAdapter;
import unnamed.AppPreferences;
import unnamed.DateUtils;
import unnamed.FlightActions;
import unnamed.LocaleResolver;
import unnamed.MessageDialogFragment;

/**
 * Fragment to display Action Items.
 */
public class ActionItemsFragment extends CrmErrorFragment implements ActionItemAdapter.ActionItemListener,
        SwipeRefreshLayout.OnRefreshListener, MessageDialogFragment.DialogButtonListener, View.OnClickListener {

    /**
     * Simple class name of this fragment.
     */
    public static final String TAG = ActionItemsFragment.class.getSimpleName();

    /**
     * Interface that must be implemented by hosting activity to handle action items
     */
    public interface ActionItemsActionListener {

        /**
         * Opens the Action Item Details fragment.
         */
        void openActionItemDetails(ActionItem actionItem);

        /**
         * Process the Action Item 'Start' tap.
         */
        void startActionItem(ActionItem actionItem);

        /**
         * Called when the error panel is tapped.
         */
        void onErrorPanelTapped();

        /**
         * Show the  Action Item Date popup
         */
        void onDueDateUpdateRequested(String tag);
    }

    /**
     * Optional callback given the total item count each time onActionItemsCountReceived succeeds.
     */
    public interface ActionItemsCountListener {
        void onCountChanged(int count);
    }

    protected ActionItemsCountListener countListener;

    public void setCountListener(ActionItemsCountListener listener) {
        this.countListener = listener;
    }

    protected ActionItemsActionListener actionListener;

    /** The list of action items */
    protected RecyclerView recyclerView;

    /** Progress overlay shown during loading. */
    protected View spinner;

    /** Empty view for the recycler */
    protected TextView emptyView;

    /** Data adapter for the action items list */
    protected ActionItemAdapter adapter;

    /** Swipe refresh control to allow user to refresh list contents */
    protected SwipeRefreshLayout swipeRefresh;

    /** Error views */
    protected View errorPanel;
    protected TextView errorTitle;

    /** Filter for action items queries */
    protected String filter;

    /** Page number for action items queries */
    protected int pageNumber;

    /** Total number of action items */
    protected int itemCount;

    /** Number of flights with pending errors */
    protected int errorCount;

    /** Id of the selected flight */
    private int flightId;

    /** Due date of the selected action item */
    protected String dueDate;

    /** Track whether ActionItemsFragment content is being refreshed */
    private boolean loading;

    /** Track whether ActionItemsFragment is paging more items */
    private boolean loadingMore;

    /** Boolean flag to track whether more action items need to be loaded into the recycler */
    private boolean hasMoreItems;

    /** Saved action items used to populate recycler view */
    private ActionItem[] pendingActionItems;

    /** Pending snoozed flight update */
    private boolean updatePending;

    /** List of error related filters used when requesting person assignments with errors */
    private static final String [] ERROR_FILTERS = { "error" };

    /**
     * Creates a new action items fragment instance.
     * @param filter the filter to use for this fragment.
     * @return new fragment instance.
     */
    public static ActionItemsFragment newInstance(String filter) {
        ActionItemsFragment fragment = new ActionItemsFragment();
        Bundle args = new Bundle();
        // Read back in onCreate, which falls back to "default" when the key is absent.
        args.putString("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ActionItemsActionListener. A failed cast is
            // rethrown with a message naming the missing interface.
            actionListener = (ActionItemsActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + ActionItemsActionListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");

        Bundle args = getArguments();
        if (savedInstanceState == null) {
            filter = args.getString("filter", "default");
            pageNumber = 1;
            flightId = 0;
            // -1 marks the counts as not yet fetched; onStart requests them only while they are
            // negative.
            itemCount = -1;
            errorCount = -1;
        } else {
            filter = savedInstanceState.getString("savedFilter");
            pageNumber = savedInstanceState.getInt("savedPageNumber");
            flightId = savedInstanceState.getInt("savedFlightId");
            itemCount = savedInstanceState.getInt("savedItemCount");
            errorCount = savedInstanceState.getInt("savedErrorCount");
            dueDate = savedInstanceState.getString("savedDate");
            pendingActionItems = (ActionItem[])
                    savedInstanceState.getParcelableArray("savedActionItems");
        }
        adapter = new ActionItemAdapter(getContext());
        adapter.setListener(this);

        AccountInfo accountInfo = CrmDatabaseManager.getInstance(getContext()).getAccountInfo();
        Locale locale = accountInfo != null ? LocaleResolver.resolveLocale(accountInfo.getLocale()) : Locale.US;

        adapter.setLocale(locale);

        // Reattach this fragment as listener of confirmation dialogs restored by the fragment manager
        FragmentManager fm = getFragmentManager();
        Fragment frag = fm.findFragmentByTag("resumeFlightDialog");
        if (frag != null && frag instanceof MessageDialogFragment) {
            ((MessageDialogFragment)frag).setOnButtonListener(this);
        }
        frag = fm.findFragmentByTag("continueFlightDialog");
        if (frag != null && frag instanceof MessageDialogFragment) {
            ((MessageDialogFragment)frag).setOnButtonListener(this);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View view = inflater.inflate(R.layout.fragment_action_items, container, false);

        errorPanel = view.findViewById(R.id.flightPlansErrorPanel);
        errorTitle = (TextView) errorPanel.findViewById(R.id.warningTitle);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color_1);
        recyclerView = (RecyclerView) view.findViewById(R.id.flightPlansRecyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 1));
        emptyView = (TextView) view.findViewById(R.id.empty);
        spinner = view.findViewById(R.id.spinner);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");

        if (itemCount < 0) CrmServiceTask.countFilteredFlights(getActivity(), filter);

        if (errorCount < 0) {
            // The result arrives in onFlightCountReceived, which stores errorCount and updates the
            // error panel.
            CrmServiceTask.requestPersonStatuses(getActivity(), null, ERROR_FILTERS);
        } else {
            showErrorCount(errorCount);
        }
        // Items saved with the instance state are restored once and then dropped, so no request is
        // made for them. Without saved items, the list reloads from the first page only while no
        // flight has been selected. flightId is set by an item action and is not reset here, so
        // coming back after an action keeps the current rows and the page they reached.
        if (pendingActionItems != null) {
            restoreAdapter(pendingActionItems);
            pendingActionItems = null;
        } else if (flightId == 0) {
            pageNumber = 1;
            reloadList(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");
        loadingMore = false;
        swipeRefresh.setRefreshing(false);
        // Reset to -1 so the next onStart fetches fresh counts. pageNumber stays with the rows
        // shown; onStart goes back to page 1 when it reloads them.
        itemCount = -1;
        errorCount = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log("onSaveInstanceState");
        outState.putString("savedFilter", filter);
        outState.putInt("savedPageNumber", pageNumber);
        outState.putInt("savedFlightId", flightId);
        outState.putInt("savedItemCount", itemCount);
        outState.putInt("savedErrorCount", errorCount);
        outState.putString("savedDate", dueDate);

        // Saving the current rows lets onStart rebuild the list without a new request.
        if (adapter != null) {
            outState.putParcelableArray("savedActionItems", adapter.getItemsArray());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updatePending) {
            showUpdatingDialog();
            updatePending = false;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.crm_filtered_list, menu);
        tintMenuIcons(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_filter) {
            startActivity(new Intent(getContext(), ActionItemsFiltersActivity.class));
            return true;
        }

        return false;
    }

    /**
     * Implementation for SwipeRefreshLayout.OnRefreshListener. Called when the layout is
     * pulled down to refresh the contents.
     */
    @Override
    public void onRefresh() {
        log("onRefresh");
        CrmServiceTask.countFilteredFlights(getActivity(), filter);
        CrmServiceTask.requestPersonStatuses(getActivity(), null, ERROR_FILTERS);
        // Must come before reloadList, which sends pageNumber with the request. Otherwise a
        // refresh would fetch whatever page paging had reached.
        pageNumber = 1;
        reloadList(1);
    }

    /**
     * Implementation for ActionItemListener
     * Runs when an item in the Action Items list is started.
     * @param item the action item.
     */
    @Override
    public void onEventAction(ActionItem item) {
        if (item == null || !FlightActions.isSupportedStepType(item.getStepType())) {
            showUnsupportedActionDialog();
        } else {
            // Stored so later service callbacks can be matched to this item, and so onStart does
            // not reload the list over it.
            flightId = item.getFlightId();
            actionListener.startActionItem(item);
        }
    }

    /**
     * Implementation for ActionItemListener
     * Runs when a flight status action of an item is tapped.
     * @param item the action item.
     * @param usageOp operation, 1 to change the due date, 2 to resume, 3 to continue the flight
     * @param assignmentId the label passed on when the due date is to be changed
     */
    @Override
    public void onFlightStatusAction(ActionItem item, int usageOp, String assignmentId) {
        if (item != null) {
            // Set before the switch, so even an unknown usageOp changes the selected flight.
            flightId = item.getFlightId();
            switch (usageOp) {
                case 1:
                    // Kept so a relative snooze in computeDueTime can offset from this item's
                    // current due date.
                    dueDate = item.getDueDate();
                    actionListener.onDueDateUpdateRequested(assignmentId);
                    break;
                case 2:
                    handleFlightTransition("resume");
                    break;
                case 3:
                    handleFlightTransition("continue");
                    break;
            }
        }
    }

    @Override
    public void onPersonPanelClick(ActionItem item) {
        actionListener.openActionItemDetails(item);
    }

    /**
     * Handle click of dialog buttons
     * @param dialog  The dialog associated with the button that was clicked.
     * @param which index of the button that was clicked
     */
    @Override
    public void onDialogButtonClick(DialogFragment dialog, int which) {
        String updateType = dialog.getTag();
        if (updateType != null) {
            // Only button index 0 starts the transition; any other button just closes the dialog.
            if (which == 0) {
                switch (updateType) {
                    case "continueFlightDialog":
                        FlightActions.continueFlight(getContext(), "action items", flightId);
                        break;
                    case "resumeFlightDialog":
                        FlightActions.resumeFlight(getContext(), "action items", flightId);
                        break;
                }

                showUpdatingDialog();
            }
        }
    }

    /**
     * Shows a notification informing a user that their resume or continue request
     * is being processed.
     */
    private void showUpdatingDialog() {
        showMessageDialog("updatingActionItem",
                getString(R.string.dialog_flight_updating));
    }

    /**
     * Dismisses the updating flight notification if it is in the foreground.
     */
    private void dismissUpdatingDialog() {
        dismissDialog("updatingActionItem");
    }

    /**
     * Presents a dialog asking the user if they would like to proceed with resuming or continuing
     * a flight when confirmation is required, otherwise starts the transition directly.
     * @param usageMode the usage mode of the resume or continue intent.
     */
    private void handleFlightTransition(String usageMode) {
        if (AppPreferences.getInstance(getActivity()).isAskBeforeResumingFlight()) {
            // The tag is how onDialogButtonClick picks the transition and how onCreate finds the
            // dialog again after recreation. All three places must use the same strings.
            String tag = usageMode.equals("resume")
                    ? "resumeFlightDialog" : "continueFlightDialog";
            MessageDialogFragment fragment =
                    MessageDialogFragment.newButtonDialog(null,
                            getString(R.string.dialog_resume_flight),
                            getString(R.string.button_okay), null,
                            getString(R.string.button_cancel));
            fragment.setOnButtonListener(this);
            fragment.show(getFragmentManager(), tag);
        } else {
            if (usageMode.equals("resume")) {
                FlightActions.resumeFlight(getContext(), "action items", flightId);
            } else {
                FlightActions.continueFlight(getContext(), "action items", flightId);
            }
            showUpdatingDialog();
        }
    }



    /**
     * Notifies the UI layer that an action item was retrieved from the service.
     * @param status the status of the action item retrieval.
     * @param flightId the id of the flight.
     * @param item the action item.
     */
    @Override
    public void onActionItemReceived(int status, int flightId, ActionItem item) {
        // Responses for other flights are ignored. With status -1 the row is replaced by the new
        // item, or removed when no item comes back.
        if (flightId == this.flightId) {
            dismissUpdatingDialog();
            if (status == -1) {
                if (item != null) {
                    adapter.updateItem(item);
                } else {
                    adapter.removeFlight(flightId);
                }
            }
        }
    }

    /**
     * Runs when the status of a flight was updated.
     * @param status the status of the update request
     * @param flightId the flight id
     */
    @Override
    public void onFlightStatusUpdated(int status, int flightId, String transitionUsage,
                                      Flight flightResult) {
        // Applies when getActivity() is non-null and the update is for the selected flight, or when
        // the flight is still shown in the list. Status -1 requests a fresh summary, and its
        // arrival in onActionItemReceived dismisses the dialog; any other status dismisses it now.
        if ((getActivity() != null && flightId == this.flightId)
                || adapter.containsFlight(flightId)) {
            if (status == -1) {
                CrmServiceTask.requestFlightSummary(getActivity(), flightId);
            } else {
                dismissUpdatingDialog();
            }
        }
        // Cleared for every update, matching or not, so onResume() will not show a dialog for it
        // later.
        updatePending = false;
    }

    /**
     * Requests the flight summary when the selected flight was updated.
     * @param status the status of the update request.
     * @param assignmentId the id of the updated flight.
     */
    @Override
    public void onFlightUpdated(int status, int assignmentId) {
        // Only updates to the selected flight trigger a summary request.
        if (canShowError(status) && assignmentId == this.flightId) {
            CrmServiceTask.requestFlightSummary(getActivity(), assignmentId);
        }
    }

    /**
     * Loads the action items into the adapter
     * @param items the action items.
     */
    private void loadAdapter(List<ActionItem> items) {
        // items must be non-null; an empty list adds nothing.
        log("loadAdapter: actionItems = " + items.size());
        if (items.size() > 0) {
            adapter.updateItems(items);
        }
    }

    /**
     * Loads action items into the adapter.
     * @param updateType the type of update (0 replace, 1 refresh, 2 append).
     */
    private void loadList(int updateType) {
        log("loadList");
        CrmServiceTask.requestFilteredFlights(getActivity(), filter, pageNumber);
        // A replacing load hides the empty view and shows the spinner. A refresh relies on the
        // swipe indicator already on screen, and an append marks the adapter as loading more.
        if (updateType == 0) {
            emptyView.setVisibility(View.GONE);
            setLoading(true);
        } else if (updateType == 2) {
            adapter.setFooterEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.flightPlansErrorPanel) actionListener.onErrorPanelTapped();
    }

    /**
     * Starts loading the next page of action items if no existing load is in progress.
     */
    private void loadNextPage() {
        // onScrolled fires repeatedly while the end of the list stays visible. This flag keeps a
        // single page request outstanding until onActionItemsReceived or onStop clears it.
        if (!loadingMore) {
            loadingMore = true;
            // Incremented before loadList because the request sends the current pageNumber.
            ++pageNumber;
            loadList(2);
        }
    }

    /**
     * Shows error panel containing the number of action items with errors if one or more errors
     * exist, otherwise hides the panel.
     * @param count the number of errors.
     */
    private void showErrorCount(int count) {
        if (count > 0) {
            // count is passed twice: once to pick the plural form and once as the format argument.
            String text = getResources().getQuantityString(
                    R.plurals.format_action_items_errors,
                    count, count);
            errorTitle.setText(text);
            errorPanel.setVisibility(View.VISIBLE);
            // The panel is clickable only while shown; a tap goes through onClick to the host.
            errorPanel.setOnClickListener(this);
        } else {
            errorPanel.setVisibility(View.GONE);
        }
    }


    /**
     * Shows 'unsupported action' dialog.
     */
    private void showUnsupportedActionDialog() {
        MessageDialogFragment dialog =
                MessageDialogFragment.newButtonDialog(
                        getString(R.string.dialog_title_unsupported_action),
                        getString(R.string.dialog_message_unsupported_action),
                        getString(R.string.button_okay), null, null);
        dialog.show(getFragmentManager(), "unsupportedActionDialog");
    }

    /**
     * Refreshes the list display.
     * @param updateType the update type, 0 to replace or 1 to refresh
     */
    private void reloadList(int updateType) {
        // Cleared before the request so the response's rows replace the old ones rather than
        // follow them.
        if (adapter.getListSize() > 0) adapter.clearItems();
        loadList(updateType);
    }

    /**
     * Sets display mode, shows the spinner and hides the list if enabled is true,
     * otherwise shows the list and hides the spinner.
     * @param enabled whether items are being loaded
     */
    private void setLoading(boolean enabled) {
        loading = enabled;
        if (enabled) {
            recyclerView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
        }
    }


    @Override
    public void onActionItemsReceived(int status, List<ActionItem> bindings) {
        log("onActionItemsReceived: status = " + status);

        // Cleared on every response, even a failed one, so the next scroll to the end can request
        // another page.
        loadingMore = false;
        // Exactly one progress indicator is cleared per response, in this order: the full-screen
        // spinner of a replacing load, else the swipe indicator of a refresh, else the updating
        // dialog.
        if (loading)
            setLoading(false);
        else if (swipeRefresh.isRefreshing())
            swipeRefresh.setRefreshing(false);
        else
            dismissUpdatingDialog();
        adapter.setFooterEnabled(false);

        // hasMoreItems stays false unless the page arrived successfully. Paging then continues
        // only while the adapter holds fewer rows than itemCount. For example, 20 rows with
        // itemCount 45 allows another page, but an itemCount still at -1 never does.
        hasMoreItems = false;
        if (canShowError(status) && bindings != null) {
            loadAdapter(bindings);
            hasMoreItems = adapter.getListSize() < itemCount;
        }

        int visibility = adapter.getListSize() == 0 ? View.VISIBLE : View.GONE;
        emptyView.setVisibility(visibility);
        updatePending = false;
    }

    /**
     * Implementation for FlightListListener
     * Runs when the flight count is returned from the service
     * @param status the operation status
     * @param personId the id of the person
     * @param flightCount the count of flights with error status for the specified person
     */
    @Override
    public void onFlightCountReceived(int status, String personId, int flightCount) {
        if (canShowError(status)) {
            log("onFlightCountReceived: count = " + flightCount);
            errorCount = flightCount;
            showErrorCount(flightCount);
        }
    }

    /**
     * Restores the display with the provided objects.
     * @param items the list of action items.
     */
    private void restoreAdapter(ActionItem[] items) {
        log("restoreAdapter: actionItems = " + items.length);
        for (int index = 0; index < items.length; ++index) {
            adapter.addItem(items[index]);
        }
        // Same paging rule as onActionItemsReceived. The empty view is only shown here, never
        // hidden.
        hasMoreItems = adapter.getListSize() < itemCount;

        if (adapter.getListSize() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Notifies the UI layer that the action items count was retrieved.
     *
     * @param status the service status.
     * @param total the total number of action items.
     */
    @Override
    public void onActionItemsCountReceived(int status, int total) {
        if (canShowError(status)) {
            itemCount = total;
            // A total of 0 means there are no items at all. Otherwise an empty list means the
            // current filter hides them, so the filter-specific message is used.
            emptyView.setText(total == 0
                    ? R.string.fp_empty_action_items_list
                    : R.string.fp_empty_action_items_list_with_filters);
            if (countListener != null) countListener.onCountChanged(total);
        }
    }

    /**
     * Called when a RecyclerView is scrolled. This will be called after the scroll has completed.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (dy > 0) {
                // User has scrolled down
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

                // Check if end of list reached
                if (adapter.isLastItem(lastVisibleItemPosition) && hasMoreItems) {
                    // End of list reached and more items available so load more items
                    loadNextPage();
                }
                // Pull-to-refresh is turned off while scrolling down. It comes back only on an
                // upward scroll when findFirstCompletelyVisibleItemPosition() returns position 0.
                swipeRefresh.setEnabled(false);
            } else if (dy < 0) {
                // User has scrolled up
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    swipeRefresh.setEnabled(true);
                }
            }
        }

    };

    /**
     * Schedules an update to the due date of the flight.
     *
     * @param due either the due date in milliseconds or an offset to the current due date
     * @param isRelative whether the due date is relative (true) or absolute (false)
     */
    public void scheduleUpdate(long due, boolean isRelative) {
        // In relative mode the offset is applied to the stored due date. If that date is missing
        // or unparseable, computeDueTime returns 0 and 0 is sent as the due time.
        long serverDueDate = isRelative ? computeDueTime(due) : due;
        CrmServiceTask.snoozeFlight(getActivity(), flightId, serverDueDate);
        // When isResumed() is false, the dialog is deferred through updatePending and shown later
        // by onResume().
        if (isResumed()) {
            showUpdatingDialog();
        } else {
            updatePending = true;
        }
    }

    /**
     * Computes the absolute due time by adding the provided offset to the current due date.
     * If the due date is in the past, then the offset is added to the current time.
     *
     * @param delta offset to add to the due date
     *
     * @return the due date in milliseconds, or 0 if there is no valid due date.
     */
    private long computeDueTime(final long delta) {
        long due = 0;
        if (this.dueDate != null) {
            Date date = DateUtils.parseDate(this.dueDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // An unparseable date leaves due at 0.
            if (date != null) {
                due = date.getTime();
                long now = System.currentTimeMillis();
                // A past due date is moved up to now before the offset is added, so a relative
                // snooze always lands after the current time. Example: due 1,000, now 5,000 and
                // delta 3,600,000 give 3,605,000.
                if (due <= now) due = now;
                due += delta;
            }
        } else {
            log("due date is null");
        }
        return due;
    }

    /** Debug logging hook; does nothing. */
    private static void log(String message) {}
}
