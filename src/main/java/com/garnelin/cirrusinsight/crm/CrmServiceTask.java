/*
 * Turns each CRM operation into an intent for CrmJobService and enqueues it through
 * CrmJobService.enqueueJob. Each intent is tagged with an integer service type under
 * "extraServiceType" and filled with that operation's "key..." extras. newRequest builds the
 * tagged intent, request enqueues one that needs no extras, and the other methods add their extras
 * before enqueuing. Several public methods forward unchanged to another, and some types are shared
 * by methods whose extras alone set them apart. Only queryHost, getAccountInfo and loadAccountInfo
 * return a value; every other method answers asynchronously.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.content.Intent;

import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.InboxApp;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests CRM services. Each request hands CrmJobService the service type and the extras that
 * CrmHelper.handleIntent reads for it; the result comes back through the CRM_SERVICE_COMPLETED
 * broadcast, which CrmServiceReceiver turns into CrmEventListener calls.
 */
public class CrmServiceTask {

    /**
     * The job class is named explicitly and every request carries its type under
     * "extraServiceType". Callers append their own extras to this intent before enqueuing it.
     */
    private static Intent newRequest(Context context, int serviceType) {
        Intent intent = new Intent(context, CrmJobService.class);
        intent.putExtra("extraServiceType", serviceType);
        return intent;
    }

    /**
     * Used for types that need no data beyond the type itself.
     */
    private static void request(Context context, int serviceType) {
        CrmJobService.enqueueJob(context, newRequest(context, serviceType));
    }

    /**
     * Stores the session from the sign-in redirect (host "login" or "salesforceLogin").
     *
     * @return the session type, or 0 when the redirect was not accepted
     */
    public static int queryHost(Context context, String host, String query) {
        // The login check runs synchronously on the calling thread against the CookieStore. A type
        // 11 job is queued only when handleLogin accepts the redirect, so a rejected redirect
        // sends nothing.
        int sessionType = CookieStore.getInstance(context)
                .handleLogin(CrmServers.getServerUrl(context), host, query);
        if (sessionType != 0) {
            // signed in: clears the logged out flag
            request(context, 11);
        }
        // 0 means rejected; any other value is whatever handleLogin reported.
        return sessionType;
    }

    /**
     * Returns the stored account info.
     */
    public static AccountInfo getAccountInfo(Context context) {
        // This reads straight from the local database and makes no request, so it reflects only
        // what was last stored there.
        return CrmDatabaseManager.getInstance(context).getAccountInfo();
    }

    /**
     * Returns the stored account info and requests the current one (onAccountInfoReceived).
     */
    public static AccountInfo loadAccountInfo(Context context) {
        // The job is queued before the stored copy is read, but it runs asynchronously. The
        // returned value need not include the fresh data, which arrives later through the
        // broadcast.
        request(context, 15);
        return getAccountInfo(context);
    }

    // -- config and layouts --

