/*
 * Runs follow-up work for the messages of one mail account after a sync. TYPE_SYNC requests
 * register e-mail tracking and CRM flight steps for each message, and every other request type
 * uploads saved drafts. start() reaches onStartCommand, which records a request in pendingRequests
 * and, one second later on a background handler thread, runs SyncTask to ask MailTask for message
 * bodies or a message filter. The mail layer's completion broadcast reaches completionListener,
 * which matches the result to a pending request by account and folder type and then processes the
 * folder's messages on the handler thread. Each request ends with stopSelfResult on its own start
 * id, which stops the service only when that id is the most recent one.
 */
package com.garnelin.cirrusinsight.mail;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.PendingFlight;
import com.garnelin.cirrusinsight.crm.database.Transition;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.EmailTrackedLinks;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FlightActions;

public class MailRegisterService extends Service {

    private static final String logTag = MailRegisterService.class.getSimpleName();

    /**
     * Forwards mail-service completion broadcasts to completionListener; registered in onCreate
     * and unregistered in onDestroy.
     */
    private MailServiceReceiver receiver;

    /**
     * Bound to the background thread created in onCreate; SyncTask and all per-message database
     * and CRM work run here, off the main thread.
     */
    private Handler handler;

    /**
     * Requests waiting for a completion event. onStartCommand adds to it, and SyncTask's removal
     * is posted to the main looper, so neither of these runs on the handler thread.
     */
    private List<SyncRequest> pendingRequests;

