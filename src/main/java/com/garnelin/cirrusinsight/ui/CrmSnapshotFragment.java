/*
 * Shows a CRM record as a set of panels (flights, email tracking, opportunities, activities and
 * cases) and passes taps on to a host Listener. onCreate reads the record id from the arguments
 * and restores saved state. onCreateView binds the views and hides panels the plan turns off, and
 * onActivityCreated resolves the locale and builds the flight adapter. onStart loads the record
 * from the local database or asks the server for it, and also asks for the record's active
 * flights. Server replies come in through the overridden callbacks, and each one is filtered by
 * canShowError and by a matching id before it updates the views. Pause, resume, skip and retry
 * first store the target in the shared flightId field, because both the action helpers and the
 * confirmation-dialog callback read it from there.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ChartData;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRelatedList;
import com.garnelin.cirrusinsight.crm.database.ConfigSection;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.ui.widget.CircleChart;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.DateUtils;
import unnamed.FlightActions;
import unnamed.FlightListAdapter;
import unnamed.LocaleResolver;
import unnamed.MessageDialogFragment;
import unnamed.NumberFormatter;
import unnamed.ObjectNameResolver;

/*
This fragment shows data from a snapshot CRM object.
 */


public class CrmSnapshotFragment extends CrmErrorFragment implements View.OnClickListener,
        FlightListAdapter.FlightActionListener, MessageDialogFragment.DialogButtonListener

