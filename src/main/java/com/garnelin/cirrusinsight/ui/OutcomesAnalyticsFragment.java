/*
 * Shows two analytics tables, overall outcomes and common outcomes, each filled by its own CRM
 * request for a number of days. Once the view is visible, each table is drawn from cached results
 * or requested, and pendingRequestCount tracks the requests in flight so the progress view hides
 * when it drops back to zero. onFlightPlansAnalyticsReceived routes each answer by its type to the
 * matching table. The results are parcelled in onSaveInstanceState, so a re-created fragment
 * redraws without asking again. Rows of the common table report their outcome id and label to the
 * OutcomeListener.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TableItem;
import com.garnelin.cirrusinsight.crm.database.TableRow;
import com.garnelin.cirrusinsight.ui.widget.table.CirrusTableView;
import com.garnelin.cirrusinsight.ui.widget.table.TableItemAdapter;

import unnamed.CrmTableAdapter2;

public class OutcomesAnalyticsFragment extends FlightPlanAnalyticsFragment
                                implements TableItemAdapter.ItemClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = OutcomesAnalyticsFragment.class.getSimpleName();

    /**
     * Bundle keys for the pending count and the two cached tables.
     */
    private static final String SAVED_PENDING_REQUEST_COUNT = "savedPendingRequestCount";
    private static final String SAVED_TABLE_OVERALL = "savedTableOverall";
    private static final String SAVED_TABLE_COMMON = "savedTableCommon";

    private CirrusTableView overallTable;
    private CirrusTableView commonTable;
    private TextView overallEmptyText;
    private TextView commonEmptyText;
    private View progressView;
    private OutcomeListener listener;
    /**
     * Requests sent but not yet answered; raised with each loadPage call and lowered by each
     * answer whose type is recognised.
     */
    private int pendingRequestCount;
    /**
     * Last accepted results per table, drawn again instead of requested when the view is rebuilt.
     */
    private Table overallResults;
    private Table commonResults;

    /**
     * Callback for clients that need to monitor when an outcome row is selected
     */
    public interface OutcomeListener {
        /**
         * Called when an outcome is chosen in the Common Outcomes table.
         * @param id the id of the selected outcome.
         * @param label the outcome label, may be null if unknown.
         */
        void onOutcomeSelected(int id, String label);
    }

    /**
     * Prepare and create a new fragment instance using the parameters provided.
     * @param numberOfDays the number of days of analytics to request.
     * @return a fully initialized analytics fragment.
     */
    public static OutcomesAnalyticsFragment newInstance(int numberOfDays) {
        OutcomesAnalyticsFragment fragment = new OutcomesAnalyticsFragment();
        Bundle args = new Bundle();
        args.putInt("argNumberOfDays", numberOfDays);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OutcomeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(SAVED_PENDING_REQUEST_COUNT, pendingRequestCount);
        if (overallResults != null) {
            bundle.putParcelable(SAVED_TABLE_OVERALL, overallResults);
        }
        if (commonResults != null) {
            bundle.putParcelable(SAVED_TABLE_COMMON, commonResults);
        }
    }

    @Override
    public void onItemClick(TableItemAdapter tableItemAdapter, int row) {
        // The row is looked up in commonResults because only the common table gets this listener.
        // A row without an outcomeId cell is ignored; otherwise the cell is parsed with
        // Integer.valueOf.
        TableRow tableRow = commonResults.getRow(row);
        TableItem outcomeId = tableRow.getItem("outcomeId");
        TableItem outcomeLabel = tableRow.getItem("outcome_label");
        if (outcomeId != null) {
            // Defer to the listener to handle the case where the
            // specified outcome label is missing.
            String label = null;
            if (outcomeLabel != null) {
                label = outcomeLabel.getValue();
            }
            if (listener != null) {
                listener.onOutcomeSelected(Integer.valueOf(outcomeId.getValue()), label);
            }
        }
    }

    @Override
    public void onFlightPlansAnalyticsReceived(int status, Table results,
                                               String type, int id, String subType,
                                               long range1, long range2,
                                               String sortField, String sortDirection,
                                               int pageSize, int page) {
        // String.valueOf maps a null type to "null", which matches no case, so the switch on a
        // String does not throw and the pending count is left unchanged.
        switch (String.valueOf(type)) { // a refused request answers without its type
            case "outcomes_overall":
                // The count drops for every answer of this type, even when canShowError rejects
                // the status, so the progress view can still hide; only accepted results replace
                // the cache and the table.
                pendingRequestCount--;
                if (canShowError(status)) {
                    overallResults = results;
                    populateTable(overallTable, overallResults);
                }
                break;
            case "outcomes_common":
                pendingRequestCount--;
                if (canShowError(status)) {
                    commonResults = results;
                    populateTable(commonTable, commonResults);
                }
                break;
        }
        // The null check covers answers arriving before onCreateView has set progressView.
        if (pendingRequestCount == 0 && progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring the pending count with the tables lets answers to requests sent before
            // re-creation still bring the count down to zero.
            pendingRequestCount = savedInstanceState.getInt(SAVED_PENDING_REQUEST_COUNT);
            overallResults = savedInstanceState.getParcelable(SAVED_TABLE_OVERALL);
            commonResults = savedInstanceState.getParcelable(SAVED_TABLE_COMMON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_fp_analytics_outcomes, container, false);
        setupHeading(view, R.id.overallHeader, R.string.fp_outcomes_overall);
        setupHeading(view, R.id.commonHeader, R.string.fp_outcomes_common);
        overallTable = (CirrusTableView) view.findViewById(R.id.tableOverall);
        commonTable = (CirrusTableView) view.findViewById(R.id.tableCommon);
        overallEmptyText = (TextView) view.findViewById(R.id.txtNoRecordsFoundOverall);
        commonEmptyText = (TextView) view.findViewById(R.id.txtNoRecordsFoundCommon);
        progressView = view.findViewById(R.id.progress);
        overallTable.setFixedColumnDividerEnabled(false);
        commonTable.setFixedColumnDividerEnabled(false);
        // Requests wait until runWhenVisible runs this task, and only tables without cached
        // results are requested. Example: with overall cached and common missing, one request is
        // sent and a count of 0 becomes 1, which shows the progress view.
        runWhenVisible(new Runnable() {
            @Override
            public void run() {
                // Display the cached results if available or
                // submit a CRM request for the data set.
                if (overallResults != null) {
                    populateTable(overallTable, overallResults);
                }
                else {
                    // Each request asks for page 1 with 10 rows, no sort field or direction, and
                    // -1 as the id.
                    loadPage(true, "outcomes_overall", -1, null, numberOfDays,
                            null, null, 10, 1);
                    pendingRequestCount++;
                }
                if (commonResults != null) {
                    populateTable(commonTable, commonResults);
                }
                else {
                    loadPage(true, "outcomes_common", -1, null, numberOfDays,
                            null, null, 10, 1);
                    pendingRequestCount++;
                }
                if (pendingRequestCount > 0 && progressView != null) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    @Override
    public void reloadWithDays(int numberOfDays) {
        // Re-submit the CRM requests using the specified number of days.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        // Both tables are requested again whatever is cached, and the count rises by 2; the
        // current tables stay on screen until the new answers replace them.
        loadPage(true, "outcomes_overall", -1, null, numberOfDays, null, null, 10, 1);
        loadPage(true, "outcomes_common", -1, null, numberOfDays, null, null, 10, 1);
        pendingRequestCount += 2;
    }

    /**
     * Does nothing for a null table view, so results that arrive before the views exist stay
     * cached for later drawing. Otherwise it builds a fresh CrmTableAdapter2 from the results and
     * the table's current width. Only the common table gets the common style and the click
     * listener, and each table shows its own empty text when the results have no rows.
     */
    private void populateTable(CirrusTableView tableView, Table results) {
        if (tableView != null) {
            boolean commonTableStyle = (tableView == commonTable);
            TableItemAdapter adapter = new CrmTableAdapter2(getContext(), results,
                    tableView.getWidth(), commonTableStyle);
            tableView.setAdapter(adapter);
            if (commonTableStyle) {
                adapter.setItemClickListener(this);
            }
            if (tableView.getId() == R.id.tableCommon) {
                if (results.getRowCount() > 0) {
                    commonEmptyText.setVisibility(View.GONE);
                } else {
                    commonEmptyText.setVisibility(View.VISIBLE);
                }
            } else if (tableView.getId() == R.id.tableOverall) {
                if (results.getRowCount() > 0) {
                    overallEmptyText.setVisibility(View.GONE);
                } else {
                    overallEmptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
