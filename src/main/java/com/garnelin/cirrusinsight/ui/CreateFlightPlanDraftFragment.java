package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Draft;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.mail.MailClient;
import com.garnelin.cirrusinsight.mail.MailServiceReceiver;
import com.garnelin.cirrusinsight.mail.MailTask;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

/**
 * Creates or recreates the draft of a flight plan and reports once it has been loaded.
 */
public class CreateFlightPlanDraftFragment extends CrmErrorFragment {

    /**
     * Callback contract for the host; onAttach throws ClassCastException when the attached context
     * does not implement it.
     */
    private static final String TAG = CreateFlightPlanDraftFragment.class.getSimpleName();

    public interface OnDraftCreatedListener {
        /**
         * Called when loading the flight plan draft has finished or failed.
         *
         * @param success whether the draft was loaded.
         * @param accountId DB ID of EmailAccount associated with the plan.
         * @param flightId ID of the flight plan.
         * @param draftId ID of the flight plan's current draft.
         * @param messageId Message-ID of the draft's MIME message.
         * @param uid UID of the associated EmailMessage.
         */
        void onDraftCreated(boolean success, long accountId, int flightId,
                       String draftId, String messageId, String uid);
    }

    private MailServiceReceiver receiver;
    private OnDraftCreatedListener listener;

    /**
     * Only a draft whose ID equals currentDraftId is accepted in onDraftReceived. A recreate
     * transition replaces it with the flight's new draft ID.
     */
    private String currentDraftId;
    private String draftMessageId;
    private String draftUid;
    private long draftDbId;
    private long emailAccountId;
    private int flightPlanId;
    /**
     * Each flag allows one retry per fragment instance. Both are saved in onSaveInstanceState, so a
     * restored fragment does not retry again. hasAttemptedRecreate is shared by the recreate
     * transition in onDraftReceived and the refiltering in onMessageFetched, so whichever runs
     * first uses it up for both.
     */
    private boolean hasAttemptedRecreate;
    private boolean hasAttemptedReauth;

    /**
     * Events for other accounts are ignored, so results from unrelated mail requests on the same
     * broadcast action pass through harmlessly.
     */
    private final MailServiceReceiver.MailServiceCallback mailServiceCallback = new MailServiceReceiver.NoOpMailServiceCallback() {

        /**
         * Once the message filter has finished, looks up the draft's EmailMessage in the database.
         */
        @Override
        public void onMessageListRetrieved(int status, long accountId, int folderType,
                int messageFilter) {
            //checks to make sure fragment is still being used
            if (getActivity() == null) {
                return;
            }

            // Only results for this account and folder type 2, the folder type used by every
            // request here, are handled.
            if (emailAccountId == accountId && folderType == EmailFolder.FOLDER_TYPE_DRAFTS) {
                if (status == 0) {
                    EmailMessage message = DatabaseManager.getInstance(getContext()).getEmailMessageWithGmailMessageId(draftMessageId);
                    if (message != null) {
                        loadDraftMessage(accountId, folderType, message);
                    } else {
                        // The filter finished but the draft's message is still not in the
                        // database, so failure is reported with null Message-ID and UID.
                        listener.onDraftCreated(false, emailAccountId, flightPlanId, currentDraftId, null, null);
                    }
                } else {
                    // The first status 113 only sets hasAttemptedReauth and reports nothing. A
                    // later 113 reports failure.
                    if (status == MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED && !hasAttemptedReauth) {
                        hasAttemptedReauth = true;

                    } else {
                        listener.onDraftCreated(false, emailAccountId, flightPlanId, currentDraftId, null, null);
                    }
                }
            }
        }

        @Override
        public void onContentRetrieved(int status, long accountId, long messageId) {
            //checks to make sure fragment is still being used
            if (getActivity() == null)
                return;

            if (emailAccountId == accountId) {

                if (status == 0) {
                    // Success for another message of the same account is ignored. Only the message
                    // stored in draftDbId completes loading.
                    if (draftDbId == messageId) {
                        listener.onDraftCreated(true, emailAccountId, flightPlanId, currentDraftId, draftMessageId, draftUid);
                    }
                } else if (status == MailClient.STATUS_ERROR_OAUTH_TOKEN_EXPIRED && !hasAttemptedReauth){
                    hasAttemptedReauth = true;

                } else {
                    // Any other failure re-runs the message filter once, which leads back to
                    // onMessageFilterCompleted and a new lookup. A second failure is reported.
                    if (!hasAttemptedRecreate) {
                        hasAttemptedRecreate = true;
                        MailTask.startMessageFilter(getContext(), emailAccountId, 2, 1);
                    } else {
                        listener.onDraftCreated(false, emailAccountId, flightPlanId, currentDraftId, null, null);
                    }
                }
            }
        }

    };