{
    /**
     * Tag for every Log.d call made through log().
     */
    private static final String TAG = CrmSnapshotFragment.class.getSimpleName();

    /**
     * Contract the host activity must meet; onAttach casts the attaching context to it and throws
     * ClassCastException if the cast fails.
     */
    public interface Listener extends RecordSummaryFragment.Listener {
        void startFlightForRecord(Record record);
        void openFlight(int flightId);
        void onFlightPlanSelected(int flightPlanId, String flightPlanName);
        void openTrackedEmails(String recordId);
        void openCommHistory(String emailAddress);
        void openRelatedList(String listName, String listTitle, String recordId);
    }

    /**
     * Flight statuses that count as active, matched without regard to case. onStart sends them as
     * the status filter, and onFlightStatusUpdated uses them to decide whether a flight stays in
     * the list or is removed.
     */
    private static final String[] ACTIVE_FLIGHT_STATUSES = new String[] {
            "in_progress", "paused", "not_started", "reply_received", "error"
    };


    /**
     * Host activity set in onAttach; every navigation request leaves the fragment through it.
     */
    protected Listener listener;

    /**
     * Child summary fragment; it is null when the container holds a fragment of another type, so
     * every use checks for null.
     */
    protected RecordSummaryFragment summaryFragment;

    /**
     * Record now on screen, set by loadRecord or loadRecordById; it stays null until one of them
     * runs.
     */
    private Record record;
    /**
     * Record id taken from the arguments; record, chart and flight callbacks are compared with it
     * so replies for other records are ignored.
     */
    private String recordId;
    /**
     * Flight that the next pause, resume, skip, retry or stop call acts on. onFlightStatusUpdated
     * applies only updates for this id, and the value is saved across recreation.
     */
    private int flightId;

    /**
     * Locale used for dates, money and flight rows; it comes from the account info and falls back
     * to Locale.US.
     */
    protected Locale locale;
    /**
     * Google id of the CRM account, checked against the configured mail accounts before a flight
     * is started.
     */
    private String googleId;

    private View flightStatusPanel;
    private View addToFlightButton;
    private RecyclerView flightRecyclerView;
    private FlightListAdapter flightAdapter;
    private View flightStatusDivider;

    private View emailTrackingPanel;
    private TextView emailTrackingSummary;
    private CircleChart emailTrackingOpensChart;
    private CircleChart emailTrackingRepliesChart;
    private CircleChart emailTrackingClicksChart;
    private View emailTrackingDivider;

    private View opportunitiesPanel;
    private TextView opportunitiesSummary;
    private CircleChart opportunitiesOpenChart;
    private TextView opportunitiesOpenLabel;
    private CircleChart opportunitiesWonChart;
    private TextView opportunitiesWonLabel;
    private CircleChart opportunitiesLostChart;
    private TextView opportunitiesLostLabel;
    private View opportunitiesDivider;

    private View activitiesPanel;
    private TextView activitiesNextSummary;
    private TextView activitiesNextDetails;
    private TextView activitiesPreviousSummary;
    private TextView activitiesPreviousDetails;
    private View activitiesDivider;

    private View casesPanel;
    private TextView casesOpenSummary;
    private TextView casesOpenDetails;
    private TextView casesClosedSummary;
    private TextView casesClosedDetails;
    private View casesDivider;

    /**
     * Id whose snapshot loadSnapshot accepts; snapshots with any other id are dropped. The match
     * ignores case.
     */
    private String snapshotRecordId;
    /**
     * Ids waiting for tracking details, created empty in onCreate. Each status -1 tracking
     * callback takes the next id and requests it.
     */
    private Deque<String> pendingTrackingRequests;
    /**
     * Kept across recreation through onSaveInstanceState and onCreate.
     */
    private boolean hasServerResultsReturned;

    /**
     * Phone values found in the layout's phone fields. Entries line up by index with phoneLabels,
     * and both are null when the record has no phone values.
     */
    private String[] phoneNumbers;
    private String[] phoneLabels;

    /**
     * Related-list configs for the record's layout; null until the layout is known, in which case
     * findRelatedList returns null.
     */
    private List<ConfigRelatedList> relatedLists;

    /**
     * Creates a new CrmSnapshotFragment with the specified record id extra in its
     * arguments Bundle.
     */

    public static CrmSnapshotFragment newInstance(String recordId) {
        // The id goes in under "extraRecordId", the key onCreate reads; keeping it in the
        // arguments lets it survive recreation.
        CrmSnapshotFragment fragment = new CrmSnapshotFragment();
        Bundle args = new Bundle();
        args.putString("extraRecordId", recordId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The record id comes from the tag set by bindActivities or bindCases, so a row with no bound
     * data only logs. The title is the text before the first " - ", so "Follow up - tomorrow"
     * gives "Follow up"; text without the separator is used whole.
     */
    private void openRecordDetails(TextView details, String recordType) {
        String recordId = (String) details.getTag();

        if (recordId != null) {
            String text = details.getText().toString();
            String[] tokens = text.split(" - ");
            String recordTitle = tokens[0];
            listener.onRecordClicked(recordType, recordId, recordTitle);
        } else {
            log("no recordId");
        }
    }

    /**
     * Checks the flight-plan permission. ON goes on to the primary-account check, UPSELL asks for
     * the permission, and any other value does nothing.
     */
    private void addToFlight(final Record record) {
        FragmentActivity activity = getActivity();
        final Plan.Permission permission = Plan.Permission.FLIGHT_PLANS;
        Plan.PermissionValue permissionValue = CrmHelper.getPermissionValue(activity, permission);

        if (permissionValue == Plan.PermissionValue.ON) {

            // With no Google id known, the check is skipped and the flight starts at once.
            if (googleId != null && !isPrimaryEmailAccount(googleId)) {
                showMissingPrimaryIdError(googleId);
            } else {
                listener.startFlightForRecord(record);
            }
        } else if (permissionValue == Plan.PermissionValue.UPSELL) {
            requestPermission(permission);
        }
    }

    /**
     * Shows a title-less dialog with one OK button and no listener; the message names the Google
     * id, and closing it triggers nothing further.
     */
    private void showMissingPrimaryIdError(String googleId) {
        String title = null;
        String message = getString(R.string.error_missing_primary_google_id, googleId);
        String posButton = getString(R.string.button_okay);
        DialogFragment dialog = MessageDialogFragment.newButtonDialog(title, message, posButton, null, null);
        dialog.show(getParentFragmentManager(), null);
    }

    /**
     * Each object has its own list permission. When it is ON, the list opens only if a matching
     * config exists; while related lists are still unloaded the tap does nothing.
     */
    private void viewRelatedList(String object) {
        Plan.Permission permission = CrmHelper.getListPermission(object);
        log("viewList: listObject = " + object + ", permission = " + permission);
        Plan.PermissionValue permissionValue = CrmHelper.getPermissionValue(getActivity(), permission);

        if (permissionValue == Plan.PermissionValue.ON) {
            ConfigRelatedList relatedList = findRelatedList(object);
            if (relatedList != null) {
                listener.openRelatedList(relatedList.getLabel(), relatedList.getName(),
                        relatedList.getObject());
            }
        } else if (permissionValue == Plan.PermissionValue.UPSELL) {
            requestPermission(permission);
        }
    }


    /**
     * Acts on the flightId set by onFlightAction. When the preference asks first, a confirmation
     * dialog is shown and onDialogButtonClick does the pause; otherwise the pause starts now and a
     * progress dialog stays up until onFlightStatusUpdated dismisses it.
     */
    private void pauseFlight() {
        Context context = getActivity();
        AppPreferences prefs = AppPreferences.getInstance(context);
        boolean askFirst = prefs.isAskBeforeSkippingFlight();

        if (askFirst) {
            DialogFragment dialog = MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.dialog_pause_flight),
                    getString(R.string.button_pause), null,
                    getString(R.string.button_cancel));
            ((MessageDialogFragment) dialog).setOnButtonListener(this);
            // The tag must match the case in onDialogButtonClick and the lookup in onCreate, or
            // the confirmation will do nothing.
            dialog.show(getParentFragmentManager(), "pauseFlightDialog");
        } else {
            FlightActions.pauseFlight(getContext(), "sidepanel", flightId);
            showMessageDialog("updatingFlightDialog",
                    getString(R.string.dialog_flight_updating));
        }
    }

    /**
     * Same flow as pauseFlight, driven by the ask-before-resuming preference and the
     * "resumeFlightDialog" tag.
     */
    private void resumeFlight() {
        Context context = getActivity();
        AppPreferences prefs = AppPreferences.getInstance(context);
        boolean askFirst = prefs.isAskBeforeResumingFlight();

        if (askFirst) {
            DialogFragment dialog = MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.dialog_resume_flight),
                    getString(R.string.button_proceed), null,
                    getString(R.string.button_cancel));
            ((MessageDialogFragment) dialog).setOnButtonListener(this);
            // Tag shared with onDialogButtonClick and onCreate.
            dialog.show(getParentFragmentManager(), "resumeFlightDialog");
        } else {
            FlightActions.resumeFlight(getContext(), "sidepanel", flightId);
            showMessageDialog("updatingFlightDialog",
                    getString(R.string.dialog_flight_updating));
        }
    }

    /**
     * Same flow as pauseFlight, driven by the skip-prompt preference and the
     * "skipTransitionDialog" tag.
     */
    private void skipTransition() {
        Context context = getActivity();
        AppPreferences prefs = AppPreferences.getInstance(context);
        boolean promptFirst = prefs.isSkipFlightPromptEnabled();

        if (promptFirst) {
            DialogFragment dialog = MessageDialogFragment.newButtonDialog(null,
                    getString(R.string.dialog_skip_flight_step),
                    getString(R.string.button_skip), null,
                    getString(R.string.button_cancel));
            ((MessageDialogFragment) dialog).setOnButtonListener(this);
            // Tag shared with onDialogButtonClick and onCreate.
            dialog.show(getParentFragmentManager(), "skipTransitionDialog");
        } else {
            FlightActions.skipFlight(getContext(), "sidepanel", flightId);
            showMessageDialog("updatingFlightDialog",
                    getString(R.string.dialog_flight_updating));
        }
    }

    /**
     * Returns the first config whose object equals the name, ignoring case, or null when the lists
     * are not loaded, the name is null or nothing matches.
     */
    private ConfigRelatedList findRelatedList(String listObject)
    {
        if ((relatedLists != null) && (listObject != null)) {

            for (ConfigRelatedList list : relatedLists) {

                if (listObject.equalsIgnoreCase(list.getObject())) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Reads the layout for the record from the local database. When it is missing, the method
     * requests an object describe using the record type and its RecordTypeId and returns null;
     * onLayoutReceived fills relatedLists once the layout arrives.
     */
    private List<ConfigRelatedList> loadRelatedLists(Record record) {
        List<ConfigRelatedList> relatedLists = null;

        if (record != null) {
            Context context = getActivity();
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(context);
            ConfigLayout layout = db.getConfigLayout(record);

            if (layout != null) {
                relatedLists = db.getConfigRelatedList(layout);
            } else {  // layout not found
                String objectType = record.getType();
                String profileId = record.getFieldValue("RecordTypeId");
                CrmServiceTask.requestObjectDescribe(context, objectType, profileId);
            }
        } else {
            log("no record");
        }
        return relatedLists;
    }

    /**
     * Compares the id, case-sensitively, with the address of each stored mail account and stops at
     * the first match; a null id gives false.
     */
    private boolean isPrimaryEmailAccount(String googleId) {
        boolean result = false;

        if (googleId != null) {
            Context context = getActivity();
            DatabaseManager dbManager = DatabaseManager.getInstance(context);
            List<EmailAccount> accounts = dbManager.getEmailAccounts();

            for (EmailAccount account : accounts) {
                String email = account.getEmail();

                if (googleId.equals(email)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True only when the status matches an entry of ACTIVE_FLIGHT_STATUSES, ignoring case; null
     * gives false.
     */
    private boolean isActiveFlightStatus(final String status) {
        boolean result = false;

        if (status != null) {

            for (String entry : ACTIVE_FLIGHT_STATUSES) {

                if (entry.equalsIgnoreCase(status)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Fills the tracking panel from server chart totals; each chart shows its count as a share of
     * emails sent. For example, 40 sent and 10 opens gives 25.
     */
    private void updateEmailTrackingSummary(final ChartData data) {
        int total = data.getSentTotal();
        String formatSpec = getString(R.string.email_tracking_summary, total);
        emailTrackingSummary.setText(formatSpec);

        int opens = data.getOpenTotal();
        int percent = percentOf(opens, total);
        emailTrackingOpensChart.setValue(percent);
        int replies = data.getReplyTotal();
        percent = percentOf(replies, total);
        emailTrackingRepliesChart.setValue(percent);
        int clicks = data.getClickTotal();
        percent = percentOf(clicks, total);
        emailTrackingClicksChart.setValue(percent);
    }

    /**
     * An active flight stays in the list and its row is refreshed in the adapter.
     */
    private void updateFlightStatus(Flight flight) {
        flightAdapter.updateFlight(flight);
    }

    /**
     * A flight that is no longer active leaves the list; once the list is empty, the add-to-flight
     * button comes back.
     */
    private void updateFlight(Flight flight) {
        flightAdapter.removeFlight(flight);

        if (flightAdapter.getItemCount() == 0) {
            addToFlightButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes the received flights to the adapter.
     */
    private void setFlights(List<Flight> flights) {
        flightAdapter.updateFlights(flights);
    }

    /**
     * Ignores records whose id differs from recordId. record and snapshotRecordId are set before
     * loadSnapshot because it checks the id and reads record.getType(). A cached snapshot is shown
     * first, then a fresh record and the tracking chart data are requested.
     */
    private void loadRecord(final Record record)
    {
        log("loadRecord: record = " + record.toString());

        if (record.getRecordId().equals(recordId)) {
            this.record = record;
            snapshotRecordId = recordId;
            Snapshot snapshot = CrmDatabaseManager.getInstance(getActivity())
                    .getSnapshot(snapshotRecordId);
            if (snapshot != null) {
                loadSnapshot(snapshot);
            }
            CrmServiceTask.requestRecordOfType(getActivity(), snapshotRecordId, record.getType());
            CrmServiceTask.requestChartData(getContext(), "tracking", recordId, 7);

            if (summaryFragment != null) {
                summaryFragment.showRecord(locale, record);
            }
            // Leads hide the cases and opportunities panels, and accounts hide email tracking;
            // other types keep whatever onCreateView left visible.
            if ("lead".equalsIgnoreCase(record.getType())) {
                casesPanel.setVisibility(View.GONE);
                casesDivider.setVisibility(View.GONE);
                opportunitiesPanel.setVisibility(View.GONE);
                opportunitiesDivider.setVisibility(View.GONE);
            } else if ("account".equalsIgnoreCase(record.getType())) {
                emailTrackingPanel.setVisibility(View.GONE);
                emailTrackingDivider.setVisibility(View.GONE);
            }
            // May return null and request a describe; the lists then arrive through
            // onLayoutReceived.
            relatedLists = loadRelatedLists(record);

            // With no Email value there is nothing to look up, so the history button is made
            // invisible; INVISIBLE keeps the layout space.
            if (this.record.getFieldValue("Email") == null) {
                View button = getView().findViewById(R.id.viewCommHistoryButton);
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds opportunities, activities and cases, and hands the snapshot to the summary fragment.
     * The email tracking panel is filled from onChartDataReceived instead.
     */
    protected void loadSnapshot(final Snapshot snapshot)
    {
        if ((snapshot != null)
                && snapshot.getId().equalsIgnoreCase(snapshotRecordId)) {  // ensure correct snapshot
            log("loadSnapshot: " + snapshot.toString());

            if (summaryFragment != null) {
                summaryFragment.loadSnapshot(record.getType(), snapshot);
            }
            bindOpportunities(snapshot);
            bindActivities(snapshot);
            bindCases(snapshot);
        } else {
            log("no snapshot data");
        }
    }

    /**
     * Debug logging under TAG, protected so subclasses share it.
     */
    protected void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Whole-number percentage rounded half up. For example, 1 of 3 gives 33.33 + 0.5, truncated to
     * 33, and 2 of 3 gives 67; a total of zero or less gives 0.
     */
    private int percentOf(int subpart, int total) {
        int percent = 0;

        if (total > 0) {
            float factor = (float) subpart / (float) total;
            percent = (int) (100f * factor + 0.5);
        }
        return percent;
    }

    /**
     * Stores flightPlanId in flightId, then passes it with the outcome, outcome time and notes to
     * FlightActions.stopFlight.
     */
    public void startFlight(int flightPlanId, Outcome outcome, long outcomeTime, String notes) {
        flightId = flightPlanId;
        FlightActions.stopFlight(getContext(), "sidepanel", flightId, outcome,
                outcomeTime, notes);
    }

    /**
     * Sends confirmation-dialog clicks by tag. Only button 0 runs the action, using the flightId
     * stored before the dialog opened; any other button, tag or a null tag does nothing.
     */
    @Override
    public void onDialogButtonClick(DialogFragment fragment, int which) {
        String tag = fragment.getTag();

        if (tag != null) {

            switch (tag) {
                case "resumeFlightDialog":
                    if (which == 0) {
                        FlightActions.resumeFlight(getContext(), "sidepanel",
                                flightId);
                        showMessageDialog("updatingFlightDialog",
                                getString(R.string.dialog_flight_updating));
                    }
                    break;
                case "pauseFlightDialog":
                    if (which == 0) {
                        FlightActions.pauseFlight(getContext(), "sidepanel",
                                flightId);
                        showMessageDialog("updatingFlightDialog",
                                getString(R.string.dialog_flight_updating));
                    }
                    break;
                case "skipTransitionDialog":
                    if (which == 0) {
                        FlightActions.skipFlight(getContext(), "sidepanel",
                                flightId);
                        showMessageDialog("updatingFlightDialog",
                                getString(R.string.dialog_flight_updating));
                    }
                    break;
            }
        }
    }

    /**
     * These keys must match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        log("onSaveInstanceState");
        outState.putBoolean("savedHasServerResultsReturned", hasServerResultsReturned);
        outState.putStringArray("savedPhoneNumbers", phoneNumbers);
        outState.putStringArray("savedPhoneLabels", phoneLabels);
        outState.putInt("savedFlightId", flightId);
    }

    /**
     * Runs at every start. It loads the record from the local database or asks for its details,
     * then, when flight plans aren't OFF and the id's object type is supported, clears the flight
     * list and asks for active flight statuses.
     */
    @Override
    public void onStart() {
        super.onStart();
        log("onStart");

        if (recordId != null) {
            Context context = getActivity();
            Record record = CrmDatabaseManager.getInstance(context).getRecord(recordId);

            if (record != null) {
                loadRecord(record);
            } else {
                CrmServiceTask.requestRecordDetails(context, recordId);
            }
            if ((CrmHelper.getPermissionValue(getContext(), Plan.Permission.FLIGHT_PLANS)
                    != Plan.PermissionValue.OFF)
                    && ObjectNameResolver.isSupportedObjectType(ObjectNameResolver.resolve(recordId))) {
                // Clearing first keeps a restart from showing old flights beside the new reply.
                // The adapter exists because onActivityCreated runs before onStart.
                flightAdapter.clear();
                CrmServiceTask.requestPersonStatusesForUsers(context, recordId,
                        ACTIVE_FLIGHT_STATUSES, true);
            }
        }
    }

    /**
     * Passes the chosen plan on to the host.
     */
    @Override
    public void onViewFlightPlan(int flightPlanId, String flightPlanName) {
        listener.onFlightPlanSelected(flightPlanId, flightPlanName);
    }

    /**
     * Each case stores the flight id before calling the helper, because the helpers and any
     * confirmation dialog read the field. Retry runs with no confirmation, and unknown or null
     * actions are ignored.
     */
    @Override
    public void onFlightAction(int flightId, String action) {

        if (action != null) {

            switch (action) {
                case "pause":
                    this.flightId = flightId;
                    pauseFlight();
                    break;
                case "resume":
                    this.flightId = flightId;
                    resumeFlight();
                    break;
                case "skip":
                    this.flightId = flightId;
                    skipTransition();
                    break;
                case "retry":
                    this.flightId = flightId;
                    FlightActions.retryFlight(getContext(),
                            "sidepanel", this.flightId);
                    showMessageDialog("updatingFlightDialog",
                            getString(R.string.dialog_flight_updating));
                    break;
            }
        }
    }

    /**
     * Resolves the locale and Google id from the account info. The adapter is built only once per
     * fragment instance and reattached to each new RecyclerView, so flight rows survive view
     * recreation.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        log("onActivityCreated");
        Context context = getActivity();
        AccountInfo info = CrmDatabaseManager.getInstance(context).getAccountInfo();

        if (info != null) {
            String localeName = info.getLocale();
            locale = LocaleResolver.resolveLocale(localeName);
        } else {
            locale = Locale.US;
        }
        googleId = (info != null) ? info.getGoogleId() : null;

        if (flightAdapter == null) {  // create adapter
            String currentUserId = (info != null) ? info.getUserId() : null;
            flightAdapter = new FlightListAdapter(context);
            flightAdapter.setLocale(locale);
            flightAdapter.setCurrentUserId(currentUserId);
            flightAdapter.setListener(this);
        }
        flightRecyclerView.setAdapter(flightAdapter);
    }

    /**
     * Reuses a summary fragment already in the container, as after recreation, so no second copy
     * is added. Commit is asynchronous, so a new fragment is returned before it is attached, and
     * null is returned when the container holds another type.
     */
    protected RecordSummaryFragment ensureSummaryFragment() {
        RecordSummaryFragment fragment = null;
        FragmentManager fm = getChildFragmentManager();
        Fragment f = fm.findFragmentById(R.id.recordSummary);

        if (f == null) {
            fragment = RecordSummaryFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.recordSummary, fragment)
                    .commit();
        } else if (f instanceof RecordSummaryFragment) {
            fragment = (RecordSummaryFragment) f;
        }
        return fragment;
    }

    /**
     * Only tracking charts for this fragment's record are shown; other chart types and records are
     * ignored.
     */
    @Override
    public void onChartDataReceived(int status, String chartType, String recordId, int period,
                                    ChartData data) {
        log("onChartDataReceived: status=" + status);

        if (canShowError(status)) {

            if (chartType.equals("tracking") && recordId.equals(this.recordId)) {
                updateEmailTrackingSummary(data);
            }
        }
    }

    /**
     * Sends each tap to the host or to a helper, chosen by the view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.viewCommHistoryButton:
                log("viewCommHistoryButton");

                // The history lookup needs a loaded record; before then the tap does nothing.
                if (record != null) {
                    String emailAddress = record.getFieldValue("Email");
                    listener.openCommHistory(emailAddress);
                }
                break;

            case R.id.addToFlightButton:
                log("addToFlightButton");
                addToFlight(record);
                break;

            case R.id.viewTrackedEmailsButton:
                log("viewTrackedEmailsButton");
                // Falls back to recordId until loadRecord has set snapshotRecordId.
                listener.openTrackedEmails((snapshotRecordId != null) ? snapshotRecordId : recordId);
                break;

            case R.id.viewOpportunitiesButton:
                log("viewOpportunitiesButton");
                viewRelatedList("opportunity");
                break;

            // Opens the previous activity, using the task id stored in the row's tag.
            case R.id.activitiesPreviousDetails:
                log("activitiesNextDetails");
                openRecordDetails(activitiesPreviousDetails, "task");
                break;

            case R.id.activitiesNextDetails:
                log("activitiesNextDetails");
                openRecordDetails(activitiesNextDetails, "task");
                break;

            case R.id.viewActivitiesButton:
                log("viewActivitiesButton");
                viewRelatedList("openactivity");
                break;

            case R.id.casesOpenDetails:
                log("casesOpenDetails");
                openRecordDetails(casesOpenDetails, "case");
                break;

            case R.id.casesClosedDetails:
                log("casesClosedDetails");
                openRecordDetails(casesClosedDetails, "case");
                break;

            case R.id.viewCasesButton:
                log("viewCasesButton");
                viewRelatedList("case");
                break;
        }
    }

    /**
     * Only status -1 moves the queue along: the next id is polled, and its details are requested
     * only if one is waiting and the fragment is still added.
     */
    @Override
    public void onEmailTrackingReceived(int status, EmailTracking tracking) {

        if (status == -1) {
            String id = pendingTrackingRequests.poll();

            if ((id != null) && isAdded()) {
                CrmServiceTask.requestTrackingDetails(getActivity(), id);
            }
        }
    }

    /**
     * The progress dialog is dismissed whatever the status. A good update for the flight acted on
     * then keeps the row if it is still active or removes it if not.
     */
    @Override
    public void onFlightStatusUpdated(int status, int id, String action, Flight flight) {
        log("onFlightStatusUpdated: status = " + status + ", flightId = " + id + ", transition = " + action);

        if (isAdded()) {
            dismissDialog("updatingFlightDialog");

            if (canShowError(status)) {

                if ((flight != null) && (flight.getFlightId() == flightId)) {

                    if (isActiveFlightStatus(flight.getStatus())) {
                        updateFlightStatus(flight);
                    } else {
                        updateFlight(flight);
                    }
                }
            }
        }
    }

    /**
     * For this record's person the flight panel is shown even on error. A failed, null or empty
     * reply shows only the add-to-flight button.
     */
    @Override
    public void onFlightsReceived(int status, String personId, List<Flight> flights) {
        log("onFlightsReceived: status = " + status);

        if (isAdded() && (recordId != null) && recordId.equalsIgnoreCase(personId)) {
            flightStatusPanel.setVisibility(View.VISIBLE);
            flightStatusDivider.setVisibility(View.VISIBLE);

            if (canShowError(status) && (flights != null) && (flights.size() > 0)) {
                setFlights(flights);
            } else {  // no flight
                addToFlightButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only a layout whose object equals the record type (case-sensitive) is used. Besides loading
     * its related lists, it walks every section and field in order and keeps the label and value
     * of each phone field that has a value.
     */
    @Override
    public void onLayoutReceived(int status, String recordTypeId, ConfigLayout layout) {

        if (canShowError((status)) && (record != null) && (layout != null)) {

            if (record.getType().equals(layout.getObject())) {  // current layout
                CrmDatabaseManager db = CrmDatabaseManager.getInstance(getActivity());
                relatedLists = db.getConfigRelatedList(layout);
                // find phone numbers in record
                List<String> labels = new ArrayList<>();
                List<String> numbers = new ArrayList<>();

                for (ConfigSection section : layout.getSections()) {

                    for (ConfigSectionField field : section.getFields()) {

                        if (field.getType().equals("phone")) {
                            String phone = record.getFieldValue(field.getName());

                            if (phone != null) {
                                labels.add(field.getLabel());
                                numbers.add(phone);
                            }
                        }
                    }
                }

                // The arrays stay index-aligned, and both become null when no phone value was
                // found.
                if (!labels.isEmpty()) {
                    phoneLabels = labels.toArray(new String[labels.size()]);
                    phoneNumbers = numbers.toArray(new String[numbers.size()]);
                } else {
                    phoneLabels = null;
                    phoneNumbers = null;
                }
            }
        }
    }

    /**
     * A good record goes through loadRecord, which still checks its id.
     */
    @Override
    public void onRecordReceived(int status, Record record) {
        log("onRecordReceived: status = " + status);

        if (canShowError(status) && (record != null)) {
            loadRecord(record);
        }
    }

    /**
     * loadSnapshot itself checks for null and for the expected snapshot id.
     */
    @Override
    public void onSnapshotReceived(int status, Snapshot snapshot) {
        log("onSnapshotReceived: status = " + status);

        if (canShowError(status)) {
            loadSnapshot(snapshot);
        }
    }

    /**
     * Requires the host to implement Listener and gives a clearer message when it does not.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (Listener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + Listener.class.getSimpleName());
        }
    }

    /**
     * A null snapshot hides the whole panel. Detail rows are filled, tagged with the activity id
     * and recolored only when a name is present, so a tap on an empty row finds no tag and only
     * logs.
     */
    protected void bindActivities(Snapshot snapshot) {

        if (snapshot != null) {
            int color = ContextCompat.getColor(getActivity(), R.color.crm_text);
            int openTotal = snapshot.getActivitiesOpenCount();
            String formatSpec = getString(R.string.activities_upcoming, openTotal);
            activitiesNextSummary.setText(formatSpec);

            if (snapshot.getNextActivityName() != null) {
                String text = getString(R.string.activities_details,
                        snapshot.getNextActivityName(),
                        DateUtils.localizeDate(locale, snapshot.getNextActivityDate())
                );
                activitiesNextDetails.setText(text);
                activitiesNextDetails.setTag(snapshot.getNextActivityId());
                activitiesNextDetails.setTextColor(color);
            }
            int closedTotal = snapshot.getActivitiesClosedCount();
            formatSpec = getString(R.string.activities_past, closedTotal);
            activitiesPreviousSummary.setText(formatSpec);

            if (snapshot.getLastActivityName() != null) {
                String text = getString(R.string.activities_details,
                        snapshot.getLastActivityName(),
                        DateUtils.localizeDate(locale, snapshot.getLastActivityDate())
                );
                activitiesPreviousDetails.setText(text);
                activitiesPreviousDetails.setTag(snapshot.getLastActivityId());
                activitiesPreviousDetails.setTextColor(color);
            }
        } else {
            activitiesDivider.setVisibility(View.GONE);
            activitiesPanel.setVisibility(View.GONE);
        }
    }

    /**
     * A null snapshot hides the panel. Each case row gets its text, id tag, color and click
     * listener only when that case has a name.
     */
    protected void bindCases(Snapshot snapshot) {

        if (snapshot != null) {
            int color = ContextCompat.getColor(getActivity(), R.color.crm_text);
            snapshot.getCasesOpenCount();
            snapshot.getCasesClosedCount();
            String formatSpec = getString(R.string.open_summary, snapshot.getCasesOpenCount());
            casesOpenSummary.setText(formatSpec);

            if (snapshot.getNewestCaseName() != null) {
                String text = snapshot.getNewestCaseName();
                casesOpenDetails.setText(text);
                casesOpenDetails.setTag(snapshot.getNewestCaseId());
                casesOpenDetails.setTextColor(color);
                casesOpenDetails.setOnClickListener(this);
            }
            formatSpec = getString(R.string.closed_summary, snapshot.getCasesClosedCount());
            casesClosedSummary.setText(formatSpec);

            if (snapshot.getNewestClosedCaseName() != null) {
                String text = snapshot.getNewestClosedCaseName();
                casesClosedDetails.setText(text);
                casesClosedDetails.setTag(snapshot.getNewestClosedCaseId());
                casesClosedDetails.setTextColor(color);
                casesClosedDetails.setOnClickListener(this);
            }
        } else {
            casesDivider.setVisibility(View.GONE);
            casesPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the flight on to the host so an outcome can be chosen.
     */
    @Override
    public void onChooseOutcome(int flightId) {
        listener.openFlight(flightId);
    }

    /**
     * The arguments must exist, as newInstance provides, or getArguments() is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
        Bundle args = getArguments();
        recordId = args.getString("extraRecordId");
        pendingTrackingRequests = new ArrayDeque<>();

        // Restores what onSaveInstanceState wrote; flightId is restored so a dialog that survived
        // recreation acts on the same flight.
        if (savedInstanceState != null) {
            hasServerResultsReturned
                    = savedInstanceState.getBoolean("savedHasServerResultsReturned", false);
            phoneNumbers = savedInstanceState.getStringArray("savedPhoneNumbers");
            phoneLabels = savedInstanceState.getStringArray("savedPhoneLabels");
            flightId = savedInstanceState.getInt("savedFlightId");
        }
        // Re-registers this fragment as the button listener on any confirmation dialog still in
        // the parent FragmentManager, such as after recreation; otherwise its clicks would not
        // reach onDialogButtonClick.
        FragmentManager fm = getParentFragmentManager();
        Fragment dialog = fm.findFragmentByTag("resumeFlightDialog");

        if (dialog != null && dialog instanceof MessageDialogFragment) {
            ((MessageDialogFragment) dialog).setOnButtonListener(this);
        }
        dialog = fm.findFragmentByTag("skipTransitionDialog");

        if (dialog != null && dialog instanceof MessageDialogFragment) {
            ((MessageDialogFragment) dialog).setOnButtonListener(this);
        }
        dialog = fm.findFragmentByTag("pauseFlightDialog");

        if (dialog != null && dialog instanceof MessageDialogFragment) {
            ((MessageDialogFragment) dialog).setOnButtonListener(this);
        }
    }

    /**
     * Same math as updateEmailTrackingSummary, but it uses the snapshot's unique open, reply and
     * click counts against its tracking total.
     */
    protected void bindEmailTracking(Snapshot snapshot) {
        int total = snapshot.getEmailTrackingTotal();
        String formatSpec = getString(R.string.email_tracking_summary, total);
        log("total = " + total);
        emailTrackingSummary.setText(formatSpec);
        int opens = snapshot.getUniqueEmailTrackingOpens();
        int percent = percentOf(opens, total);
        log("opens = " + percent);
        emailTrackingOpensChart.setValue(percent);
        int replies = snapshot.getUniqueEmailTrackingReplies();
        percent = percentOf(replies, total);
        log("replies = " + percent);
        emailTrackingRepliesChart.setValue(percent);
        int clicks = snapshot.getUniqueEmailTrackingClicks();
        percent = percentOf(clicks, snapshot.getEmailTrackingTotal());
        log("clicks = " + percent);
        emailTrackingClicksChart.setValue(percent);
    }

    /**
     * Binds every view, tints the plane icon on the add-to-flight button, and sets up a vertical
     * flight list with dividers. Panels whose plan permission is OFF are hidden, and the flight
     * panel stays hidden until onFlightsReceived.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View view = inflater.inflate(R.layout.fragment_crm_snapshot, container, false);
        // Done before the views are bound so loadRecord and loadSnapshot can hand data to the
        // summary.
        summaryFragment = ensureSummaryFragment();
        view.findViewById(R.id.viewCommHistoryButton).setOnClickListener(this);

        flightStatusPanel = view.findViewById(R.id.flightStatusPanel);
        addToFlightButton = view.findViewById(R.id.addToFlightButton);
        addToFlightButton.setOnClickListener(this);
        TextView textView = addToFlightButton.findViewById(R.id.addToFlightButtonText);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_plane_20dp);
        // Wrapping lets the tint apply on every API level without changing the shared drawable.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, ContextCompat
                .getColor(getActivity(), R.color.primary_text_inverse));
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        flightRecyclerView = view.findViewById(R.id.flightRecyclerView);
        flightRecyclerView.setHasFixedSize(false);
        // The list is laid out at full height inside the page, not scrolled on its own.
        flightRecyclerView.setNestedScrollingEnabled(false);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        flightRecyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration
                = new ListDividerDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        flightRecyclerView.addItemDecoration(itemDecoration);
        flightStatusDivider = view.findViewById(R.id.flightStatusDivider);

        emailTrackingPanel = view.findViewById(R.id.emailTrackingPanel);
        emailTrackingSummary = view.findViewById(R.id.emailTrackingSummary);
        emailTrackingOpensChart = view.findViewById(R.id.emailTrackingOpensChart);
        emailTrackingRepliesChart = view.findViewById(R.id.emailTrackingRepliesChart);
        emailTrackingClicksChart = view.findViewById(R.id.emailTrackingClicksChart);
        emailTrackingDivider = view.findViewById(R.id.emailTrackingDivider);
        view.findViewById(R.id.viewTrackedEmailsButton).setOnClickListener(this);

        opportunitiesPanel = view.findViewById(R.id.opportunitiesPanel);
        opportunitiesSummary = view.findViewById(R.id.opportunitiesSummary);
        opportunitiesOpenChart = view.findViewById(R.id.opportunitiesOpenChart);
        opportunitiesOpenLabel = view.findViewById(R.id.opportunitiesOpenLabel);
        opportunitiesWonChart = view.findViewById(R.id.opportunitiesWonChart);
        opportunitiesWonLabel = view.findViewById(R.id.opportunitiesWonLabel);
        opportunitiesLostChart = view.findViewById(R.id.opportunitiesLostChart);
        opportunitiesLostLabel = view.findViewById(R.id.opportunitiesLostLabel);
        opportunitiesDivider = view.findViewById(R.id.opportunitiesDivider);

        view.findViewById(R.id.viewOpportunitiesButton).setOnClickListener(this);

        activitiesPanel = view.findViewById(R.id.activitiesPanel);
        activitiesNextSummary = view.findViewById(R.id.activitiesNextSummary);
        activitiesNextDetails = view.findViewById(R.id.activitiesNextDetails);
        activitiesNextDetails.setOnClickListener(this);
        activitiesPreviousSummary = view.findViewById(R.id.activitiesPreviousSummary);
        activitiesPreviousDetails = view.findViewById(R.id.activitiesPreviousDetails);
        activitiesPreviousDetails.setOnClickListener(this);
        activitiesDivider = view.findViewById(R.id.activitiesDivider);
        view.findViewById(R.id.viewActivitiesButton).setOnClickListener(this);

        casesPanel = view.findViewById(R.id.casesPanel);
        casesOpenSummary = view.findViewById(R.id.casesOpenSummary);
        casesOpenDetails = view.findViewById(R.id.casesOpenDetails);
        casesClosedSummary = view.findViewById(R.id.casesClosedSummary);
        casesClosedDetails = view.findViewById(R.id.casesClosedDetails);
        casesDivider = view.findViewById(R.id.casesDivider);
        view.findViewById(R.id.viewCasesButton).setOnClickListener(this);

        // hide panels based on plan
        if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.ACTIVITIES_LIST)
                == Plan.PermissionValue.OFF) {
            activitiesPanel.setVisibility(View.GONE);
            activitiesDivider.setVisibility(View.GONE);
        }

        if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.CASES_LIST) == Plan.PermissionValue.OFF) {
            casesPanel.setVisibility(View.GONE);
            casesDivider.setVisibility(View.GONE);
        }

        if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.OPPORTUNITIES_LIST)
                == Plan.PermissionValue.OFF) {
            opportunitiesPanel.setVisibility(View.GONE);
            opportunitiesDivider.setVisibility(View.GONE);
        }

        if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.EMAIL_TRACKING)
                == Plan.PermissionValue.OFF) {
            emailTrackingPanel.setVisibility(View.GONE);
            emailTrackingDivider.setVisibility(View.GONE);
        }
        flightStatusPanel.setVisibility(View.GONE);
        flightStatusDivider.setVisibility(View.GONE);
        return view;
    }

    /**
     * Each chart shows a count as its value and that count's share of all opportunities as its
     * arc. For example, 2 open, 1 won and 1 lost gives arcs of 50, 25 and 25. The summary shows
     * the total count and the summed money values formatted for the locale.
     */
    protected void bindOpportunities(Snapshot snapshot) {

        if (snapshot != null) {
            int open = snapshot.getOpportunitiesOpenCount();
            int won = snapshot.getOpportunitiesWonCount();
            int lost = snapshot.getOpportunitiesLostCount();
            int total = open + won + lost;
            int value1 = snapshot.getOpportunitiesOpenValue();
            int value2 = snapshot.getOpportunitiesWonValue();
            int value3 = snapshot.getOpportunitiesLostValue();
            int total_value = value1 + value2 + value3;
            String formatSpec = getString(R.string.opportunities_summary, total,
                    NumberFormatter.format(locale, total_value, true));
            log("total = " + total);
            opportunitiesSummary.setText(formatSpec);
            log("in progress = " + open);
            opportunitiesOpenChart.setValue(open);
            int percent = percentOf(open, total);
            opportunitiesOpenChart.setArcValue(percent);
            opportunitiesOpenLabel.setText(NumberFormatter.format(locale, value1, true));
            log("wins = " + won);
            opportunitiesWonChart.setValue(won);
            percent = percentOf(won, total);
            opportunitiesWonChart.setArcValue(percent);
            opportunitiesWonLabel.setText(NumberFormatter.format(locale, value2, true));
            log("losses = " + lost);
            percent = percentOf(lost, total);
            opportunitiesLostChart.setArcValue(percent);
            opportunitiesLostChart.setValue(lost);
            opportunitiesLostLabel.setText(NumberFormatter.format(locale, value3, true));
        } else {
            opportunitiesDivider.setVisibility(View.GONE);
            opportunitiesPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Switches the shown record from the local database without changing recordId, so callbacks
     * are still filtered by the original id. A missing record is stored as null, and
     * snapshotRecordId is updated so the next matching snapshot is accepted.
     */
    public void loadRecordById(String recordId) {

        if (recordId != null) {
            Context context = getActivity();
            Record record = CrmDatabaseManager.getInstance(context).getRecord(recordId);

            if (summaryFragment != null) {
                summaryFragment.showRecord(locale, record);
            }
            this.record = record;

            snapshotRecordId = recordId;
        }
    }
}