    public static void requestObjectFields(Context context, String object) {
        // Type 1 with the object name under "keyObject"; requestConfig forwards here unchanged.
        Intent intent = newRequest(context, 1);
        intent.putExtra("keyObject", object);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestConfig(Context context, String object) {
        requestObjectFields(context, object);
    }

    public static void requestObjectDescribe(Context context, String object, String recordTypeId) {
        // Type 12 with the object and record type. requestLayout forwards here, so both produce
        // identical jobs.
        Intent intent = newRequest(context, 12);
        intent.putExtra("keyObject", object);
        intent.putExtra("keyRecordTypeId", recordTypeId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestLayout(Context context, String object, String recordTypeId) {
        requestObjectDescribe(context, object, recordTypeId);
    }

    public static void requestLayoutFields(Context context, String object, String layoutId,
            String fields) {
        // Type 65; the fields value is passed as one string, not as an array.
        Intent intent = newRequest(context, 65);
        intent.putExtra("keyObject", object);
        intent.putExtra("keyLayoutId", layoutId);
        intent.putExtra("keyFields", fields);
        CrmJobService.enqueueJob(context, intent);
    }

    // -- session, account, plan, preferences --

    public static void requestStatus(Context context) {
        // Types 3 and 4 here carry only the service type.
        request(context, 3);
    }

    public static void requestRefresh(Context context) {
        request(context, 4);
    }

    public static void requestAccountSetup(Context context) {
        // requestAccountSetup and fetchPreferences enqueue the same type 25 job with no extras, so
        // the job side cannot tell which of them was called.
        request(context, 25);
    }

    public static void fetchPreferences(Context context) {
        request(context, 25);
    }

    public static void savePreference(Context context, String preference) {
        // Type 26 carries the preference as a JSON string, which the typed helpers below build
        // with toPreference.
        Intent intent = newRequest(context, 26);
        intent.putExtra("keyPreference", preference);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void saveBooleanPreference(Context context, String name, boolean value) {
        savePreference(context, toPreference(name, value, null));
    }

    public static void saveStringPreference(Context context, String name, String value) {
        savePreference(context, toPreference(name, value, null));
    }

    public static void setEmailSyncEnabled(Context context, String platform, boolean enabled) {
        // The two sync switches add the platform, so the same name can be stored for each
        // platform.
        savePreference(context, toPreference("email_sync", enabled, platform));
    }

    public static void setCalendarSyncEnabled(Context context, String platform, boolean enabled) {
        savePreference(context, toPreference("calendar_sync_enabled", enabled, platform));
    }

    private static String toPreference(String name, Object value, String platform) {
        // For setEmailSyncEnabled(context, "gmail", true) the object holds name "email_sync",
        // value true and platform "gmail". org.json's put drops a key whose value is null, so the
        // name-and-value helpers produce no "platform" key at all.
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("value", value);
            json.put("platform", platform);
        } catch (JSONException e) {
            // A failed put is only logged, and the JSON built so far is still sent. A null name
            // makes the first put throw, so toPreference(null, true, null) returns "{}".
            e.printStackTrace();
        }
        return json.toString();
    }

    public static void requestShowAllItems(Context context, boolean showAll) {
        // Type 38 with a single boolean flag.
        Intent intent = newRequest(context, 38);
        intent.putExtra("keyShowAll", showAll);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestRecordLabels(Context context, String[] labels) {
        // Type 39; the labels travel as a String array extra.
        Intent intent = newRequest(context, 39);
        intent.putExtra("keyRecordLabels", labels);
        CrmJobService.enqueueJob(context, intent);
    }

    /** Looks up the mail host type of the account's domain (onMxlookupComplete). */
    public static void requestVersion(Context context) {
        // Types 22, 67, 40, 41, 73 and 69 below each carry only the service type, so that number
        // alone decides the job.
        request(context, 22);
    }

    /** Requests the current app version (onAppVersionReceived). */
    public static void requestTokenRefresh(Context context) {
        request(context, 67);
    }

    /** Requests the pending call intent (onCallIntentReceived). */
    public static void requestSyncStatus(Context context) {
        request(context, 40);
    }

    /** Clears the call intent. */
    public static void requestReset(Context context) {
        request(context, 41);
    }

    /** Signs out of the CRM (onLogOut). */
    public static void startBackgroundMode(Context context) {
        request(context, 73);
    }

    /** Requests the Google calendars (onCalendarsReceived). */
    public static void requestLogout(Context context) {
        request(context, 69);
    }

    public static void validateExchangeAccount(Context context, String domain, String email,
            String username, String password) {
        // The four account fields are packed into one JSON string under "keyAccountInfo". org.json
        // drops any null field, so a missing username leaves no "username" key.
        JSONObject account = new JSONObject();
        try {
            account.put("domain", domain);
            account.put("email", email);
            account.put("username", username);
            account.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = newRequest(context, 28);
        // The platform is fixed to "exchange" for this type 28 job.
        intent.putExtra("keyPlatform", "exchange");
        intent.putExtra("keyAccountInfo", account.toString());
        CrmJobService.enqueueJob(context, intent);
    }

    // -- people, records, search, snapshots --

    public static void requestEmailLookup(Context context, String[] emails) {
        // Type 5; lookupPeople forwards here with the same array.
        Intent intent = newRequest(context, 5);
        intent.putExtra("keyEmails", emails);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void lookupPeople(Context context, String[] emails) {
        requestEmailLookup(context, emails);
    }

    public static void requestSearchQueries(Context context, String[] queries, String recordType,
            int pageNumber, int pageSize, String accountId, String config) {
        // Type 6 with paging, record type, account and a config string. The page number and size
        // are int extras and have to be read back as ints.
        Intent intent = newRequest(context, 6);
        intent.putExtra("keyQueries", queries);
        intent.putExtra("keyRecordType", recordType);
        intent.putExtra("keyPageNumber", pageNumber);
        intent.putExtra("keyPageSize", pageSize);
        intent.putExtra("keyAccountId", accountId);
        intent.putExtra("keyConfig", config);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void addRecordToList(Context context, String recordId, String listName) {
        // Type 7 with the record and the list name.
        Intent intent = newRequest(context, 7);
        intent.putExtra("keyRecordId", recordId);
        intent.putExtra("keyListName", listName);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestRecordDetails(Context context, String recordId) {
        // Type 13; requestRecord forwards here unchanged.
        Intent intent = newRequest(context, 13);
        intent.putExtra("keyRecordId", recordId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestRecord(Context context, String recordId) {
        requestRecordDetails(context, recordId);
    }

    public static void updateRecord(Context context, String record) {
        // Type 2 sends the whole record as one string under "keyRecord".
        Intent intent = newRequest(context, 2);
        intent.putExtra("keyRecord", record);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestRecordOfType(Context context, String recordId, String recordType) {
        // Type 14; requestSnapshot forwards here unchanged.
        Intent intent = newRequest(context, 14);
        intent.putExtra("keyRecordId", recordId);
        intent.putExtra("keyRecordType", recordType);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestSnapshot(Context context, String recordId, String recordType) {
        requestRecordOfType(context, recordId, recordType);
    }

    /**
     * Requests the snapshot of an e-mail address; the first word of the name is sent as the
     * first name and the rest as the last name.
     */
    public static void requestContactName(Context context, String name, String email) {
        // Trims, then splits at the first space only. "Ann Lee Smith" gives first "Ann" and last
        // "Lee Smith", "Ann" gives a null last name, and a null name gives both null. A blank name
        // yields one empty string, so the first name is "" rather than null, and "Ann  Lee" keeps
        // a leading space in " Lee".
        String[] names = (name != null) ? name.trim().split(" ", 2) : new String[0];
        Intent intent = newRequest(context, 74);
        intent.putExtra("keyEmail", email);
        intent.putExtra("keyFirstName", names.length > 0 ? names[0] : null);
        intent.putExtra("keyLastName", names.length > 1 ? names[1] : null);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestWhoRecords(Context context, String whoId) {
        // Type 29 with the who id; fetchDefaultRecord forwards here.
        Intent intent = newRequest(context, 29);
        intent.putExtra("keyWhoId", whoId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void fetchDefaultRecord(Context context, String whoId) {
        requestWhoRecords(context, whoId);
    }

    public static void requestChartData(Context context, String chartType, String recordId,
            int days) {
        // Type 72; days goes as an int extra.
        Intent intent = newRequest(context, 72);
        intent.putExtra("keyChartType", chartType);
        intent.putExtra("keyRecordId", recordId);
        intent.putExtra("keyDays", days);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void sendNewContact(Context context, String recordType, String body,
            String email, String firstName, String lastName) {
        // Type 71 carries the body plus the name parts and the e-mail as separate extras.
        Intent intent = newRequest(context, 71);
        intent.putExtra("keyRecordType", recordType);
        intent.putExtra("keyBody", body);
        intent.putExtra("keyEmail", email);
        intent.putExtra("keyFirstName", firstName);
        intent.putExtra("keyLastName", lastName);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void authorizeInboxApp(Context context, InboxApp inboxApp, String recordId) {
        Intent intent = newRequest(context, 33);
        // Unlike the other request data, these two app fields use "extra..." keys. A null inboxApp
        // or mapping throws NullPointerException here on the caller's thread, before anything is
        // queued.
        intent.putExtra("extraInboxAppId", inboxApp.getId());
        intent.putExtra("extraInboxAppPath", inboxApp.getMapping().getUrl());
        intent.putExtra("keyRecordId", recordId);
        CrmJobService.enqueueJob(context, intent);
    }

    // -- tasks and logging --

    public static void requestFilteredPage(Context context, String filter, int pageNumber) {
        // Type 31 with a filter string and a page number.
        Intent intent = newRequest(context, 31);
        intent.putExtra("keyFilter", filter);
        intent.putExtra("keyPageNumber", pageNumber);
        CrmJobService.enqueueJob(context, intent);
    }

    /** Marks the task done (onTaskComplete). */
    public static void requestRecordActivity(Context context, String recordId) {
        // Type 32 with the record id only.
        Intent intent = newRequest(context, 32);
        intent.putExtra("keyRecordId", recordId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void logEmail(Context context, LogEmailInfo info) {
        Intent intent = newRequest(context, 8);
        // The LogEmailInfo is turned into JSON on the calling thread and sent as a string under
        // "keyEmail", the key requestContactName uses for a plain address.
        intent.putExtra("keyEmail", info.toJsonString());
        CrmJobService.enqueueJob(context, intent);
    }

    public static void linkMessageToTask(Context context, String messageId, String taskId) {
        // Type 30 links a message and a task by their ids.
        Intent intent = newRequest(context, 30);
        intent.putExtra("keyMessageId", messageId);
        intent.putExtra("keyTaskId", taskId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void logCallAction(Context context, String flightInfo) {
        logFlightAction(context, "call", flightInfo);
    }

    public static void logTodoAction(Context context, String flightInfo) {
        logFlightAction(context, "todo", flightInfo);
    }

    private static void logFlightAction(Context context, String actionType, String flightInfo) {
        Intent intent = newRequest(context, 51);
        intent.putExtra("keyActionType", actionType);
        intent.putExtra("keyFlightInfo", flightInfo);
        CrmJobService.enqueueJob(context, intent);
    }

    // -- e-mail tracking --

    public static void sendEmailTracking(Context context, String emailTracking) {
        // Type 16 passes the tracking payload as one string.
        Intent intent = newRequest(context, 16);
        intent.putExtra("keyEmailTracking", emailTracking);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void getEmailTrackingEvents(Context context, String trackingMessageId,
            int trackingType, int pageNumber) {
        // Type 19; the tracking type and the page go as int extras.
        Intent intent = newRequest(context, 19);
        intent.putExtra("keyTrackingMessageId", trackingMessageId);
        intent.putExtra("keyEmailTrackingType", trackingType);
        intent.putExtra("keyPageNumber", pageNumber);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestUserTrackingEvents(Context context, String recordId,
            int trackingType, int days, int pageNumber) {
        // Type 23 is the per-record variant with a window in days.
        Intent intent = newRequest(context, 23);
        intent.putExtra("keyRecordId", recordId);
        intent.putExtra("keyEmailTrackingType", trackingType);
        intent.putExtra("keyDays", days);
        intent.putExtra("keyPageNumber", pageNumber);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestTrackingDetails(Context context, String trackingMessageId) {
        // Type 24 asks about one tracked message.
        Intent intent = newRequest(context, 24);
        intent.putExtra("keyTrackingMessageId", trackingMessageId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void muteAllNotifications(Context context) {
        Intent intent = newRequest(context, 27);
        // Type 27 always sends true, and no method in this class sends false.
        intent.putExtra("keyMuteNotifications", true);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestAccountTracking(Context context, String accountEmail,
            String trackingMessageId) {
        // Type 34 is keyed by the account e-mail and the tracking message.
        Intent intent = newRequest(context, 34);
        intent.putExtra("keyAccountEmail", accountEmail);
        intent.putExtra("keyTrackingMessageId", trackingMessageId);
        CrmJobService.enqueueJob(context, intent);
    }

    // -- templates --

    public static void requestTemplates(Context context) {
        // Type 35 has no extras; 36 and 37 below narrow it to a folder, or to a template with who
        // and what ids.
        request(context, 35);
    }

    public static void requestTemplateFolder(Context context, String folderId) {
        Intent intent = newRequest(context, 36);
        intent.putExtra("keyTemplateFolderId", folderId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestEmailTemplate(Context context, String templateId, String whoId,
            String whatId) {
        Intent intent = newRequest(context, 37);
        intent.putExtra("keyTemplateId", templateId);
        intent.putExtra("keyWhoId", whoId);
        intent.putExtra("keyWhatId", whatId);
        CrmJobService.enqueueJob(context, intent);
    }

    // -- drafts --

    public static void fetchDraft(Context context, String draftId) {
        // Type 60; requestDraftTracking forwards here, so both enqueue the same job.
        Intent intent = newRequest(context, 60);
        intent.putExtra("keyDraftId", draftId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestDraftTracking(Context context, String draftId) {
        fetchDraft(context, draftId);
    }

    public static void updateDraft(Context context, String messageId, Draft draft) {
        // Type 61 attaches the Draft object itself; saveDraft forwards here.
        Intent intent = newRequest(context, 61);
        intent.putExtra("keyMessageId", messageId);
        intent.putExtra("keyDraft", draft);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void saveDraft(Context context, String messageId, Draft draft) {
        updateDraft(context, messageId, draft);
    }

    public static void removeGmailMessage(Context context, String messageId) {
        // Type 62 with the message id only.
        Intent intent = newRequest(context, 62);
        intent.putExtra("keyMessageId", messageId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void saveDraftMessage(Context context, String accountEmail, String draftId,
            long emailMessageId) {
        Intent intent = newRequest(context, 63);
        intent.putExtra("keyAccountEmail", accountEmail);
        intent.putExtra("keyDraftId", draftId);
        // This is a long extra, so the job side has to read it with getLongExtra; reading it as an
        // int returns the default instead.
        intent.putExtra("keyEmailMessageId", emailMessageId);
        CrmJobService.enqueueJob(context, intent);
    }

    // -- flight plans --

    public static void countFilteredFlights(Context context, String filter) {
        // Type 43 serves three requests: this count sets "keyCountOnly", the page request sets a
        // page number, and the summary sets a flight id.
        Intent intent = newRequest(context, 43);
        intent.putExtra("keyCountOnly", true);
        intent.putExtra("keyFilter", filter);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestFilteredFlights(Context context, String filter, int pageNumber) {
        Intent intent = newRequest(context, 43);
        intent.putExtra("keyFilter", filter);
        intent.putExtra("keyPageNumber", pageNumber);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestFlightSummary(Context context, int flightId) {
        Intent intent = newRequest(context, 43);
        // Only the flight id is set in this type 43 variant.
        intent.putExtra("keyFlightId", flightId);
        CrmJobService.enqueueJob(context, intent);
    }

    /** Moves the flight's start date to the given time (onFlightUpdated). */
    public static void snoozeFlight(Context context, int flightId, long dueDate) {
        // Type 44 updates one field by name, and the due time goes as its decimal string, so 90000
        // becomes "90000".
        Intent intent = newRequest(context, 44);
        intent.putExtra("keyFlightId", flightId);
        intent.putExtra("keyFieldName", "startDate");
        intent.putExtra("keyFieldValue", String.valueOf(dueDate));
        CrmJobService.enqueueJob(context, intent);
    }

    public static void transitionFlight(Context context, int flightId, String transition) {
        // This enqueues the same type 45 job with a null payload; the extra is still present and
        // holds null.
        transitionFlightWithPayload(context, flightId, transition, null);
    }

    public static void transitionFlightWithPayload(Context context, int flightId,
            String transition, String payload) {
        Intent intent = newRequest(context, 45);
        intent.putExtra("keyFlightId", flightId);
        intent.putExtra("keyTransition", transition);
        intent.putExtra("keyPayload", payload);
        CrmJobService.enqueueJob(context, intent);
    }

    /** Requests the action item filters of the given name (onActionItemsFiltersReceived). */
    public static void deleteFilter(Context context, String filterName) {
        // Type 46 with the filter name only.
        Intent intent = newRequest(context, 46);
        intent.putExtra("keyFilterName", filterName);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void saveFilters(Context context, String filterName,
            List<ActionItemsFilter> filters) {
        Intent intent = newRequest(context, 47);
        intent.putExtra("keyFilterName", filterName);
        // The list is copied into a new ArrayList because the extra needs that class, and a null
        // list throws NullPointerException here.
        intent.putParcelableArrayListExtra("keyFilters", new ArrayList<>(filters));
        CrmJobService.enqueueJob(context, intent);
    }

    /** Requests the outcomes (onOutcomesReceived). */
    public static void requestFullSync(Context context) {
        // Type 48 likewise carries only the service type.
        request(context, 48);
    }

    public static void logFlightPlanStep(Context context, int flightPlanId, int stepId,
            String personId, String whatId) {
        // Type 49; requestStartFlight forwards here and passes its who id as "keyPersonId".
        Intent intent = newRequest(context, 49);
        intent.putExtra("keyFlightPlanId", flightPlanId);
        intent.putExtra("keyStepId", stepId);
        intent.putExtra("keyPersonId", personId);
        intent.putExtra("keyWhatId", whatId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestStartFlight(Context context, int flightPlanId, int stepId,
            String whoId, String whatId) {
        logFlightPlanStep(context, flightPlanId, stepId, whoId, whatId);
    }

    public static void requestFlightPlanStart(Context context, int flightPlanId, String personId,
            String whatId) {
        // Type 50 uses the same plan, person and what keys as type 49 but sends no step.
        Intent intent = newRequest(context, 50);
        intent.putExtra("keyFlightPlanId", flightPlanId);
        intent.putExtra("keyPersonId", personId);
        intent.putExtra("keyWhatId", whatId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestMetricReport(Context context, String metric, int outcomeId,
            String includeEvents, long startTime, long endTime, String sortBy, String sortDir,
            int limit, int pageNumber) {
        // Type 52; the start and end times are longs and the limit and page are ints, and each has
        // to be read back with the matching getter.
        Intent intent = newRequest(context, 52);
        intent.putExtra("keyMetric", metric);
        intent.putExtra("keyOutcomeId", outcomeId);
        intent.putExtra("keyIncludeEvents", includeEvents);
        intent.putExtra("keyStartTime", startTime);
        intent.putExtra("keyEndTime", endTime);
        intent.putExtra("keySortBy", sortBy);
        intent.putExtra("keySortDir", sortDir);
        intent.putExtra("keyLimit", limit);
        intent.putExtra("keyPageNumber", pageNumber);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestFlightPlan(Context context, int flightPlanId) {
        // Type 53 with the plan id.
        Intent intent = newRequest(context, 53);
        intent.putExtra("keyFlightPlanId", flightPlanId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestPagedList(Context context, int limit, int pageNumber,
            boolean sortAsc, String sortBy, String startsWith) {
        // Type 54 sends paging, sort order and a prefix filter.
        Intent intent = newRequest(context, 54);
        intent.putExtra("keyLimit", limit);
        intent.putExtra("keyPageNumber", pageNumber);
        intent.putExtra("keySortAsc", sortAsc);
        intent.putExtra("keySortBy", sortBy);
        intent.putExtra("keyStartsWith", startsWith);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestPersonFlightPlan(Context context, String personId,
            int flightPlanId) {
        // Type 55 pairs a person with a plan.
        Intent intent = newRequest(context, 55);
        intent.putExtra("keyPersonId", personId);
        intent.putExtra("keyFlightPlanId", flightPlanId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void logFlightTask(Context context, int flightPlanId, String whoId,
            String whatId, String taskId, long startDate, String messageId) {
        Intent intent = newRequest(context, 56);
        // Type 56 reuses the person and start-time keys of the other flight jobs: the who id goes
        // under "keyPersonId" and the start date under the long "keyStartTime".
        intent.putExtra("keyFlightPlanId", flightPlanId);
        intent.putExtra("keyPersonId", whoId);
        intent.putExtra("keyWhatId", whatId);
        intent.putExtra("keyTaskId", taskId);
        intent.putExtra("keyStartTime", startDate);
        intent.putExtra("keyMessageId", messageId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestFlightById(Context context, int flightId) {
        // Type 57 asks for one flight.
        Intent intent = newRequest(context, 57);
        intent.putExtra("keyFlightId", flightId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestPersonStatusesForUsers(Context context, String personId,
            String[] statuses, boolean allUsers) {
        // Types 58 and 59 both send a person and statuses, but only 58 adds "keyAllUsers".
        Intent intent = newRequest(context, 58);
        intent.putExtra("keyPersonId", personId);
        intent.putExtra("keyStatuses", statuses);
        intent.putExtra("keyAllUsers", allUsers);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestPersonStatuses(Context context, String personId,
            String[] statuses) {
        Intent intent = newRequest(context, 59);
        intent.putExtra("keyPersonId", personId);
        intent.putExtra("keyStatuses", statuses);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void requestOutcome(Context context, int outcomeId) {
        // Type 68 with the outcome id.
        Intent intent = newRequest(context, 68);
        intent.putExtra("keyOutcomeId", outcomeId);
        CrmJobService.enqueueJob(context, intent);
    }

    public static void setFlightData(Context context, int flightId, String flightData) {
        // Type 70 sends the flight id with the flight data as one string.
        Intent intent = newRequest(context, 70);
        intent.putExtra("keyFlightId", flightId);
        intent.putExtra("keyFlightData", flightData);
        CrmJobService.enqueueJob(context, intent);
    }
}
