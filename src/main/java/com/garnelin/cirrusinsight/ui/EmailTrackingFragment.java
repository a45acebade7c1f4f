/*
 * Shows a paged, pull-to-refresh list of email tracking events for one user record, with four
 * radio buttons that switch the list type and show summary counts. The selected button sets
 * statsType, and the days filter comes from the saved preference or from SimpleOptionsActivity.
 * Each change clears the adapter and requests page 0 through CrmServiceTask. Results arrive in
 * onEmailTrackingHistoryReceived, which accepts only those matching the current statsType and
 * daysFilter. It then asks for lookups of recipients the adapter does not know; onPeopleLookup
 * feeds the answers back. Scrolling to the last item loads the next page, guarded by pageNumber
 * and loadingMore.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unnamed.AppPreferences;
import unnamed.DaysFilterOptions;
import unnamed.EmailTrackingAdapter;

/**
 * This Fragment presents a list of email tracking events together with
 * sent, opened, replied and clicked statistics.
 */
public class EmailTrackingFragment extends CrmErrorFragment implements
        SwipeRefreshLayout.OnRefreshListener, EmailTrackingAdapter.OnTrackingClickListener,
        RadioGroup.OnCheckedChangeListener {
    private static final String TAG =
            EmailTrackingFragment.class.getSimpleName();

    /**
     * Key under which newInstance stores the record id and onCreate reads it.
     */
    private static final String ARG_USER_RECORD_ID =
            "argUserRecordId";
    /**
     * Implemented by the host context; onAttach enforces this, and a tapped event is passed on for
     * its detail view.
     */
    public interface EmailTrackingFragmentListener {
        public void showTrackingDetail(EmailTracking emailTracking);
    }

    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RadioButton sentStatsButton;
    private RadioButton openedStatsButton;
    private RadioButton repliedStatsButton;
    private RadioButton clickedStatsButton;
    protected View emptyView;

    private EmailTrackingFragmentListener listener;
    private EmailTrackingAdapter adapter;
    private String userRecordId;
    /**
     * Numeric list type sent with every request and compared with the type of each result. It is
     * set only from the radio button mapping in onCheckedChanged, starting at 1.
     */
    private int statsType;
    /**
     * Page expected next. Only a result for this page is appended, and doing so advances it by
     * one.
     */
    private int pageNumber;
    private int totalCount;
    private int openedCount, clickedCount;
    private int repliedCount;
    /**
     * True while a next page is outstanding. It stops the scroll listener from requesting the same
     * page twice and is cleared when the page arrives, on error or on pause.
     */
    private boolean loadingMore;
    private DaysFilterOptions daysOptions;
    /**
     * Holds the filter value, not its list index; the preference stores the index, and daysOptions
     * converts between the two.
     */
    private int daysFilter;

    /**
     * Requests the current pageNumber without changing it; the counter only advances when that
     * page's result arrives.
     */
    private void loadNextPage() {
        loadingMore = true;
        CrmServiceTask.requestUserTrackingEvents(getActivity(), userRecordId, statsType,
                daysFilter, pageNumber);
    }

    /**
     * The percentage is rounded from float math, e.g. count 3 of totalCount 8 gives 37.5, which
     * rounds to 38. The resource is formatted with the percentage first and the count second. It
     * must contain a newline, because the larger bold style covers only the text before the first
     * one.
     */
    private CharSequence formatStatLabel(int id, int count, int totalCount) {
        int percent = Math.round((count * 100.0f) / totalCount);
        String statsLabel = getString(id, percent, count);
        SpannableStringBuilder builder = new SpannableStringBuilder(statsLabel);

        // Enlarge the first line of the label
        int statsSize = getResources().getDimensionPixelSize(
                R.dimen.stats_percent_size);
        builder.setSpan(new AbsoluteSizeSpan(statsSize), 0,
                statsLabel.indexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Make the first line of the label bold
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        builder.setSpan(boldSpan, 0, statsLabel.indexOf('\n'),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * The record id is stored under ARG_USER_RECORD_ID, the same key onCreate reads it back with.
     */
    public static EmailTrackingFragment newInstance(String userRecordId) {
        final EmailTrackingFragment fragment = new EmailTrackingFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_USER_RECORD_ID, userRecordId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Touches the radio buttons, so it needs the view; it runs in onResume and when a summary
     * arrives. The sent label gets only the total, with the same style on its first line.
     */
    private void updateStatLabels() {
        // The sent label only shows the total count
        String sentLabel = getString(R.string.filter_number_sent, totalCount);
        SpannableStringBuilder builder = new SpannableStringBuilder(sentLabel);
        builder.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(
                R.dimen.stats_percent_size)), 0,
                sentLabel.indexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0,
                sentLabel.indexOf('\n'), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sentStatsButton.setText(builder);
        CharSequence statLabel = formatStatLabel(R.string.filter_number_opened, openedCount,
                totalCount);
        openedStatsButton.setText(statLabel);
        statLabel = formatStatLabel(R.string.filter_number_replied,
                repliedCount, totalCount);
        repliedStatsButton.setText(statLabel);
        statLabel = formatStatLabel(R.string.filter_number_clicked,
                clickedCount, totalCount);
        clickedStatsButton.setText(statLabel);
    }

    @Override
    public void onTrackingClick(EmailTracking emailTracking) {
        listener.showTrackingDetail(emailTracking);
    }

    /**
     * Request code 1 is the one onActivityResult checks. The current filter value is turned back
     * into its list index so the options screen opens with it selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter) {
            Intent intent = new Intent(getActivity(),
                    SimpleOptionsActivity.class);
            intent.putExtra("extraTitle",
                    getString(R.string.title_filter));
            intent.putExtra("extraHeader",
                    getString(R.string.email_tracking_filter_header));
            intent.putExtra("extraStringArray",
                    getResources().getStringArray(
                            daysOptions.getLabelsArrayId()));
            intent.putExtra("extraSelectionIndex",
                    daysOptions.getIndex(
                            daysFilter));
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the paging lock so that scrolling after resume can request a page again.
        loadingMore = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Retained fragments keep the adapter across view recreation, so a fetch happens only when
        // it holds nothing yet; that first fetch is page 0, matching the pageNumber set in
        // onCreate.
        if (adapter.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
            CrmServiceTask.requestUserTrackingEvents(getActivity(), userRecordId,
                    statsType, daysFilter, 0);
        }
        updateStatLabels();
        setTitleResource(R.string.title_email_tracking);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        // The returned index is mapped to a filter value. Choosing the current filter again does
        // nothing, and a new one is saved as an index before the list is reloaded from page 0.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                int selectedIndex = intent.getIntExtra(
                        "resultSelectionIndex", 0);
                int newFilter = daysOptions.getValue(selectedIndex);
                if (newFilter != daysFilter) {
                    // Save the new filter to settings
                    AppPreferences.getInstance(getContext()).
                            setFilterEmailTracking(selectedIndex);
                    adapter.clear();
                    adapter.setListType(statsType);
                    progressBar.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.GONE);
                    daysFilter = newFilter;
                    pageNumber = 0;
                    CrmServiceTask.requestUserTrackingEvents(getActivity(), userRecordId,
                            statsType, daysFilter, pageNumber);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An unknown id leaves statsType as it was, but the list is still cleared and reloaded.
        switch (checkedId) {
            case R.id.sentStats:
                statsType = 31;
                break;
            case R.id.openedStats:
                statsType = 1;
                break;
            case R.id.clickedStats:
                statsType = 2;
                break;
            case R.id.repliedStats:
                statsType = 8;
                break;
        }
        adapter.clear();
        adapter.setListType(statsType);
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        pageNumber = 0;
        CrmServiceTask.requestUserTrackingEvents(getActivity(), userRecordId,
                statsType, daysFilter, pageNumber);
    }

    @Override
    public void onEmailTrackingHistoryReceived(int status,
                                               List<EmailTracking> emailTrackings, int type, int daysFilter,
                                               int pageNumber, boolean hasNextPage) {
        // Results for another type or filter, such as late replies from before a switch, are
        // dropped entirely, including their progress and visibility updates.
        if (type == statsType && daysFilter == this.daysFilter) {
            if (canShowError(status)) {
                // A refresh result from onRefresh goes to the adapter without advancing
                // pageNumber, clearing loadingMore or changing the footer.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                    adapter.updateTrackings(emailTrackings);
                } else if (this.pageNumber == pageNumber) {
                    this.pageNumber = pageNumber + 1;
                    adapter.updateTrackings(emailTrackings);
                    loadingMore = false;
                    adapter.setFooterEnabled(hasNextPage);
                }
                // Look up the recipients that aren't known yet
                Set<String> addresses = new HashSet<String>();
                for (EmailTracking trackingEvent : emailTrackings) {
                    if (trackingEvent.getRecipients() == null) {
                        continue;
                    }
                    for (String recipient : trackingEvent.getRecipients()) {
                        if (!adapter.hasRecipient(recipient)) {
                            addresses.add(recipient);
                        }
                    }
                }
                if (!addresses.isEmpty()) {
                    CrmServiceTask.requestEmailLookup(getActivity(),
                            addresses.toArray(new String[addresses.size()]));
                }
            } else {
                refreshLayout.setRefreshing(false);
                loadingMore = false;
            }
            progressBar.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            // The empty view appears whenever the adapter holds nothing after a matched response,
            // including after an error.
            emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Summaries are not checked against statsType or daysFilter; any successful one replaces all
     * four counts.
     */
    @Override
    public void onEmailTrackingHistorySummaryReceived(int status, int total,
                                                      int opens, int clicks, int replies) {
        if (canShowError(status)) {
            totalCount = total;
            openedCount = opens;
            clickedCount = clicks;
            repliedCount = replies;
            updateStatLabels();
        }
    }

    @Override
    public void onPeopleLookup(int status, List<Person> people) {
        if (canShowError(status)) {
            if (adapter != null) {
                adapter.addPersons(people);
            }
        }
    }

    /**
     * Scrolling down checks whether the last visible child is the adapter's last item. For
     * example, with 20 items and child position 19 visible, 19 + 1 equals 20, so the next page
     * loads if the footer is enabled and no load is pending. Pull-to-refresh is turned off while
     * scrolling down and back on once the first item's top is at or below the list's top edge.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            if (dy > 0) {
                // Load the next page once the last item has become visible
                int visibleItemCount = rv.getChildCount();
                // With no visible children the position falls back to 0; the visibleItemCount
                // check below then blocks loading.
                int lastViewPosition = visibleItemCount > 0 ? rv.getChildAdapterPosition(
                        rv.getChildAt(visibleItemCount - 1)) : visibleItemCount;
                int totalItemCount = lastViewPosition + 1;
                if(visibleItemCount > 0 && adapter.isFooterEnabled() && !loadingMore && adapter.getItemCount() == totalItemCount){
                    loadNextPage();
                }

                refreshLayout.setEnabled(false);
            } else {
                View topView = rv.getChildAt(0);
                int pos = rv.getChildAdapterPosition(topView);
                if (pos == 0 && topView.getTop() >= 0) {
                    refreshLayout.setEnabled(true);
                }
            }
        }
    };

    @Override
    public void onRefresh() {
        // Always reloads page 0 for the current type and filter; the response is handled by the
        // isRefreshing branch.
        CrmServiceTask.requestUserTrackingEvents(getActivity(), userRecordId, statsType,
                daysFilter, 0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (EmailTrackingFragmentListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement EmailTrackingFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        daysOptions = new DaysFilterOptions(0);
        pageNumber = 0;
        statsType = 1;
        userRecordId = getArguments().getString(ARG_USER_RECORD_ID);
        adapter = new EmailTrackingAdapter(getActivity());
        adapter.setListener(this);
        adapter.setListType(statsType);
        // -1 stands for no saved choice, in which case the options' default value is used.
        int setting = AppPreferences.getInstance(getContext()).
                getFilterEmailTracking(-1);
        if (setting != -1) {
            daysFilter = daysOptions.getValue(setting);
        } else {
            daysFilter = daysOptions.getDefaultValue();
        }
        // Keeps this instance and its fields across configuration changes, so onCreate runs once
        // while onCreateView may run many times.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.email_tracking_list, menu);
        tintMenuIcons(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_email_tracking_list,
                container, false);
        refreshLayout = (SwipeRefreshLayout)root.findViewById(R.id.swipeRefresh);
        progressBar = (ProgressBar)root.findViewById(R.id.progressBar);
        emptyView = root.findViewById(R.id.listEmpty);
        RecyclerView recyclerView =
                (RecyclerView)root.findViewById(R.id.recyclerView);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.swipe_color_1);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(null);
        // The adapter created in onCreate is reused each time the view is created.
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(),
                LinearLayoutManager.VERTICAL));

        RadioGroup filterToggle =
                (RadioGroup)root.findViewById(R.id.types);
        filterToggle.setOnCheckedChangeListener(this);

        sentStatsButton = (RadioButton)root.findViewById(R.id.sentStats);
        openedStatsButton = (RadioButton)root.findViewById(R.id.openedStats);
        repliedStatsButton = (RadioButton)root.findViewById(R.id.repliedStats);
        clickedStatsButton = (RadioButton)root.findViewById(R.id.clickedStats);
        return root;
    }
}
