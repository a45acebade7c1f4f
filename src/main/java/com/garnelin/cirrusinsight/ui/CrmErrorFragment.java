/*
 * A fragment base class that listens for CRM service events and turns two CRM error codes into
 * modal dialogs. A receiver built around the fragment is registered in onResume and unregistered
 * in onPause, so error callbacks arrive only between those calls. onCrmServiceError forwards the
 * result code to showCrmError. That method keeps a single dialog in a static field, so at most one
 * error dialog is started while another is visible. Code 1104 also logs out and offers a sign-in
 * button, whose handler is a static listener that onStart binds again to any dialog the
 * FragmentManager still holds under the error tag.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;
import com.garnelin.cirrusinsight.crm.database.AuthAccount;
import com.garnelin.cirrusinsight.crm.database.Calendar;
import com.garnelin.cirrusinsight.crm.database.ChartData;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.EmailTracking;
import com.garnelin.cirrusinsight.crm.database.EmailTrackingEvent;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.FlightError;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;
import com.garnelin.cirrusinsight.crm.database.MessageStatus;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RecordMenu;
import com.garnelin.cirrusinsight.crm.database.Search;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.crm.database.Step;
import com.garnelin.cirrusinsight.crm.database.Table;
import com.garnelin.cirrusinsight.crm.database.TaskList;
import com.garnelin.cirrusinsight.crm.database.Template;
import com.garnelin.cirrusinsight.crm.database.TemplateFolder;

import java.util.List;

import org.json.JSONObject;

import unnamed.MessageDialogFragment;

public class CrmErrorFragment extends BaseFragment implements CrmHelper.CrmEventListener {
    /**
     * Static, so it is shared by every instance of this fragment and its subclasses in the
     * process. The showing check in showCrmError reads this field, which is what stops a second
     * dialog from stacking over the first.
     */
    private static MessageDialogFragment errorDialog;
    /**
     * One receiver per fragment instance, built with this fragment as its event listener. The same
     * object must be passed to register and unregister.
     */
    private CrmServiceReceiver crmReceiver = new CrmServiceReceiver(this);

    /**
     * Static, so it holds no reference to any fragment and can be set on a dialog that outlives
     * the fragment that opened it. Only button index 0 does anything; the close button gets no
     * extra handling here.
     */
    private static MessageDialogFragment.DialogButtonListener dialogListener = new MessageDialogFragment.DialogButtonListener() {
        @Override
        public void onDialogButtonClick(androidx.fragment.app.DialogFragment dialog, int buttonId) {
            // First button opens the CRM sign-in screen
            if (buttonId == 0) {
                // The dialog's activity is null when the dialog is not attached, and then the tap
                // starts nothing.
                Activity activity = dialog.getActivity();
                if (activity != null) {
                    activity.startActivity(new Intent(activity, CrmSignInActivity.class));
                }
            }
        }
    };

    /**
     * Only 1005 and 1104 have cases. Any other code falls out of the switch with no dialog, no
     * logout and no change to errorDialog.
     */
    public static void showCrmError(Context context, androidx.fragment.app.FragmentManager fm, int errorCode) {
        switch (errorCode) {
            // Invalid SSL certificate
            case 1005:
                // A new dialog is built when there is no dialog yet, when its Dialog object is
                // absent, or when it is not showing. For example, if the 1005 dialog is visible
                // and 1104 arrives, the 1104 branch fails the same check, so neither the logout
                // nor the sign-in prompt happens.
                if (errorDialog == null || errorDialog.getDialog() == null || !errorDialog.getDialog().isShowing()) {
                    // This dialog gets only an okay button and no button listener. It is shown
                    // with a null tag, so attachDialogListener never finds it.
                    errorDialog = MessageDialogFragment.newButtonDialog(
                            context.getString(R.string.title_invalid_ssl_certificate),
                            context.getString(R.string.dialog_no_crm), context
                                    .getString(R.string.button_okay), null, null);
                    // Not cancelable, so a back press or outside tap does not close it.
                    errorDialog.setCancelable(false);
                    errorDialog.show(fm, null);
                }
                break;

            // CRM session expired
            case 1104:
                if (errorDialog == null || errorDialog.getDialog() == null || !errorDialog.getDialog().isShowing()) {
                    // Logout runs before the dialog is built and only when the check passes. A
                    // repeated 1104 while the prompt is visible does not log out again.
                    CrmHelper.logOut(context);
                    errorDialog = MessageDialogFragment.newButtonDialog(
                            context.getString(R.string.title_session_expired),
                            context.getString(R.string.crm_session_expired_sign_in),
                            context.getString(R.string.button_sign_in), null,
                            context.getString(R.string.button_close));
                    // The listener is set before the dialog is shown, so the sign-in button works
                    // from the first frame.
                    errorDialog.setOnButtonListener(dialogListener);
                    errorDialog.setCancelable(false);
                    // showNow commits at once under the tag that attachDialogListener looks up, so
                    // the dialog can be found by tag right after this call returns.
                    errorDialog.showNow(fm, "fragmentTagCrmError");
                }
                break;
        }
    }


    public static void attachDialogListener(androidx.fragment.app.FragmentManager fm) {
        // The lookup uses the tag given only to the 1104 dialog. The cast assumes any fragment
        // under that tag is a MessageDialogFragment.
        MessageDialogFragment md = (MessageDialogFragment) fm.findFragmentByTag("fragmentTagCrmError");
        if (md != null) {
            // This sets the same static listener again, so calling it when the listener is already
            // attached has no further effect.
            md.setOnButtonListener(dialogListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must receive the same receiver object that onResume registered.
        CrmHelper.unregisterReceiver(getActivity(), crmReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver registered here is unregistered in onPause. The two calls must stay
        // paired, or the fragment gets events twice or keeps a registration after onPause.
        CrmHelper.registerReceiver(getActivity(), crmReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so a session-expired dialog kept by the FragmentManager gets
        // its sign-in handler back before the user can tap it.
        attachDialogListener(getFragmentManager());
    }

    @Override
    public void onStop() {
        // Nothing beyond the superclass call. The receiver was already removed in onPause.
        super.onStop();
    }

    /**
     * -1 is the CRM services' success status.
     */
    protected boolean isSuccess(int status) {
        // Any other value, 0 included, counts as failure.
        return status == -1;
    }

    /**
     * True only for Activity.RESULT_OK together with a non-null getActivity(). Every other result
     * code returns false.
     */
    protected boolean canShowError(int resultCode) {
        // For example, RESULT_CANCELED gives false even with an activity attached, and RESULT_OK
        // gives false once getActivity() is null.
        if (resultCode == Activity.RESULT_OK && getActivity() != null) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onCrmServiceError(int resultCode, String methodName) {
        // The dialog is attempted only while isAdded() holds. Errors arriving otherwise are
        // dropped, not queued.
        if (isAdded()) {
            // The service result code is used directly as the dialog error code, and methodName is
            // not used. So only results 1005 and 1104 lead to a dialog.
            showCrmError(getActivity(), getFragmentManager(), resultCode);
        }
    }

    /**
     * This callback and the others below it are empty. In this class only onCrmServiceError acts
     * on a CRM event, so any other reaction needs an override.
     */
    @Override
    public void onCacheRefreshed(int resultCode) {

    }

    @Override
    public void onDeviceRegistered(int resultCode) {
    }

    @Override
    public void onLoggedMessageSent(int resultCode, String messageId, String taskId) {
    }

    @Override
    public void onDraftMessageUpdated(int resultCode, String messageId, String draftId,
            boolean success) {
    }

    @Override
    public void onSnapshotReceived(int resultCode, Snapshot snapshot) {
    }

    /**
     * A validated token is not acted on here. Sign-in after a 1104 error goes through
     * CrmSignInActivity, started by the dialog listener.
     */
    @Override
    public void onTokenValidated(int resultCode, AuthAccount authAccount) {
    }

    @Override
    public void onLoginVerified(int resultCode) {
    }

    @Override
    public void onAuthenticationComplete(int resultCode, String devInfo, String deviceId,
            String refreshToken) {
    }

    @Override
    public void onSearchComplete(int resultCode, Search search) {
    }

    @Override
    public void onPeopleLookup(int resultCode, List<Person> persons) {
    }

    @Override
    public void onTaskListReceived(int resultCode, TaskList taskList) {
    }

    @Override
    public void onDraftReceived(int resultCode, String messageId, String threadId, Draft draft,
            Flight flight) {
    }

    @Override
    public void onDraftUpdated(int resultCode, String accountEmail, Draft draft) {
    }

    @Override
    public void onConfigReceived(int resultCode, ConfigItem config) {
    }

    @Override
    public void onRecordMenuReceived(int resultCode, RecordMenu recordMenu) {
    }

    @Override
    public void onRecordMenuUpdated(int resultCode, RecordMenu recordMenu) {
    }

    @Override
    public void onDraftDeleted(int resultCode, String messageId) {
    }

    @Override
    public void onMessageStatusReceived(int resultCode, String accountEmail,
            String messageId, MessageStatus status) {
    }

    @Override
    public void onAccountInfoReceived(int resultCode, AccountInfo accountInfo) {
    }

    @Override
    public void onEmailTrackingReceived(int resultCode, EmailTracking tracking) {
    }

    @Override
    public void onEmailTrackingSent(int resultCode, boolean success) {
    }

    /**
     * count, offset and jsonIsCumulative are ignored here. An override would handle any paging
     * across calls.
     */
    @Override
    public void onEmailTrackingEventsReceived(int resultCode, List<EmailTrackingEvent> events,
            int count, int offset, boolean jsonIsCumulative) {
    }

    @Override
    public void onEmailTrackingEventsSummaryReceived(int resultCode, int totalEmailsSent,
            int totalEmailsOpened, int totalLinksClicked, int totalEmailsReplied) {
    }

    @Override
    public void onEmailTrackingHistoryReceived(int resultCode, List<EmailTracking> list, int days,
            int requestLimit, int requestOffset, boolean jsonIsCumulative) {
    }

    @Override
    public void onEmailTrackingHistorySummaryReceived(int resultCode, int totalEmailsSent,
            int totalEmailsOpened, int totalLinksClicked, int totalEmailsReplied) {
    }

    /**
     * The JSON payload is not read or kept by this class.
     */
    @Override
    public void onAuthInfoReceived(int resultCode, JSONObject extract) {
    }

    @Override
    public void onInboxAppAuthorized(int resultCode, String appName, String appTitle,
        String authHeaderValue) {
    }

    @Override
    public void onPreferencesUpdated(int resultCode, String preferenceType) {
    }

    @Override
    public void onPreferencesReceived(int resultCode, Preferences preferences) {
    }

    @Override
    public void onTemplatesReceived(int resultCode, String recordType, List<Template> templates) {
    }

    @Override
    public void onTemplateFoldersReceived(int resultCode, List<TemplateFolder> folders) {
    }

    @Override
    public void onTemplateReceived(int resultCode, Template template) {
    }

    @Override
    public void onActionItemsReceived(int resultCode, List<ActionItem> actionItemGroups) {
    }

    @Override
    public void onActionItemReceived(int resultCode, int flightId, ActionItem actionItem) {
    }

    @Override
    public void onActionItemsCountReceived(int resultCode, int totalCount) {
    }

    @Override
    public void onActionItemsFiltersReceived(int resultCode, String objectFilter,
            List<ActionItemsFilter> actionItemFilters) {
    }

    @Override
    public void onActionItemsFiltersUpdated(int resultCode, String objectFilter) {
    }

    @Override
    public void onCalendarsReceived(int resultCode, List<Calendar> calendarList) {
    }

    @Override
    public void onChartDataReceived(int resultCode, String object, String field, int duration,
            ChartData chartData) {
    }

    @Override
    public void onRecordUpdated(int resultCode, Record record, String crmRecordId) {
    }

    @Override
    public void onRecordReceived(int resultCode, Record record) {
    }

    @Override
    public void onLayoutUpdated(int resultCode, String recordType, String id,
            ConfigLayout configLayout) {
    }

    @Override
    public void onLayoutReceived(int resultCode, String recordType, ConfigLayout configLayout) {
    }

    @Override
    public void onOutcomesReceived(int resultCode, List<Outcome> plans) {
    }

    @Override
    public void onOutcomeReceived(int resultCode, int planId, Outcome plan) {
    }

    @Override
    public void onPlanReceived(int resultCode, Plan plan) {
    }

    @Override
    public void onMxlookupComplete(int resultCode, String mxResponse) {
    }

    @Override
    public void onFlightPlansReceived(int resultCode, List<FlightPlan> plans, int offset,
            int limit, boolean canonical, String filter, String search) {
    }

    @Override
    public void onFlightPlanReceived(int resultCode, FlightPlan plan) {
    }

    @Override
    public void onFlightPlansAnalyticsReceived(int resultCode, Table table, String metric,
            int outcomeId, String dataMode, long fromDate, long toDate,
            String sort, String direction, int limit, int offset) {
    }

    /**
     * Written on one line, but it is an empty override like the others.
     */
    @Override public void onFlightsReceived(int result, String whoId, List<Flight> data) {}

    @Override
    public void onFlightDataSet(int resultCode, int flightId) {
    }

    @Override
    public void onFlightUpdated(int resultCode, int flightId) {
    }

    @Override
    public void onFlightValidated(int resultCode, String personId, int flightPlanId,
            FlightError error) {
    }

    @Override
    public void onStepReceived(int resultCode, int flightId, String whoId, String whatId,
            Step step) {
    }

    @Override
    public void onStepsReceived(int resultCode, int flightId, String whoId, String whatId,
            List<Step> steps) {
    }

    @Override
    public void onDefaultRecordReceived(int resultCode, String recordName, String objectType,
            String logType, String recordId, String contextPersonName) {
    }

    @Override
    public void onFlightReceived(int resultCode, Flight data) {
    }

    @Override
    public void onTaskComplete(int resultCode, String completedTaskId) {
    }

    @Override
    public void onFlightCountReceived(int resultCode, String flightPlanId, int countData) {
    }

    /**
     * The creation details are dropped here. An override needs all seven parameters to keep the
     * interface signature.
     */
    @Override
    public void onFlightCreated(int resultCode, int flightId, String recordId,
            long completionTime, String recordType, boolean isUpdate, String note) {
    }

    @Override
    public void onFlightStatusUpdated(int resultCode, int flightId, String stepId, Flight data) {
    }

    @Override
    public void onEmailAttachmentLogged(int resultCode, String flightId, String data) {
    }

    @Override
    public void onEmailLogged(int resultCode, String flightId) {
    }

    @Override
    public void onTodoLogged(int resultCode, String flightId) {
    }

    @Override
    public void onCallLogged(int resultCode, String flightId) {
    }

    /**
     * The extracted signature fields are ignored in this class.
     */
    @Override
    public void onSignatureExtracted(int resultCode, String email, String name,
            JSONObject data) {
    }

    @Override
    public void onCallIntentReceived(int resultCode, String recordId, String phoneNumber) {
    }

    @Override
    public void onCallIntentCleared(int resultCode) {
    }

    /**
     * Empty, even though showCrmError logs out on 1104. This class takes no further step when the
     * logout result comes back.
     */
    @Override
    public void onLogOut(int resultCode) {
    }

    @Override
    public void onAppVersionReceived(int resultCode, int appVersion) {
    }

    /**
     * The last callback, also a no-op. This class defines a method for every CrmEventListener
     * callback, so a concrete fragment overrides only the events it uses.
     */
    @Override
    public void onRelatedListReceived(int resultCode, String recordType) {
    }
}