    /**
     * Only these two completion events are overridden; each one ends a matching request.
     */
    private final MailServiceReceiver.NoOpMailServiceCallback completionListener =
            new MailServiceReceiver.NoOpMailServiceCallback() {

                @Override
                public void onMessageListRetrieved(int status, long accountId,
                        int folderType, int messageFilter) {
                    // Matching uses account and folder type, not start id, so when two requests
                    // for the same account and folder are pending, the first one queued is
                    // consumed.
                    final SyncRequest request = findRequest(accountId, folderType);
                    if (request != null) {
                        // Removed before any work is posted, so a later event for the same folder
                        // cannot match this request again.
                        pendingRequests.remove(request);
                        if (status == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    int folderType = toFolderType(request.type);
                                    DatabaseManager db = DatabaseManager.getInstance(
                                            getApplicationContext());
                                    // Re-reads up to 50 folder messages with the same arguments
                                    // SyncTask used, because this event carries no message ids.
                                    List<EmailMessage> messages = db.getEmailMessages(
                                            request.accountId, folderType, null, 50, false);
                                    // TYPE_SYNC registers tracking; every other request type is
                                    // handled as a draft request.
                                    if (request.type == SyncRequest.TYPE_SYNC) {
                                        for (EmailMessage message : messages) {
                                            registerTracking(message);
                                        }
                                    } else {
                                        for (EmailMessage message : messages) {
                                            processDraft(message);
                                        }
                                    }
                                    // Released only after the loop, so the start id is not given
                                    // up while messages are still being processed.
                                    stopSelfResult(request.startId);
                                }
                            });
                        } else {
                            // A failed retrieval still releases the start id but processes
                            // nothing.
                            stopSelfResult(request.startId);
                        }
                    }
                }

                @Override
                public void onFolderSynced(int status, long accountId, int folderType,
                        final long[] ids, long[] addedIds, long[] deletedIds) {
                    final SyncRequest request = findRequest(accountId, folderType);
                    if (request != null) {
                        pendingRequests.remove(request);
                        if (status == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Only the ids reported in the event are processed; addedIds
                                    // and deletedIds are not read, and a null ids array still
                                    // releases the start id.
                                    if (ids != null) {
                                        DatabaseManager db = DatabaseManager.getInstance(
                                                getApplicationContext());
                                        if (request.type == SyncRequest.TYPE_SYNC) {
                                            for (long id : ids) {
                                                EmailMessage message = db.getEmailMessage(id);
                                                // Ids whose row no longer exists are skipped.
                                                if (message != null) {
                                                    registerTracking(message);
                                                }
                                            }
                                        } else {
                                            for (long id : ids) {
                                                EmailMessage message = db.getEmailMessage(id);
                                                if (message != null) {
                                                    processDraft(message);
                                                }
                                            }
                                        }
                                    }
                                    stopSelfResult(request.startId);
                                }
                            });
                        } else {
                            stopSelfResult(request.startId);
                        }
                    }
                }
            };

    /**
     * Linear search that returns the first pending request with the same account whose type maps
     * to the given folder, or null when none matches, in which case the callbacks do nothing.
     * Every type other than TYPE_SYNC maps to folder type 2, so those types are told apart by
     * account alone.
     */
    private SyncRequest findRequest(long accountId, int folderType) {
        for (SyncRequest request : pendingRequests) {
            if (request.accountId == accountId && toFolderType(request.type) == folderType) {
                return request;
            }
        }
        return null;
    }

    /**
     * Sends one message's tracking data to the CRM and advances any pending flight tied to it,
     * then flags the message so later syncs skip it. The flag is set whether or not a tracking
     * guid exists, so a message without one is visited only once.
     */
    private void registerTracking(EmailMessage message) {

        if (message.isTrackingRegistered()) {
            // already registered, no need to register again.
            return;
        }

        // retrieve the message id. if there is no gmail message id, use the standard message id
        // instead.
        String messageId = message.getGmailMessageId();
        if (messageId == null) {
            messageId = message.getMessageId();
        }
        String taskId = message.getTaskId();

        // if a task is associated with the message, then link the message to the task.
        if (taskId != null) {
            // Task linking happens before the tracking-guid check, so it also applies to untracked
            // messages.
            CrmServiceTask.linkMessageToTask(getApplicationContext(), messageId, taskId);
        }

        DatabaseManager emailDbm = DatabaseManager.getInstance(getApplicationContext());

        // get tracking guid; the tracking info is only registered if it is present
        String trackingGuid = message.getTrackingGuid();
        if (trackingGuid != null) {

            // get the message participants
            String subject = message.getSubject();
            // Collects addresses of kinds 1, 2 and 3 in that order; the list returned by the first
            // call is extended with the other two.
            List<MessageAddress> addresses = emailDbm.getAddresses(message, 1);
            addresses.addAll(emailDbm.getAddresses(message, 2));
            addresses.addAll(emailDbm.getAddresses(message, 3));
            String[] recipients = new String[addresses.size()];
            for (int i = 0, n = addresses.size(); i < n; i++) {
                recipients[i] = addresses.get(i).getEmailAddress();
            }

            // get the thread id. if it is not present, try to get if from the references field.
            String threadId = message.getGmailThreadId();
            if (threadId == null) {
                String references = message.getReferences();
                if (references != null) {
                    // Takes the first whitespace-separated term, e.g. references "<a@x> <b@x>"
                    // give thread id "<a@x>".
                    String[] terms = references.split("\\s+");
                    threadId = terms[0];
                }
            }

            // get the sender
            MessageAddress sender = message.getFrom();
            // Stays null when the message has no From address; toJson then leaves the sender out.
            String email = null;
            if (sender != null) {
                email = sender.getEmailAddress();
            }

            TrackingPayload payload = new TrackingPayload();
            payload.trackingGuid = trackingGuid;
            payload.subject = subject;
            payload.recipients = recipients;
            payload.messageId = messageId;
            payload.threadId = threadId;
            payload.sender = email;
            payload.taskId = taskId;
            payload.templateId = message.getTemplateId();
            payload.whoId = message.getWhoId();
            payload.whatId = message.getWhatId();

            // populate the array of tracked links, if any
            EmailTrackedLinks trackedLinks = emailDbm.getEmailTrackedLinks(trackingGuid);
            if (trackedLinks != null) {
                payload.links = trackedLinks.getLinks();
                // The stored links are deleted once they are copied into the payload, before the
                // tracking call, so they are attached to at most one payload.
                emailDbm.deleteEmailTrackedLinks(trackedLinks);
            }

            // register the tracking info
            CrmServiceTask.sendEmailTracking(getApplicationContext(), payload.toJson());

            // if a pending flight exists, transition it to the 'sent' state or start its
            // flight plan, then delete it.
            CrmDatabaseManager dbm = CrmDatabaseManager.getInstance(this);
            // Pending flights are looked up by the same tracking guid, so only tracked messages
            // can trigger them.
            PendingFlight flight = dbm.getPendingFlight(trackingGuid);
            if (flight != null) {
                // -1 marks an absent id. An existing flight is moved to "sent"; otherwise a flight
                // plan is started; if both ids are -1, nothing is sent, but the row is still
                // deleted.
                if (flight.getFlightId() != -1) {
                    // transition the flight to the 'sent' state
                    JSONObject payloadJSON = Transition.getSentMessagePayload(messageId);
                    CrmServiceTask.transitionFlightWithPayload(this, flight.getFlightId(), "sent",
                            payloadJSON.toString());
                } else if (flight.getFlightPlanId() != -1) {
                    // start the flight plan from task
                    long time = System.currentTimeMillis();
                    FlightActions.startFlightFromTask(this, "compose",
                            flight.getFlightPlanId(), flight.getPersonId(), flight.getWhatId(),
                            taskId, time, messageId);
                }
                dbm.deletePendingFlight(flight);
            }
        }

        // mark the message as registered
        message.setTrackingRegistered(true);
        // Persisting the flag is what keeps a later sync from registering this message again.
        emailDbm.updateEmailMessage(message);
    }

    /**
     * Uploads the CRM draft linked to a message through its draft guid, keyed by the message's
     * Gmail message id, then deletes the local draft so it is uploaded only once. Messages without
     * a draft guid or without a stored draft are ignored.
     */
    private void processDraft(EmailMessage message) {
        String guid = message.getDraftGuid();
        if (guid == null) {
            return;
        }

        CrmDatabaseManager dbm = CrmDatabaseManager.getInstance(getApplicationContext());
        Draft draft = dbm.getDraft(guid);
        if (draft != null) {
            CrmServiceTask.saveDraft(getApplicationContext(),
                    message.getGmailMessageId(), draft);
            dbm.deleteDraft(draft);
        }
    }

    /**
     * requestType is stored as given: TYPE_SYNC selects tracking registration and any other value
     * selects draft processing, while -1 for either extra makes onStartCommand drop the intent.
     */
    public static void start(Context context, long accountId, int requestType) {
        Intent intent = new Intent(context, MailRegisterService.class);
        intent.putExtra("keyAccountId", accountId);
        intent.putExtra("keyType", requestType);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app
        // arrive.
        IntentFilter filter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");
        receiver = new MailServiceReceiver(completionListener);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // A single background looper serves every request, so their database and CRM work runs one
        // task at a time.
        HandlerThread thread = new HandlerThread("MailRegisterServiceHandlerThread",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
        pendingRequests = new ArrayList<SyncRequest>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // quitSafely still runs messages that are already due but drops delayed ones, such as a
        // SyncTask posted less than a second earlier.
        handler.getLooper().quitSafely();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The -1 defaults mark missing extras.
        long accountId = intent.getLongExtra("keyAccountId", -1);
        int type = intent.getIntExtra("keyType", -1);
        if (accountId != -1 && type != -1) {
            SyncRequest request = new SyncRequest(startId, accountId, type);
            pendingRequests.add(request);
            handler.postDelayed(new SyncTask(this, request), 1000);
        } else {
            // An invalid intent stops the service only when nothing is pending, so it cannot cut
            // short requests still waiting for an event.
            if (pendingRequests.isEmpty()) {
                stopSelf(startId);
            }
        }
        // If the process is killed before this start id is stopped, the system restarts the
        // service and delivers the same intent again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Maps a request type to the folder type that is queried and matched: TYPE_SYNC gives 4, and
     * every other value, including unknown ones, gives 2.
     */
    private static int toFolderType(int requestType) {
        int type;
        switch (requestType) {
            case SyncRequest.TYPE_SYNC:
                type = 4;
                break;
            default:
                type = 2;
                break;
        }
        return type;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Only starts the mail-layer work for a request; the request finishes later, when
     * completionListener receives the result.
     */
    private static class SyncTask implements Runnable {

        private Context context;

        private SyncRequest request;

        /**
         * Requests bodies for up to 50 folder messages that have a uid. An empty folder starts a
         * message filter instead. If no message has a uid, nothing is requested and the request's
         * start id is released.
         */
        public void run() {
            int folderType = toFolderType(request.type);
            final int maxCount = 50;
            final boolean outdated = false;
            DatabaseManager db = DatabaseManager.getInstance(context);
            List<EmailMessage> messages = db.getEmailMessages(
                    request.accountId, folderType, null, maxCount, outdated);
            if (!messages.isEmpty()) {
                final List<String> uids = new ArrayList<String>(messages.size());
                for (EmailMessage message : messages) {
                    // Messages with no uid in this folder are left out of the fetch.
                    String uid = db.getUid(request.accountId, folderType, message);
                    if (uid != null) {
                        uids.add(uid);
                    }
                }
                if (uids.size() > 0) {
                    String[] uidArray = new String[uids.size()];
                    uidArray = uids.toArray(uidArray);
                    MailTask.fetchMessageBodies(context, request.accountId, folderType,
                            uidArray, true);
                } else {
                    // The cast holds because onStartCommand builds every SyncTask with the service
                    // itself as context.
                    final MailRegisterService service = (MailRegisterService) context;
                    // The removal and stop are posted to the main looper, where onStartCommand
                    // adds to pendingRequests, instead of changing the list from this background
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            service.pendingRequests.remove(request);
                            service.stopSelfResult(request.startId);
                        }
                    });
                }
            } else {
                MailTask.startMessageFilter(context, request.accountId, folderType, 1);
            }
        }

        private SyncTask(Context context, SyncRequest request) {
            this.context = context;
            this.request = request;
        }

    }

    /**
     * One start command: its start id, used to stop the service, and the account and type that
     * select the folder and the kind of processing. All fields are set only in the constructor.
     */
    private static class SyncRequest {

        public static final int TYPE_SYNC = 0x01;

        private int startId;

        private long accountId;

        private int type;

        private SyncRequest(int startId, long accountId, int type) {
            this.startId = startId;
            this.accountId = accountId;
            this.type = type;
        }

    }

    /**
     * Holds one message's tracking data and turns it into the JSON string passed to
     * CrmServiceTask.sendEmailTracking.
     */
    private static class TrackingPayload {

        private String trackingGuid;

        private String subject;

        private String[] recipients;

        private String messageId;

        private String threadId;

        private String sender;

        private String taskId;

        /**
         * Copied from the stored tracked links; stays null when none exist.
         */
        private JSONArray links;

        private String templateId;

        private String whoId;

        private String whatId;

        /**
         * org.json drops a key whose value is null, so a missing subject, thread id, sender, task,
         * template or CRM id is left out rather than sent as null. recipients is always written,
         * as an empty array when the message has no addresses.
         */
        public String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("guid", trackingGuid);
                json.put("subject", subject);
                json.put("message_id", messageId);
                json.put("thread_id", threadId);
                json.put("task_id", taskId);
                json.put("sender", sender);
                json.put("template_id", templateId);
                json.put("who_id", whoId);
                json.put("what_id", whatId);
                JSONArray tos = new JSONArray();
                for (String to : recipients) {
                    tos.put(to);
                }
                json.put("recipients", tos);
                if (links != null) {
                    json.put("links", links);
                }
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
            return json.toString();
        }

    }

}