    /**
     * Stores the UID and DB ID of the draft's message and fetches that message.
     *
     * @param accountId id of account draft syncing from.
     * @param folderType folder type of the draft's message.
     * @param message flight plan draft
     */
    private void loadDraftMessage(long accountId, int folderType, EmailMessage message) {
        // draftUid and draftDbId must be set before fetchMessage, because onMessageFetched matches
        // draftDbId and reports draftUid.
        draftUid = DatabaseManager.getInstance(getContext()).getUid(accountId, folderType, message);
        draftDbId = message.getId();

        MailTask.processMessage(getContext(), accountId, folderType, draftUid);
    }

    /**
     *
     * @param accountId id of account used to create draft
     * @param flightPlanId id of flight plan object
     * @return CreateFlightPlanDraftFragment for the given flight plan ID
     */
    public static CreateFlightPlanDraftFragment newInstance(long accountId, int flightPlanId,
                                                            String draftId) {
        // Defaults to a create_draft transition when no draft ID is given.
        return newInstance(accountId, flightPlanId, draftId, false);
    }

    /**
     *
     * @param accountId id of account used to create draft
     * @param flightPlanId id of flight plan object
     * @param isRecreateDraft if true, creates a new draft
     * @return CreateFlightPlanDraftFragment for the given flight plan ID
     */
    public static CreateFlightPlanDraftFragment newInstance(long accountId, int flightPlanId,
                                                            String draftId, boolean isRecreateDraft) {
        CreateFlightPlanDraftFragment fragment = new CreateFlightPlanDraftFragment();
        Bundle args = new Bundle();
        // The keys must match those read back in onCreate.
        args.putLong("argAccountId", accountId);
        args.putInt("argflightId", flightPlanId);
        args.putString("argDraftId", draftId);
        args.putBoolean("argIsRecreated", isRecreateDraft);
        fragment.setArguments(args);

        return fragment;
    }

    private void registerReceiver() {
        // Mail service results arrive as local broadcasts with this action. The callback filters
        // them by account and folder.
        IntentFilter filter = new IntentFilter("intent.action.MAIL_SERVICE_COMPLETED");

        receiver = new MailServiceReceiver(mailServiceCallback);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);

        // Clearing the callback stops this receiver from calling into the fragment after
        // unregistering.
        receiver.setCallback(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Arguments are restored from getArguments() in onCreate, so only state that changes after
        // creation is saved here.
        outState.putBoolean("savedHasAttemptedRecreate", hasAttemptedRecreate);
        outState.putBoolean("savedHasAttemptedReauth", hasAttemptedReauth);
        // Saved because a recreate transition replaces the draft ID given in the arguments.
        outState.putString("savedDraftId", currentDraftId);
        outState.putString("savedDraftMessageId", draftMessageId);
        outState.putString("savedDraftUid", draftUid);
        outState.putLong("savedDraftDbId", draftDbId);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with unregistration in onStop. Mail results that arrive outside that span are not
        // received.
        registerReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver();
    }

