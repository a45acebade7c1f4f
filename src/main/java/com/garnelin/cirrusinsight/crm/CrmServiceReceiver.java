/*
 * Turns broadcast Intents from the CRM service into typed callbacks on one CrmEventListener.
 * onReceive reads a status code and a service-type number from the Intent's extras, reports error
 * codes first, and then switches on the service type. Each branch pulls its own extras, which may
 * be JSON strings, Parcelables, string arrays or keys for a CrmDatabaseManager lookup, and passes
 * them to the matching listener method. The listener is fixed at construction and gets the
 * callbacks of every broadcast this receiver handles. A status of -1 marks success, and several
 * branches build their result object only in that case.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItem;
import com.garnelin.cirrusinsight.crm.database.AuthAccount;
import com.garnelin.cirrusinsight.crm.database.ChartData;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CrashReporter;

/**
 * A broadcast receiver for the results of CRM service calls. The receiver
 * hands each result to a listening object, so that the listener can update
 * its state to reflect the results of the CRM call.
 */
public class CrmServiceReceiver extends BroadcastReceiver {
    /**
     * Tag for the debug line that onReceive writes for every broadcast, taken from the class's
     * simple name.
     */
    private static final String LOG_TAG =
        CrmServiceReceiver.class.getSimpleName();

    /**
     * Target of every callback made by onReceive. It is assigned once in the constructor and used
     * without a null check, so it must be non-null before any broadcast arrives.
     */
    private CrmHelper.CrmEventListener listener;

    /**
     * Constructor.
     * @param listener the listening object
     */
    public CrmServiceReceiver(CrmHelper.CrmEventListener listener) {
        this.listener = listener;
    }

