/*
 * Shows a metric report as a table covering the last numberOfDays days, and for outcome reports
 * also shows that outcome's value against its goal. Requests go out through CrmServiceTask, and
 * results come back through onFlightPlansAnalyticsReceived and onOutcomeReceived. The results
 * handler accepts only a response that matches the current metric, events filter, outcome and
 * page: page 1 replaces the table and later pages are appended. Scrolling the loading row into
 * view asks for the next page. pageNumber, hasMore and loadingPage are shared by scrolling, header
 * sorting and reloadWithDays, and the last two reset them to page 1. The first load is held back
 * through runWhenVisible until the fragment is both resumed and visible to the user.
 */
package com.garnelin.cirrusinsight.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.ui.widget.table.CirrusTableView;
import com.garnelin.cirrusinsight.ui.widget.table.TableItemAdapter;

import java.util.Calendar;

import unnamed.CrmTableAdapter;

public class FlightPlanAnalyticsFragment extends CrmErrorFragment
        implements TableItemAdapter.LabelClickListener {
    private static final String TAG = FlightPlanAnalyticsFragment.class.getSimpleName();

    private CirrusTableView tableView;
    private TextView outcomeDetailsView;
    private CrmTableAdapter tableAdapter;
    private View progressView;
    private View loadingView;

    private Table table;

    private String metric;
    private String includeEvents;
    int numberOfDays;
    private int outcomeId;

    private int pageNumber;
    private String sortBy;
    private String sortDir;
    private boolean hasMore;
    private boolean loadingPage;

    private Handler handler;
    private Runnable pendingVisibleAction;
    private boolean userVisible = true;

    private void setupTable(Table table) {
        if(progressView != null) {
            progressView.setVisibility(View.GONE);
        }
        if(tableView != null) {
            // Tapping a header to sort is only wired up for outcome reports; the metric factories
            // pass -1 as outcomeId.
            boolean addLabelClickListener = outcomeId != -1;
            tableAdapter = new CrmTableAdapter(getContext(), table, tableView.getWidth(),
                    addLabelClickListener);
            if(addLabelClickListener)
                tableAdapter.setLabelClickListener(this);
            tableView.setAdapter(tableAdapter);
        }
    }

    public static FlightPlanAnalyticsFragment newInstanceForOutcome(int outcomeId,
                                                                     int numberOfDays) {
        // Outcome reports always use the metric "outcomes_detail" and no events filter.
        return newInstance("outcomes_detail", outcomeId, null, numberOfDays);
    }

    public static FlightPlanAnalyticsFragment newInstanceForMetric(String metric,
                                                                    int numberOfDays) {
        return newInstanceWithEvents(metric, null, numberOfDays);
    }

    public static FlightPlanAnalyticsFragment newInstance(String metric, int outcomeId,
                                                 String includeEvents, int numberOfDays) {
        FlightPlanAnalyticsFragment fragment = new FlightPlanAnalyticsFragment();
        Bundle args = new Bundle();
        args.putString("argMetric", metric);
        args.putInt("argOutcomeId", outcomeId);
        args.putString("argIncludeEvents", includeEvents);
        args.putInt("argNumberOfDays", numberOfDays);
        fragment.setArguments(args);
        return fragment;
    }

    public static FlightPlanAnalyticsFragment newInstanceWithEvents(String metric, String includeEvents,
                                                           int numberOfDays) {
        return newInstance(metric, -1, includeEvents, numberOfDays);
    }

    void loadPage(boolean showProgress, String metric, int outcomeId, String includeEvents,
                  int numberOfDays, String sortBy, String sortDir, int limit, int pageNumber) {
        if(showProgress && progressView != null)
            progressView.setVisibility(View.VISIBLE);
        // The range ends at the last millisecond of today and starts numberOfDays earlier at the
        // same time of day. For example, 7 runs from 23:59:59.999 seven days ago to 23:59:59.999
        // today.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);
        now.set(Calendar.MILLISECOND, 999);
        long endMillis = now.getTimeInMillis();
        now.add(Calendar.DATE, -numberOfDays);
        long startMillis = now.getTimeInMillis();
        CrmServiceTask.requestMetricReport(getContext(), metric, outcomeId, includeEvents,
                startMillis, endMillis, sortBy, sortDir, limit, pageNumber);
    }

    /**
     * Only the latest action is kept. It runs now if the fragment is user-visible and isResumed()
     * holds, otherwise from setUserVisibleHint(true) or onResume().
     */
    void runWhenVisible(Runnable action) {
        // Overwriting the field drops any earlier action that has not run yet.
        pendingVisibleAction = action;
        if(userVisible && isResumed()) {
            // Posting rather than calling directly means the action runs after the current
            // callback returns, for example once onCreateView has handed back its views.
            handler.post(pendingVisibleAction);
            pendingVisibleAction = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        userVisible = visible;
        // If the fragment is not resumed yet, the action waits here and onResume posts it.
        if(isResumed() && visible && pendingVisibleAction != null) {
            handler.post(pendingVisibleAction);
            pendingVisibleAction = null;
        }
    }

    @Override
    public void onLabelClick(TableItemAdapter adapter, int column) {
        // Called when the user taps a column header and outcomeId != -1
        String fieldToSortBy = table.getColumn(column).getFieldNameOrPath();
        // Tapping the same column flips the direction, and a new column starts descending: A gives
        // A desc, A again gives A asc, then B gives B desc. sortBy starts as null, so the first
        // tap always takes the else branch, and sortDir is set before it is ever compared.
        if(fieldToSortBy.equals(sortBy)) {
            sortDir = sortDir.equals("asc") ? "desc" : "asc";
        } else {
            sortBy = fieldToSortBy;
            sortDir = "desc";
        }
        // Sorting restarts at page 1, and the page-1 response replaces the whole table.
        pageNumber = 1;
        hasMore = true;
        loadingPage = false;
        loadPage(true, metric, outcomeId, includeEvents, numberOfDays, sortBy,
                sortDir, 20, pageNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(userVisible && pendingVisibleAction != null) {
            handler.post(pendingVisibleAction);
            pendingVisibleAction = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // The table is saved only once loaded. After a restore, onCreate reads it back and the
        // deferred action shows it without a new request.
        if(table != null) {
            savedState.putParcelable("savedTable", table);
        }
        savedState.putInt("savedNumberOfDays", numberOfDays);
        savedState.putBoolean("savedHasMore", hasMore);
        savedState.putInt("savedPageNumber", pageNumber);
    }

    @Override
    public void onFlightPlansAnalyticsReceived(int status, Table table, String metric,
                                               int outcomeId, String includeEvents, long startTime,
                                               long endTime, String sortBy, String sortDir,
                                               int limit, int pageNumber) {
        // When canShowError rejects the status, the page counter is rolled back only if this is
        // the page currently being loaded by scrolling. For example, a scroll that raised
        // pageNumber to 3, followed by a failure for page 3, leaves pageNumber at 2, so the next
        // scroll asks for 3 again.
        if(!canShowError(status)) {
            if(loadingPage && pageNumber == this.pageNumber && metric.equals(this.metric)) {
                // The failed page is asked for again on the next scroll.
                this.pageNumber--;
                loadingPage = false;
            }
            return;
        }
        if(metric.equals(this.metric)) {
            // Responses for another events filter, outcome or page are ignored as stale. Two null
            // filters count as a match.
            if((includeEvents != null && includeEvents.equals(this.includeEvents) ||
                    (includeEvents == null && this.includeEvents == null)) &&
                    outcomeId == this.outcomeId && pageNumber == this.pageNumber) {
                if(progressView != null)
                    progressView.setVisibility(View.GONE);
                if(pageNumber == 1) {
                    this.table = table;
                    setupTable(table);
                } else {
                    // The old count is read before appending, so the notification gets the end of
                    // the existing rows and the new page's row count. For example, 20 rows plus a
                    // page of 20 gives (20, 20).
                    int oldRowCount = this.table.getRowCount();
                    this.table.append(table);
                    tableAdapter.notifyRowRangeInserted(
                            oldRowCount, table.getRowCount());
                    loadingPage = false;
                }
                // A page shorter than limit is the last one. With limit 20, 13 rows clear hasMore
                // and hide the loading row, so scrolling stops asking for more. A full page of 20
                // keeps the loading row shown.
                if(table.getRowCount() < limit) {
                    hasMore = false;
                    loadingView.setVisibility(View.GONE);
                } else {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onOutcomeReceived(int status, int outcomeId, Outcome outcome) {
        // Failed responses, responses for a different outcome, and null outcomes are ignored.
        if(status != -1
                || outcomeId != this.outcomeId || outcome == null) {
            return;
        }
        outcomeDetailsView.setVisibility(View.VISIBLE);
        String detailsText = getString(R.string.outcome_goal_value,
                outcome.getValue(), outcome.getTotalGoalValue());
        outcomeDetailsView.setText(Html.fromHtml(detailsText));

        int indicatorIcon;
        int indicatorColor;
        // Any indication other than "positive", including null, gets the thumbs-down icon and the
        // negative color.
        if ("positive".equals(outcome.getIndication())) {
            indicatorIcon = R.drawable.ic_thumbs_up_20dp;
            indicatorColor = R.color.outcome_positive;
        } else {
            indicatorIcon = R.drawable.ic_thumbs_down_20dp;
            indicatorColor = R.color.outcome_negative;
        }
        // The drawable is wrapped with DrawableCompat so that setTint works on it.
        Drawable indicatorDrawable = androidx.core.graphics.drawable.DrawableCompat.wrap(
                androidx.core.content.ContextCompat.getDrawable(getContext(), indicatorIcon));
        androidx.core.graphics.drawable.DrawableCompat.setTint(indicatorDrawable,
                androidx.core.content.ContextCompat.getColor(getContext(), indicatorColor));
        outcomeDetailsView.setCompoundDrawablesWithIntrinsicBounds(indicatorDrawable, null, null, null);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        handler = new Handler();
        Bundle arguments = getArguments();
        metric = arguments.getString("argMetric");
        includeEvents = arguments.getString("argIncludeEvents");
        // Arguments give the starting values, and saved state then overrides numberOfDays, which
        // reloadWithDays may have changed, along with the paging position.
        numberOfDays = arguments.getInt("argNumberOfDays");
        outcomeId = arguments.getInt("argOutcomeId");
        if(savedState != null) {
            table = savedState.getParcelable("savedTable");
            numberOfDays = savedState.getInt("savedNumberOfDays",
                    numberOfDays);
            pageNumber = savedState.getInt("savedPageNumber", 1);
            // loadingPage is not restored and stays false, so scrolling can request pages again
            // after a restore.
            hasMore = savedState.getBoolean("savedHasMore");
        } else {
            pageNumber = 1;
            hasMore = true;
            loadingPage = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedState) {
        View root = inflater.inflate(R.layout.fragment_fp_analytics, parent, false);
        outcomeDetailsView = (TextView)root.findViewById(R.id.outcomeDetails);
        progressView = root.findViewById(R.id.progress);
        loadingView = root.findViewById(R.id.loading);
        tableView = (CirrusTableView)root.findViewById(R.id.table);
        tableView.setFixedColumnDividerEnabled(true);

        NestedScrollView scrollViewWrapper = (NestedScrollView)root.findViewById(R.id.nestedScrollView);
        scrollViewWrapper.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // One Rect is reused so that scroll events do not allocate a new one each time.
            private Rect hitRect = new Rect();

            @Override
            public void onScrollChange(NestedScrollView view, int scrollX, int scrollY,
                                       int oldScrollX, int oldScrollY) {
                // loadingPage stops a second request for the same page while one is still pending.
                // It is cleared when that page arrives or fails.
                if(hasMore && !loadingPage) {
                    view.getHitRect(hitRect);
                    // getLocalVisibleRect overwrites hitRect and returns true once any part of the
                    // loading row is on screen.
                    if(loadingView.getLocalVisibleRect(hitRect)) {
                        pageNumber++;
                        loadPage(false, metric, outcomeId, includeEvents,
                                numberOfDays, sortBy, sortDir,
                                20, pageNumber);
                        loadingPage = true;
                    }
                }
            }
        });

        runWhenVisible(new Runnable() {
            @Override
            public void run() {
                // A restored table is shown directly. Otherwise the outcome is requested for
                // outcome reports, and the current page is loaded with the progress spinner shown.
                if(table != null) {
                    setupTable(table);
                } else {
                    if(outcomeId != -1) {
                        CrmServiceTask.requestOutcome(getContext(), outcomeId);
                    }
                    loadPage(true, metric, outcomeId, includeEvents, numberOfDays,
                            sortBy, sortDir, 20, pageNumber);
                }
            }
        });
        return root;
    }

    public void reloadWithDays(int numberOfDays) {
        // The new day count is stored before loading, so later scroll pages and saved state use
        // the same range.
        this.numberOfDays = numberOfDays;
        pageNumber = 1;
        hasMore = true;
        loadingPage = false;
        loadPage(true, metric, outcomeId, includeEvents,
                numberOfDays, sortBy, sortDir,
                20, pageNumber);
    }
}