    /**
     * Once the draft is returned, loads its message from the database or requests a message filter.
     * On failure the flight plan's draft is recreated once.
     *
     * @param status status of the request
     * @param draftId ID of the returned draft
     * @param messageId Message-ID of the draft's MIME message
     * @param draft returned draft
     * @param flight flight plan object
     */
    @Override
    public void onDraftReceived(int status, String draftId, String messageId,
                                Draft draft, Flight flight) {
        // Returns early when getActivity() is null, and nothing is reported to the listener.
        if (getActivity() == null)
            return;

        // Status -1 with a non-null draft is the only success case. Anything else, including a
        // null draft, counts as failure.
        if (status == -1 && draft != null) {
            // A draft for any other ID, such as one replaced by recreate_draft, is ignored.
            if (currentDraftId != null && currentDraftId.equals(draftId)) {
                draftMessageId = draft.getMessageId();
                //request a lookup of the flight plan's recipient
                if (flight != null) {
                    CrmServiceTask.requestEmailLookup(getContext(), new String[] { flight.getEmail() });
                }

                //if database already has the draft's EmailMessage, don't request a sync
                EmailMessage message = DatabaseManager.getInstance(getContext()).getEmailMessageWithGmailMessageId(messageId);
                if (message != null) {
                    loadDraftMessage(emailAccountId, 2, message);
                } else {
                    MailTask.startMessageFilter(getContext(), emailAccountId, 2, 1);
                }
            }
        } else {
            // The first failure triggers recreate_draft. Its result comes back through
            // onFlightStatusUpdated, which then tracks the new draft ID.
            if (!hasAttemptedRecreate) {
                hasAttemptedRecreate = true;
                CrmServiceTask.transitionFlight(getContext(), flightPlanId,
                        "recreate_draft");
            } else {
                listener.onDraftCreated(false, emailAccountId, flightPlanId, currentDraftId, null, null);
            }
        }
    }

    /**
     * Flight plan status callback.
     * After a create or recreate transition of this flight plan, requests its current draft.
     * Otherwise reports failure.
     *
     * @param flightId id of flight plan status returned
     * @param status status of the flight plan
     */
    @Override
    public void onFlightStatusUpdated(int status, int flightId, String transition,
                                      Flight flight) {
        if (getActivity() == null)
            return;

        if (flightId == flightPlanId) {
            // Other transitions are ignored. transition must not be null.
            if (transition.equals("create_draft") ||
                    transition.equals("recreate_draft")) {
                if (status == -1 && flight != null) {
                    // Switching currentDraftId here makes onDraftReceived accept only the new
                    // draft.
                    currentDraftId = flight.getCurrentDraftId();
                    CrmServiceTask.requestDraftTracking(getContext(), currentDraftId);
                } else {
                    listener.onDraftCreated(false, emailAccountId, flightPlanId, currentDraftId, null, null);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnDraftCreatedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CreateFlightPlanDraftFragment.OnDraftCreatedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        emailAccountId = args.getLong("argAccountId");
        currentDraftId = args.getString("argDraftId");
        flightPlanId = args.getInt("argflightId");
        boolean isRecreateDraft = args.getBoolean("argIsRecreated");

        //restore progress after recreation, otherwise start loading the draft
        if (savedInstanceState != null) {
            hasAttemptedRecreate = savedInstanceState.getBoolean("savedHasAttemptedRecreate");
            hasAttemptedReauth = savedInstanceState.getBoolean("savedHasAttemptedReauth");
            currentDraftId = savedInstanceState.getString("savedDraftId");
            draftMessageId = savedInstanceState.getString("savedDraftMessageId");
            Object uid = savedInstanceState.getString("savedDraftUid");
            draftUid = uid != null ? uid.toString() : null;
            draftDbId = savedInstanceState.getLong("savedDraftDbId");

        }
        else if (currentDraftId != null) {
            // A known draft ID skips the transition and goes straight to tracking.
            CrmServiceTask.requestDraftTracking(getContext(), currentDraftId);
        } else {
            // Without a draft ID, the flight is transitioned first and onFlightStatusUpdated
            // continues the flow.
            String event;
            if (isRecreateDraft) {
                event = "recreate_draft";
            } else {
                event = "create_draft";
            }

            CrmServiceTask.transitionFlight(getContext(), flightPlanId, event);
        }
    }
}