    /**
     * Dispatches one broadcast. It reads the status and service type, may report an error, and
     * then calls one or two type-specific listener methods in the switch. A few service types make
     * no call at all: type 27, and type 5 when its array extra is missing.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing status extra reads as 0. That is neither the success value -1 nor one of the
        // error codes, so onCrmServiceError is skipped and branches that build objects only on
        // success pass null.
        int status = intent.getIntExtra("extraStatus", 0);
        // A missing service type reads as -1. No case matches -1, so the broadcast falls to the
        // default branch and is reported as unhandled.
        int serviceType = intent.getIntExtra("extraServiceType", -1);
        // The database manager is fetched on every broadcast, but only six case groups use it: 1,
        // 12, 14/74, 24, 31 and 65. They read results that the service has stored, and receive
        // only keys through the Intent.
        CrmDatabaseManager dbManager =
            CrmDatabaseManager.getInstance(context);

        // Logs every broadcast at debug level, including ones that end in the default branch.
        Log.d(LOG_TAG, "onReceive: serviceType = " + serviceType
            + ", status = " + status);

        // The error report does not replace the normal dispatch, because the switch below still
        // runs. For example, status 1002 with service type 1 first calls onCrmServiceError(1002,
        // message) and then onConfigReceived(1002, null).
        if (isErrorStatus(status)) {
            String errorMessage = intent.getStringExtra("extraErrorMessage");
            listener.onCrmServiceError(status, errorMessage);
        }

        // A status of -1 marks a successful call.
        switch (serviceType) {
            // Config is built from the JSON extra through the database manager only on success.
            // Any other status passes a null config along with the status.
            case 1: {
                ConfigItem config = null;
                if (status == -1) {
                    String jsonString =
                        intent.getStringExtra("extraConfigObject");
                    config = dbManager.getConfig(jsonString);
                }
                listener.onConfigReceived(status, config);
                break;
            }
            // The record is parsed only on success, but the error message extra is read for every
            // status. The listener therefore gets any message next to a null or parsed record.
            case 2: {
                Record record = null;
                if (status == -1) {
                    String json = intent.getStringExtra("extraJson");
                    record = Record.fromJson(json);
                }
                String errorMessage =
                    intent.getStringExtra("extraErrorMessage");
                listener.onRecordUpdated(status, record, errorMessage);
                break;
            }
            // Cache refresh carries no payload. Only the status is forwarded.
            case 3: {
                listener.onCacheRefreshed(status);
                break;
            }
            // The plan is parsed from JSON only on success, and is null otherwise.
            case 4: {
                Plan plan = null;
                if (status == -1) {
                    String json = intent.getStringExtra("extraJson");
                    plan = Plan.fromJson(json);
                }
                listener.onPlanReceived(status, plan);
                break;
            }
            // The people callback fires only when the array extra exists, whatever the status.
            // Without it, nothing is called. Null entries are skipped, so the list can be shorter
            // than the array: a three-element array with one null gives a list of two Person
            // objects.
            case 5: {
                String[] jsonArray = intent.getStringArrayExtra("extraJsonArray");
                List<Person> people = null;
                if (jsonArray != null) {
                    people = new ArrayList<Person>(jsonArray.length);
                    for (String jsonString : jsonArray) {
                        if (jsonString != null) {
                            people.add(Person.fromJson(jsonString));
                        }
                    }
                    listener.onPeopleLookup(status, people);
                }
                break;
            }
            // A Search is built from the JSON extra for every status, even when that extra is
            // absent.
            case 6: {
                String json = intent.getStringExtra("extraJson");
                Search search = new Search(json);
                listener.onSearchComplete(status, search);
                break;
            }
            // Forwards only the list name, and no list contents.
            case 7: {
                String listName = intent.getStringExtra("extraListName");
                listener.onRelatedListReceived(status, listName);
                break;
            }
            case 8: {
                String emailTaskId = intent.getStringExtra("extraTaskId");
                listener.onEmailLogged(status, emailTaskId);
                break;
            }
            // The layout is looked up in the database by object name and layout id, whatever the
            // status. The record type id is passed on separately and is not part of the lookup
            // key.
            case 12: {
                String objectName = intent.getStringExtra("extraObject");
                String layoutId = intent.getStringExtra("extraLayoutId");
                String recordTypeId =
                    intent.getStringExtra("extraRecordTypeId");
                ConfigLayout layout =
                    dbManager.getConfigLayout(objectName, layoutId);
                listener.onLayoutReceived(status, recordTypeId, layout);
                break;
            }
            case 13: {
                Record record = null;
                if (status == -1) {
                    String json = intent.getStringExtra("extraJson");
                    record = Record.fromJson(json);
                }
                listener.onRecordReceived(status, record);
                break;
            }
            // Types 14 and 74 share one path: the snapshot is read from the database by the id
            // extra, and the same callback is made for both.
            case 14:
            case 74: {
                String snapshotId = intent.getStringExtra("extraId");
                Snapshot snapshot = dbManager.getSnapshot(snapshotId);
                listener.onSnapshotReceived(status, snapshot);
                break;
            }
            // Account info is parsed from JSON only on success.
            case 15: {
                AccountInfo accountInfo = null;
                if (status == -1) {
                    String json = intent.getStringExtra("extraJson");
                    accountInfo = AccountInfo.fromJson(json);
                }
                listener.onAccountInfoReceived(status, accountInfo);
                break;
            }
            case 16: {
                // A missing result extra reads as false, so the listener cannot tell a missing
                // result from a false one.
                boolean result = intent.getBooleanExtra("extraResult", false);
                listener.onEmailTrackingSent(status, result);
                break;
            }
            // The events list is never null. A missing array yields an empty list, and each entry
            // is parsed without a null check. The tracking type defaults to 31 when the extra is
            // absent.
            case 19: {
                List<EmailTrackingEvent> events = null;
                String[] eventsJsonArray =
                    intent.getStringArrayExtra("extraJsonArray");
                int currentPage = intent.getIntExtra("extraPageNumber", 0);
                boolean hasMore = intent.getBooleanExtra("extraHasMore", false);
                int trackingEventType =
                    intent.getIntExtra("extraEmailTrackingType", 31);
                // With no array, len is 0, so the loop is skipped and the list stays empty.
                int len = (eventsJsonArray != null) ? eventsJsonArray.length : 0;
                events = new ArrayList<EmailTrackingEvent>(len);
                for (int i = 0; i < len; i++) {
                    events.add(EmailTrackingEvent.fromJson(eventsJsonArray[i]));
                }
                // Only type 31, which is also the fallback, sends summary counts. The summary
                // callback comes before the events callback, so the counts are already in place
                // when the page of events arrives.
                if (trackingEventType == 31) {
                    int totalCount = intent.getIntExtra("extraTotalCount", 0);
                    int openedCount = intent.getIntExtra("extraOpenCount", 0);
                    int clickedCount = intent.getIntExtra("extraClickCount", 0);
                    int repliedCount = intent.getIntExtra("extraReplyCount", 0);
                    listener.onEmailTrackingEventsSummaryReceived(status, totalCount,
                        openedCount, clickedCount, repliedCount);
                }
                listener.onEmailTrackingEventsReceived(status, events,
                    trackingEventType, currentPage, hasMore);
                break;
            }
            case 20: {
                listener.onDeviceRegistered(status);
                break;
            }
            // The host type is read only on success. On any other status the listener gets null.
            case 22: {
                String hostType = null;
                if (status == -1) {
                    hostType = intent.getStringExtra("extraHostType");
                }
                listener.onMxlookupComplete(status, hostType);
                break;
            }
            // The history list comes straight from a Parcelable extra and is null when absent.
            // Days default to 1, the page to 0 and all counts to 0.
            case 23: {
                List<EmailTracking> trackingList =
                    intent.getParcelableArrayListExtra("extraEmailTrackingList");
                int currentPage = intent.getIntExtra("extraPageNumber", 0);
                boolean hasMore = intent.getBooleanExtra("extraHasMore", false);
                int days = intent.getIntExtra("extraDays", 1);
                int trackingType =
                    intent.getIntExtra("extraEmailTrackingType", 31);
                int totalCount = intent.getIntExtra("extraTotalCount", 0);
                int openedCount = intent.getIntExtra("extraOpenCount", 0);
                int clickedCount = intent.getIntExtra("extraClickCount", 0);
                int repliedCount = intent.getIntExtra("extraReplyCount", 0);
                // Unlike type 19, the summary here is sent for every tracking type, and always
                // before the history callback.
                listener.onEmailTrackingHistorySummaryReceived(status, totalCount,
                    openedCount, clickedCount, repliedCount);
                listener.onEmailTrackingHistoryReceived(status, trackingList,
                    trackingType, days, currentPage, hasMore);
                break;
            }
            // On success the tracking entry is read from the database by its tracking message id.
            // Otherwise null is passed.
            case 24: {
                EmailTracking tracking = null;
                if (status == -1) {
                    String trackingMessageId =
                        intent.getStringExtra("extraTrackingMessageId");
                    tracking = dbManager.getEmailTracking(trackingMessageId);
                }
                listener.onEmailTrackingReceived(status, tracking);
                break;
            }
            // Preferences are parsed from JSON only on success.
            case 25: {
                Preferences prefs = null;
                if (status == -1) {
                    String json = intent.getStringExtra("extraJson");
                    prefs = Preferences.fromJson(json);
                }
                listener.onPreferencesReceived(status, prefs);
                break;
            }
            // Forwards only the key of the preference that changed.
            case 26: {
                String prefKey = intent.getStringExtra("extraPreferenceKey");
                listener.onPreferencesUpdated(status, prefKey);
                break;
            }
            // Type 27 is accepted without any callback. Listing it keeps it out of the default
            // branch's crash report.
            case 27:
                break;
            // The presence of the platform extra picks the callback. With it, the account name and
            // scope go to onAuthenticationComplete. Without it, the auth info string is parsed and
            // passed to onAuthInfoReceived.
            case 28: {
                String platform = intent.getStringExtra("extraPlatform");
                if (platform != null) {
                    String accountName =
                        intent.getStringExtra("extraAccountName");
                    String scope = intent.getStringExtra("extraScope");
                    listener.onAuthenticationComplete(status, platform,
                        accountName, scope);
                } else {
                    String authInfo = intent.getStringExtra("extraAuthInfo");
                    JSONObject authJObj = null;
                    // A missing string and malformed JSON both leave authJObj null. A parse
                    // failure only prints the stack trace, so the listener cannot tell the two
                    // apart.
                    if (authInfo != null) {
                        try {
                            authJObj = new JSONObject(authInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onAuthInfoReceived(status, authJObj);
                }
                break;
            }
            // Forwards all five default-record fields as raw strings, whatever the status.
            case 29: {
                String whoId = intent.getStringExtra("extraWhoId");
                String recordName = intent.getStringExtra("extraRecordName");
                String recordType = intent.getStringExtra("extraRecordType");
                String recordId = intent.getStringExtra("extraRecordId");
                String recordLabel = intent.getStringExtra("extraRecordLabel");
                listener.onDefaultRecordReceived(status, whoId, recordName,
                    recordType, recordId, recordLabel);
                break;
            }
            // Pairs the tracking message id with the task id of the logged message.
            case 30: {
                String trackingMessageId =
                    intent.getStringExtra("extraTrackingMessageId");
                String taskId = intent.getStringExtra("extraTaskId");
                listener.onLoggedMessageSent(status, trackingMessageId, taskId);
                break;
            }
            // The task list is read from the database, keyed by the filter extra and the page
            // number (default 0), for every status.
            case 31: {
                TaskList taskList = dbManager.getTaskList(
                    intent.getStringExtra("extraFilter"),
                    intent.getIntExtra("extraPageNumber", 0));
                listener.onTaskListReceived(status, taskList);
                break;
            }
            case 32: {
                String recordId = intent.getStringExtra("extraRecordId");
                listener.onTaskComplete(status, recordId);
                break;
            }
            // Forwards the inbox app id, URL and cookie exactly as the service sent them.
            case 33: {
                String inboxAppId = intent.getStringExtra("extraInboxAppId");
                String url = intent.getStringExtra("extraInboxAppUrl");
                String cookie = intent.getStringExtra("extraInboxAppCookie");
                listener.onInboxAppAuthorized(status, inboxAppId, url, cookie);
                break;
            }
            // The message status arrives as a Parcelable and is null when the extra is absent.
            case 34: {
                String accountEmail = intent.getStringExtra("extraAccountEmail");
                String trackingMessageId =
                    intent.getStringExtra("extraTrackingMessageId");
                MessageStatus messageStatus =
                    intent.getParcelableExtra("extraMessageStatus");
                listener.onMessageStatusReceived(status, accountEmail,
                    trackingMessageId, messageStatus);
                break;
            }
            case 35: {
                // As in type 19, a missing array gives an empty folder list rather than null, and
                // each entry is parsed as it comes.
                String[] folderArray =
                    intent.getStringArrayExtra("extraJsonArray");
                List<TemplateFolder> folders = null;
                int len = (folderArray != null) ? folderArray.length : 0;
                folders = new ArrayList<TemplateFolder>(len);
                for (int i = 0; i < len; i++) {
                    folders.add(TemplateFolder.fromJson(folderArray[i]));
                }
                listener.onTemplateFoldersReceived(status, folders);
                break;
            }
            // Same array handling as for folders. The folder id is passed along so the listener
            // knows which folder the templates belong to.
            case 36: {
                String folderId = intent.getStringExtra("extraTemplateFolderId");
                String[] templateArray =
                    intent.getStringArrayExtra("extraJsonArray");
                List<Template> templates = null;
                int len = (templateArray != null) ? templateArray.length : 0;
                templates = new ArrayList<Template>(len);
                for (int i = 0; i < len; i++) {
                    templates.add(Template.fromJson(templateArray[i]));
                }
                listener.onTemplatesReceived(status, folderId, templates);
                break;
            }
            // The template is parsed whenever JSON is present, whatever the status, and is null
            // only when the extra is missing.
            case 37: {
                Template template = null;
                String json = intent.getStringExtra("extraJson");
                if (json != null) {
                    template = Template.fromJson(json);
                }
                listener.onTemplateReceived(status, template);
                break;
            }
            // Types 38 and 39 parse the menu in the same way: null without JSON, whatever the
            // status. They differ only in the callback, for a received menu or an updated one.
            case 38: {
                String json = intent.getStringExtra("extraJson");
                RecordMenu menu = (json != null) ? RecordMenu.fromJson(json) : null;
                listener.onRecordMenuReceived(status, menu);
                break;
            }
            case 39: {
                String json = intent.getStringExtra("extraJson");
                RecordMenu menu = (json != null) ? RecordMenu.fromJson(json) : null;
                listener.onRecordMenuUpdated(status, menu);
                break;
            }
            // Forwards the record id and type of the call intent.
            case 40: {
                String callRecordId = intent.getStringExtra("extraRecordId");
                String callRecordType = intent.getStringExtra("extraRecordType");
                listener.onCallIntentReceived(status, callRecordId, callRecordType);
                break;
            }
            // Clearing a call intent carries no payload.
            case 41: {
                listener.onCallIntentCleared(status);
                break;
            }
            // Pairs the email task id with the path of the attachment that was logged.
            case 42: {
                String emailTaskId = intent.getStringExtra("extraTaskId");
                String filePath = intent.getStringExtra("extraFilePath");
                listener.onEmailAttachmentLogged(status, emailTaskId, filePath);
                break;
            }
            // Type 43 has three results, chosen by extras and not by status. A count of zero or
            // more sends only onActionItemsCountReceived. For example, a count of 5 gives (status,
            // 5), and any other extras are ignored.
            case 43: {
                // A count of 0 still counts as present, so -1 is the only value that marks the
                // extra as missing.
                int itemCount = intent.getIntExtra("extraActionItemCount", -1);
                if (itemCount >= 0) {
                    listener.onActionItemsCountReceived(status, itemCount);
                } else {
                    // When no count is present, a flight id other than -1 selects the single-item
                    // callback, and -1 selects the callback for the whole list.
                    int itemId = intent.getIntExtra("extraFlightId", -1);
                    ArrayList<ActionItem> items =
                        intent.getParcelableArrayListExtra("extraActionItems");
                    // For a single item, only the first list entry is used. A missing or empty
                    // list is passed on as a null item.
                    if (itemId != -1) {
                        listener.onActionItemReceived(status, itemId,
                            (items == null || items.isEmpty()) ? null : items.get(0));
                    } else {
                        // The list goes through as read, and may be null when the extra is absent.
                        listener.onActionItemsReceived(status, items);
                    }
                }
                break;
            }
            // The flight id defaults to -1 when absent.
            case 44: {
                int itemId = intent.getIntExtra("extraFlightId", -1);
                listener.onFlightUpdated(status, itemId);
                break;
            }
            // Passes the flight id, the transition name and the updated Flight Parcelable
            // together.
            case 45: {
                int itemId = intent.getIntExtra("extraFlightId", -1);
                String transition = intent.getStringExtra("extraTransition");
                Flight flight = intent.getParcelableExtra("extraFlight");
                listener.onFlightStatusUpdated(status, itemId, transition,
                    flight);
                break;
            }
            // Filters are read as a raw ArrayList of Parcelables for the named tab.
            case 46: {
                String tab = intent.getStringExtra("extraFilterName");
                ArrayList filters =
                    intent.getParcelableArrayListExtra("extraActionItemsFilters");
                listener.onActionItemsFiltersReceived(status, tab, filters);
                break;
            }
            case 47: {
                String tab = intent.getStringExtra("extraFilterName");
                listener.onActionItemsFiltersUpdated(status, tab);
                break;
            }
            // Outcomes arrive as a Parcelable list, which is null when absent.
            case 48: {
                ArrayList<Outcome> outcomes =
                    intent.getParcelableArrayListExtra("extraOutcomes");
                listener.onOutcomesReceived(status, outcomes);
                break;
            }
            // The plan id defaults to 0 here and in type 50, but to -1 in types 55 and 56, so
            // listeners have to compare against the right default.
            case 49: {
                int planId = intent.getIntExtra("extraFlightPlanId", 0);
                Step step = intent.getParcelableExtra("extraStep");
                String personId = intent.getStringExtra("extraPersonId");
                String whatId = intent.getStringExtra("extraWhatId");
                listener.onStepReceived(status, planId, personId, whatId, step);
                break;
            }
            // Same identifiers as type 49, with a list of steps instead of a single step.
            case 50: {
                int planId = intent.getIntExtra("extraFlightPlanId", 0);
                String personId = intent.getStringExtra("extraPersonId");
                String whatId = intent.getStringExtra("extraWhatId");
                ArrayList<Step> steps =
                    intent.getParcelableArrayListExtra("extraSteps");
                listener.onStepsReceived(status, planId, personId, whatId, steps);
                break;
            }
            // The action type is compared to "call" without regard to case. Any other value,
            // including a missing extra, calls onTodoLogged, because equalsIgnoreCase returns
            // false for null.
            case 51: {
                String taskId = intent.getStringExtra("extraTaskId");
                if ("call".equalsIgnoreCase(intent.getStringExtra("extraActionType"))) {
                    listener.onCallLogged(status, taskId);
                } else {
                    listener.onTodoLogged(status, taskId);
                }
                break;
            }
            // Echoes the request's query parameters back with the table. Numeric extras default to
            // -1 when absent, so -1 marks a parameter that was not sent.
            case 52: {
                Table table = intent.getParcelableExtra("extraTable");
                String metric = intent.getStringExtra("extraMetric");
                int outcomeId = intent.getIntExtra("extraOutcomeId", -1);
                String includeEvents =
                    intent.getStringExtra("extraIncludeEvents");
                long startTime = intent.getLongExtra("extraStartTime", -1);
                long endTime = intent.getLongExtra("extraEndTime", -1);
                String sortBy = intent.getStringExtra("extraSortBy");
                String sortDir = intent.getStringExtra("extraSortDir");
                int limit = intent.getIntExtra("extraLimit", -1);
                int page = intent.getIntExtra("extraPageNumber", -1);
                listener.onFlightPlansAnalyticsReceived(status, table,
                    metric, outcomeId, includeEvents,
                    startTime, endTime, sortBy, sortDir, limit, page);
                break;
            }
            // The flight plan is passed as received, and is null if absent.
            case 53: {
                FlightPlan plan = intent.getParcelableExtra("extraFlightPlan");
                listener.onFlightPlanReceived(status, plan);
                break;
            }
            // Echoes the paging and sorting settings with the plan list. A missing sort direction
            // reads as false, which means descending.
            case 54: {
                int limit = intent.getIntExtra("extraLimit", -1);
                int pageNumber = intent.getIntExtra("extraPageNumber", -1);
                boolean sortAsc = intent.getBooleanExtra("extraSortAsc", false);
                String sortBy = intent.getStringExtra("extraSortBy");
                String startsWith = intent.getStringExtra("extraStartsWith");
                ArrayList<FlightPlan> plans =
                    intent.getParcelableArrayListExtra("extraFlightPlans");
                listener.onFlightPlansReceived(status, plans, limit,
                    pageNumber, sortAsc, sortBy, startsWith);
                break;
            }
            // Passes the person id and plan id (default -1) with any validation error Parcelable.
            case 55: {
                String personId = intent.getStringExtra("extraPersonId");
                int planId = intent.getIntExtra("extraFlightPlanId", -1);
                FlightError flightError =
                    intent.getParcelableExtra("extraFlightError");
                listener.onFlightValidated(status, personId, planId, flightError);
                break;
            }
            // The start time defaults to 0 and the result to false. The error message is read here
            // in addition to the one used for onCrmServiceError.
            case 56: {
                int planId = intent.getIntExtra("extraFlightPlanId", -1);
                String personId = intent.getStringExtra("extraPersonId");
                long startTime = intent.getLongExtra("extraStartTime", 0L);
                String trackingMessageId =
                    intent.getStringExtra("extraTrackingMessageId");
                boolean result = intent.getBooleanExtra("extraResult", false);
                String errorMessage =
                    intent.getStringExtra("extraErrorMessage");
                listener.onFlightCreated(status, planId, personId, startTime,
                    trackingMessageId, result, errorMessage);
                break;
            }
            // The flight is taken straight from the Parcelable extra.
            case 57: {
                Flight flight = intent.getParcelableExtra("extraFlight");
                listener.onFlightReceived(status, flight);
                break;
            }
            // The flight list is paired with the person id it was fetched for.
            case 58: {
                ArrayList<Flight> flights =
                    intent.getParcelableArrayListExtra("extraFlights");
                String personId = intent.getStringExtra("extraPersonId");
                listener.onFlightsReceived(status, personId, flights);
                break;
            }
            // A missing count reads as 0.
            case 59: {
                int flightCount = intent.getIntExtra("extraFlightCount", 0);
                String personId = intent.getStringExtra("extraPersonId");
                listener.onFlightCountReceived(status, personId, flightCount);
                break;
            }
            // The draft and its flight arrive as separate Parcelables, and either may be null.
            case 60: {
                String draftId = intent.getStringExtra("extraDraftId");
                String trackingMessageId =
                    intent.getStringExtra("extraTrackingMessageId");
                Draft draft = intent.getParcelableExtra("extraDraft");
                Flight flight = intent.getParcelableExtra("extraFlight");
                listener.onDraftReceived(status, draftId, trackingMessageId,
                    draft, flight);
                break;
            }
            // The updated draft is keyed by its tracking message id.
            case 61: {
                String trackingMessageId =
                    intent.getStringExtra("extraTrackingMessageId");
                Draft draft = intent.getParcelableExtra("extraDraft");
                listener.onDraftUpdated(status, trackingMessageId, draft);
                break;
            }
            // Only the tracking message id of the deleted draft is forwarded.
            case 62: {
                String trackingMessageId =
                    intent.getStringExtra("extraTrackingMessageId");
                listener.onDraftDeleted(status, trackingMessageId);
                break;
            }
            // Reports whether the draft message update succeeded. The result defaults to false.
            case 63: {
                String accountName = intent.getStringExtra("extraAccountName");
                String draftId = intent.getStringExtra("extraDraftId");
                boolean result = intent.getBooleanExtra("extraResult", false);
                listener.onDraftMessageUpdated(status, accountName, draftId,
                    result);
                break;
            }
            // The validated account comes from a Parcelable extra.
            case 64: {
                AuthAccount authAccount =
                    intent.getParcelableExtra("extraAuthAccount");
                listener.onTokenValidated(status, authAccount);
                break;
            }
            // The database lookup uses the mapped table name, while the listener gets the name as
            // sent. For example, "ci__ats" is looked up as "task" but reported as "ci__ats".
            case 65: {
                String tableName = intent.getStringExtra("extraObject");
                String layoutId = intent.getStringExtra("extraLayoutId");
                // Layouts of "ci__ats" records are stored under "task".
                ConfigLayout cfgLayout = dbManager.getConfigLayout(
                    tableName.equals("ci__ats") ? "task" : tableName, layoutId);
                listener.onLayoutUpdated(status, tableName, layoutId,
                    cfgLayout);
                break;
            }
            case 66: {
                listener.onLoginVerified(status);
                break;
            }
            // A missing version reads as 0.
            case 67: {
                int version = intent.getIntExtra("extraAppVersion", 0);
                listener.onAppVersionReceived(status, version);
                break;
            }
            // The outcome id defaults to -1, and the outcome Parcelable is null when absent.
            case 68: {
                int outcomeId = intent.getIntExtra("extraOutcomeId", -1);
                Outcome outcome = intent.getParcelableExtra("extraOutcome");
                listener.onOutcomeReceived(status, outcomeId, outcome);
                break;
            }
            // Calendars are read as a raw ArrayList of Parcelables.
            case 69: {
                ArrayList calendars =
                    intent.getParcelableArrayListExtra("extraCalendars");
                listener.onCalendarsReceived(status, calendars);
                break;
            }
            // The flight id defaults to -1.
            case 70: {
                int flightId = intent.getIntExtra("extraFlightId", -1);
                listener.onFlightDataSet(status, flightId);
                break;
            }
            // Uses the same parse pattern as the auth info path. A missing or malformed extract
            // both reach the listener as null, next to the record type and email.
            case 71: {
                String recordType = intent.getStringExtra("extraRecordType");
                String email = intent.getStringExtra("extraEmail");
                String payload = intent.getStringExtra("extraExtract");
                JSONObject extract = null;
                if (payload != null) {
                    try {
                        extract = new JSONObject(payload);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                listener.onSignatureExtracted(status, recordType, email, extract);
                break;
            }
            // The day count defaults to 0, and the chart data is null when the extra is absent.
            case 72: {
                String chartType = intent.getStringExtra("extraChartType");
                String recordId = intent.getStringExtra("extraRecordId");
                int days = intent.getIntExtra("extraDays", 0);
                ChartData chartData = intent.getParcelableExtra("extraChartData");
                listener.onChartDataReceived(status, chartType, recordId, days,
                    chartData);
                break;
            }
            // Logout carries only the status.
            case 73: {
                listener.onLogOut(status);
                break;
            }
            // Any type without a case, including the -1 fallback, is reported through
            // CrashReporter as a RuntimeException that names the type. No listener method is
            // called.
            default: {
                CrashReporter.logException(
                    new RuntimeException("Callback not implemented for service type: "
                        + serviceType));
            }
        }
    }

    /**
     * Checks whether the passed in status from the service is
     * an error state code.
     * @param status the service status code
     * @return returns true if the status is an error state, false
     *         otherwise
     */
    private boolean isErrorStatus(int status) {
        // Exactly these four codes count as errors. Success (-1), the missing-status value 0 and
        // every other code return false, so a status such as 1003 skips onCrmServiceError and goes
        // straight to the switch.
        return (status == 1001 ||
            status == 1002 ||
            status == 1005 ||
            status == 1104);
    }
}
