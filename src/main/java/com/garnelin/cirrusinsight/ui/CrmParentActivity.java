/*
 * An Android screen that shows one CRM record, or a person looked up by email, inside a tab
 * fragment, and acts as that fragment's listener. Fragment callbacks open other records, lists,
 * email, calls, flight plans and edit screens. Chooser, sign-in, permission and create screens
 * report back through onActivityResult, which branches on the request code. Several fields link a
 * request to its result: recordId and parentId, overflowMenuCodes and configButtons for the
 * overflow chooser, pendingPhoneNumbers for the call permission, flightPlanId for outcomes, and
 * person for the OAuth step. showOverflowOptions must run before an overflow result arrives, and
 * its codes are saved across recreation.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmLogCallService;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ConfigButton;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.LogCallInfo;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RelatedListRecord;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.FabAnimator;
import unnamed.FlightActions;
import unnamed.LogCallDialogFragment;
import unnamed.ObjectNameResolver;
import unnamed.OptionGroup;
import androidx.core.util.Pair;
import unnamed.PermissionUtils;
import unnamed.PhoneCallHelper;

public class CrmParentActivity extends NavDrawerActivity implements RecordTabsFragment.RecordTabsCallbacks, CrmSnapshotFragment.Listener,
        CrmListFragment.OnCrmListListener, RecordFormFragment.RecordFormListener, CrmSignInFragment.SignInCallback,
        PersonTabsFragment.PersonSelectionListener, View.OnClickListener {

    static {
        // Runs once when the class loads, before any view is inflated, so AppCompat can load
        // vector drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = CrmParentActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult and the permission request. onActivityResult
     * branches on them, so each must stay distinct from the others.
     */
    private static final int REQUEST_RECORD_UPDATE = 1001;
    private static final int REQUEST_FAB_CREATE = 1005;
    private static final int REQUEST_OVERFLOW_OPTIONS = 1010;
    private static final int REQUEST_PHONE_CALL = 1015;
    private static final int REQUEST_FLIGHT_OUTCOME = 1020;
    private static final int REQUEST_FLIGHT_START = 1025;
    private static final int REQUEST_RECORD_CREATE = 1030;
    private static final int REQUEST_OAUTH = 1035;
    private static final int REQUEST_CRM_SIGN_IN = 1040;

    // Codes of the entries in the overflow menu
    private static final int OVERFLOW_SALESFORCE = 0;
    /**
     * These codes are stored in overflowMenuCodes and saved in the instance state, so their values
     * must stay stable for a restored menu to map indexes to the same actions.
     */
    private static final int OVERFLOW_DUPLICATES = 1;
    private static final int OVERFLOW_LINKEDIN = 2;

    /**
     * After onCreate this may hold the account id and not the id from the intent, when a contact
     * is swapped for its account snapshot.
     */
    private String recordId;
    private String recordName;
    private String email;

    private RecordTabsFragment contentFragment;
    private int duplicateCount;
    private String recordType;
    private FloatingActionButton floatingActionButton;
    private Plan.PermissionValue createRecordPermission;
    /**
     * Parent passed to create, edit and related screens. It falls back to recordId when the intent
     * has none, and it keeps the original contact id after an account snapshot swap.
     */
    private String parentId;
    /**
     * Codes of the built-in overflow entries, in the order their labels were shown. A chooser
     * result index below its length selects one of these; a higher index selects a custom button.
     */
    private int[] overflowMenuCodes;
    /**
     * Custom buttons for the current record. They are reloaded each time the overflow chooser
     * opens and after recreation, so openCustomButton indexes the same list the labels came from.
     */
    private List<ConfigButton> configButtons;

    /**
     * Numbers waiting for the call permission result. They are cleared once handled, so a later
     * grant cannot redial them.
     */
    private List<Pair<String, String>> pendingPhoneNumbers;
    private Plan.PermissionValue salesforceLinkPermission;
    private Plan.PermissionValue emailTrackingPermission;
    /**
     * Set by openFlight and read when the outcome result arrives, because handleOutcomeResult
     * applies the outcome to this stored id.
     */
    private int flightPlanId;
    /**
     * Set by startFlightForRecord and used after OAuth succeeds. It is saved as a parcelable so it
     * survives recreation while OAuth is open.
     */
    private Person person;
    private boolean hasEmailAccounts;
    /**
     * Both ids default to -1 when the intent lacks them. onPersonFound reads a dbMessageId of -1
     * as "no message context".
     */
    private long accountId;
    private long dbMessageId;
    /**
     * Required for the account snapshot. isAccountSnapshotEnabled returns false whenever this is
     * false.
     */
    private boolean showAccount;
    private CrmParentActivity.FabCallbacks fabCallbacks;
    private String contactName;

    /**
     * Always flags the user as a CRM user. The email extra makes onCreate build a
     * PersonTabsFragment, not a RecordTabsFragment.
     */
    public static void startForPerson(Context context, String name, String email, long accountId, long messageId, boolean showAddressBook) {
        Intent intent = new Intent(context, CrmParentActivity.class);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", email);
        intent.putExtra("extraIsCrmUser", true);
        intent.putExtra("extraAccountId", accountId);
        intent.putExtra("extraDbMessageId", messageId);
        intent.putExtra("extraShowAccount", showAddressBook);
        context.startActivity(intent);
    }

    public static void start(Context context, String contactName, String contactEmail, boolean isCrmUser) {
        Intent intent = new Intent(context, CrmParentActivity.class);
        intent.putExtra("extraName", contactName);
        intent.putExtra("extraEmail", contactEmail);
        intent.putExtra("extraIsCrmUser", isCrmUser);
        context.startActivity(intent);
    }

    @Override
    public void onRecordTypesAvailable(List<ConfigRecordType> recordTypes) {

    }

    /**
     * Wraps the single person in a one-element list and fills the tracking info with its who id
     * and name. The REQUEST_FLIGHT_START result goes on to logEmailFromResult.
     */
    public void startFlightPlanSelection(Person person) {
        ArrayList<Person> people = new ArrayList<>(1);
        people.add(person);

        LogEmailInfo atsInfo = new LogEmailInfo.Builder().create();
        atsInfo.setWhoId(person.getRecordId());
        atsInfo.setWhoName(person.getName());

        Intent selectIntent = new Intent(this, SelectFlightPlanActivity.class);
        selectIntent.putExtra("extraMessagePersons", people);
        selectIntent.putExtra("extraComposeMode", false);
        selectIntent.putExtra("extraAtsInfo", atsInfo);
        startActivityForResult(selectIntent, REQUEST_FLIGHT_START);
    }

    /**
     * Passes a null parent, so onCreate on the new screen uses the record's own id as parentId.
     */
    public static void openRecord(Context context, String recordType, String recordId, String recordName) {
       openRecordWithParent(context, recordType, recordId, recordName, null);
    }

    /**
     * Carries the account and message ids and the show-account flag, so the opened record can show
     * its account snapshot and keep its message context.
     */
    public static void openRecordWithAccount(Context context, String recordType, String recordId, String recordName, long accountId, long messageId, boolean showAddressBook) {
        Intent intent = new Intent(context, CrmParentActivity.class);
        intent.putExtra("extraRecordType", recordType);
        intent.putExtra("extraRecordId", recordId);
        intent.putExtra("extraRecordName", recordName);
        intent.putExtra("extraAccountId", accountId);
        intent.putExtra("extraDbMessageId", messageId);
        intent.putExtra("extraShowAccount", showAddressBook);
        context.startActivity(intent);
    }

    public static void openRecordWithParent(Context context, String recordType, String recordId, String recordName, String parentId) {
        Intent intent = new Intent(context, CrmParentActivity.class);
        intent.putExtra("extraRecordType", recordType);
        intent.putExtra("extraRecordId", recordId);
        intent.putExtra("extraRecordName", recordName);
        intent.putExtra("extraParentId", parentId);
        context.startActivity(intent);
    }

    @Override
    public void onPersonFound(Person person) {
        if (person != null && person.getRecordId() != null) {
            // -1 means this screen was opened without a message, so the record opens without
            // account extras. Otherwise the account id, message id and snapshot flag are passed
            // on.
            if (dbMessageId == -1L) {
                openRecord(this, person.getRecordType(), person.getRecordId(), person.getName());
            } else {
                openRecordWithAccount(this, person.getRecordType(), person.getRecordId(), person.getName(),
                        accountId, dbMessageId, showAccount);
            }
            // This screen is replaced by the record that was opened, so back navigation skips it.
            finish();
        } else {
            // A person without a record id is not in the CRM yet. The user is sent to create one
            // from the contact name and email; this screen stays to receive the result and open
            // the new record.
            CrmCreateRecordActivity.startCreateForResult(this, contactName, email, null, REQUEST_RECORD_CREATE);
        }
    }

    @Override
    public void onRecordLoaded(String recordType, String recordId) {
        // nop
    }

    /**
     * Sets the subtitle to the record label, replacing the placeholder set in onCreate. If the
     * snapshot applies and the loaded record is a contact with an Account reference, the account
     * opens instead and this screen finishes. This covers contacts whose reference was not in the
     * database when onCreate checked.
     */
    @Override
    public void onRecordLoaded(Record record) {
        if (record != null) {
            setSubtitle(record.getLabel());
            if (isAccountSnapshotEnabled()) {
                Record.Reference accountRef = getAccountReference(record);
                if (accountRef != null) {
                    logDebug("switch to account snapshot");
                    openRecord(this, accountRef.getType(), accountRef.getId(), accountRef.getName());
                    finish();
                }
            }
        }
    }

    @Override
    public void onEmailClicked(String emailAddress) {
        composeEmail(emailAddress);
    }

    /**
     * A single pair makes handlePhoneNumbers call directly, not through the chooser, once the call
     * permission is held.
     */
    @Override
    public void onPhoneSelected(String recordName, String phoneNumber) {
        List<Pair<String, String>> phoneNumbers = new ArrayList<>();
        Pair<String, String> pair = Pair.create(recordName, phoneNumber);
        phoneNumbers.add(pair);
        requestCallPermission(phoneNumbers);
    }

    /**
     * The current recordId is passed as the parent of the list, so the list shows items related to
     * this record.
     */
    @Override
    public void openRelatedList(String listLabel, String listName, String objectName) {
        logDebug("onViewCrmList: listLabel = " + listLabel
                + ", listName = " + listName);
        CrmListActivity.start(this, listLabel, listName, objectName, recordId);
    }

    @Override
    public void onRecordClicked(String recordType, String recordId, String recordName) {
        openRecord(this, recordType, recordId, recordName);
    }

    /**
     * Only the ON value opens tracked emails. Any other permission value shows the upsell.
     */
    @Override
    public void openTrackedEmails(String contactId) {
        if (emailTrackingPermission == Plan.PermissionValue.ON) {
            Intent intent = new Intent(this, EmailTrackingActivity.class);
            intent.putExtra("extraUserRecordId", contactId);
            startActivity(intent);
        } else {
            showUpsell(Plan.Permission.EMAIL_TRACKING);
        }
    }

    /**
     * Invalidating the menu makes onPrepareOptionsMenu re-check the selected tab. The FAB is shown
     * only while the fragment reports actions.
     */
    @Override
    public void onContentUpdated() {
        supportInvalidateOptionsMenu();
        if (contentFragment != null) {
            setFabEnabled(contentFragment.hasActions());
        }
    }

    /**
     * The id is kept in a field because handleOutcomeResult stops the flight with this stored id
     * when REQUEST_FLIGHT_OUTCOME returns.
     */
    @Override
    public void openFlight(int flightPlanId) {
        this.flightPlanId = flightPlanId;
        FlightPlansOutcomeActivity.start(this, REQUEST_FLIGHT_OUTCOME);
    }

    @Override
    public void onFlightPlanSelected(int flightPlanId, String flightPlanName) {
        FlightPlansOverviewActivity.start(this, flightPlanId, flightPlanName);
    }

    /**
     * On success the REQUEST_CRM_SIGN_IN branch repeats the email lookup in the person fragment.
     */
    @Override
    public void onSignIn() {
        AppPreferences prefs = AppPreferences.getInstance(this);
        Intent signInIntent = new Intent(this, CrmSignInActivity.class);
        signInIntent.putExtra("extraSessionType", 16);
        signInIntent.putExtra("extraSignInType", prefs.getCrmSignInType());
        startActivityForResult(signInIntent, REQUEST_CRM_SIGN_IN);
    }

    /**
     * Routes each result by request code. Codes this screen does not own go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_FLIGHT_OUTCOME:
                if (resultCode == RESULT_OK) {
                    handleOutcomeResult(data);
                }
                break;
            case REQUEST_FAB_CREATE:
                // Forwarded whatever the result code is. FabCallbacks decides which action, if
                // any, the chooser picked.
                fabCallbacks.dispatchResult(this, resultCode, data);
                break;
            case REQUEST_RECORD_UPDATE:
                if (resultCode == RESULT_OK) {
                    String recordType = data.getStringExtra("keyRecordType");
                    String recordId = data.getStringExtra("keyRecordId");
                    String recordName = data.getStringExtra("keyRecordName");
                    logDebug("onActivityResult: recordType = " + recordType +
                            ", recordId = " + recordId + ", recordName = " + recordName);
                    // Only the id is used to refresh the fragment; type and name are only logged.
                    if (contentFragment != null) {
                        contentFragment.updateRecord(recordId);
                    }
                }
                break;
            // The new record opens as a new screen. This screen stays beneath it.
            case REQUEST_RECORD_CREATE:
                if (resultCode == RESULT_OK) {
                    openRecord(this, data.getStringExtra("keyRecordType"), data.getStringExtra("keyRecordId"),
                            data.getStringExtra("keyRecordName"));
                }
                break;
            case REQUEST_FLIGHT_START:
                if (resultCode == RESULT_OK) {
                    logEmailFromResult(data);
                }
                break;
            case REQUEST_PHONE_CALL:
                // The pending numbers are handled only if access was granted, then cleared. A
                // denial leaves them set until the next request replaces them.
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    if (pendingPhoneNumbers != null) {
                        handlePhoneNumbers(pendingPhoneNumbers);
                        pendingPhoneNumbers = null;
                    }
                }
                break;
            case REQUEST_OVERFLOW_OPTIONS:
                // Built-in entries come first, then custom buttons. For example, with codes
                // [SALESFORCE, DUPLICATES, LINKEDIN], index 1 selects duplicates and index 4
                // selects custom button 1. A missing index defaults to 0, the first entry.
                if (resultCode == RESULT_OK) {
                    int selectionIndex = data.getIntExtra("resultSelectionIndex", 0);
                    if (selectionIndex < overflowMenuCodes.length) {
                        onOverflowItemSelected(selectionIndex);
                    } else {
                        selectionIndex = selectionIndex - overflowMenuCodes.length;
                        openCustomButton(selectionIndex);
                    }
                }
                break;
            case REQUEST_OAUTH:
                if (resultCode == RESULT_OK) {
                    String accountId = data.getStringExtra("resultPrimaryId");
                    String platform = data.getStringExtra("resultPlatform");
                    logDebug("REQUEST_OAUTH: primaryId = " + accountId + ", platform = " + platform);
                    // Continues the flow begun in startFlightForRecord, using the person it
                    // stored.
                    startFlightPlanSelection(person);
                } else if (resultCode == RESULT_CANCELED) {
                    logDebug("REQUEST_OAUTH: canceled");
                }
                break;
            case REQUEST_CRM_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // Only the person screen repeats its email lookup after sign-in. A record
                    // screen ignores this result.
                    if (contentFragment != null && contentFragment instanceof PersonTabsFragment) {
                        ((PersonTabsFragment)contentFragment).lookupByEmail(this, email);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUrlClicked(String url) {
        openUrl(url);
    }

    @Override
    public void onRecordSaved(String recordType, Record record) {
        // nop
    }

    /**
     * The fragment handles back first, for example to leave an inner view. The activity closes
     * only if the fragment declines.
     */
    @Override
    public void onBackPressed() {
        boolean isHandled = false;
        if (contentFragment != null) {
            isHandled = contentFragment.handleBackPressed();
        }
        if (!isHandled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onReferenceSelected(ConfigSectionField field, String recordType, String recordId, String recordName) {
        openRecordFromField(field, recordType, recordId, recordName);
    }

    /**
     * Stores the email and count for the overflow menu. A count above zero adds the duplicates
     * entry, and its label shows the count.
     */
    @Override
    public void onDuplicatesFound(String email, int count) {
        logDebug("onCrmDuplicateRecordsDetected: email = " + email + ", duplicates = " + count);
        this.email = email;
        this.duplicateCount = count;
    }

    /**
     * This screen's recordId becomes the parent of the opened related record.
     */
    @Override
    public void onRecordItemSelected(String listName, RelatedListRecord record) {
        logDebug("onCrmRecordSelected: listName = " + listName +
                ", recordType = " + record.getType() +
                ", recordId = " + record.getRecordId());

        openRecordWithParent(this, record.getType(), record.getRecordId(), record.getValue(), recordId);
    }

    /**
     * Opens the communication history only when an id is given and email accounts exist. The id is
     * passed as the email extra.
     */
    @Override
    public void openCommHistory(String id) {
        if (id != null && hasEmailAccounts) {
            logDebug("start ContactActivity");
            Intent intent = new Intent(this, ContactActivity.class);
            intent.putExtra("extraEmail", id);
            startActivity(intent);
        } else {
            logDebug("no email address");
        }
    }

    /**
     * Loads the list inside the fragment. Menu and FAB are refreshed only when loading actually
     * started.
     */
    @Override
    public void onListItemSelected(String listLabel, String listName, String objectName) {
        logDebug("onCrmListSelected: listName = " + listName);
        if (contentFragment != null) {
            boolean isLoading = contentFragment.loadRelatedList(listName, recordId, objectName, listLabel);
            if (isLoading) {
                onContentUpdated();
            }
        }
    }

    /**
     * Reads the intent, may swap a contact for its account, sets title and theme, restores or
     * creates the content fragment, then caches permissions and the FAB callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);

        setDrawerIndicatorEnabled(false);

        floatingActionButton = (FloatingActionButton) this
                .findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(this);

        Intent intent = getIntent();
        recordId = intent.getStringExtra("extraRecordId");
        recordName = intent.getStringExtra("extraRecordName");
        recordType = intent.getStringExtra("extraRecordType");
        parentId = intent.getStringExtra("extraParentId");
        showAccount = intent.getBooleanExtra("extraShowAccount", false);
        email = intent.getStringExtra("extraEmail");
        contactName = intent.getStringExtra("extraName");
        boolean isCrmUser = intent.getBooleanExtra("extraIsCrmUser", false);
        // Account snapshot swap. For example, contact C1 whose Account reference is A1 opens as
        // account A1 with parentId C1. The swap needs the contact in the local database. If
        // getRecord finds nothing, getAccountReference returns null and the contact stays.
        if (isAccountSnapshotEnabled()) {
            Record personRecord = CrmDatabaseManager.getInstance(this).getRecord(recordId);
            Record.Reference accountRef = getAccountReference(personRecord);
            if (accountRef != null) {
                logDebug("load account snapshot instead of contact");
                parentId = recordId;
                recordId = accountRef.getId();
                recordName = accountRef.getName();
                recordType = accountRef.getType();
            }
        }

        // A record name sets the title. The subtitle gets a single space until onRecordLoaded sets
        // the record label. An email-only screen uses the generic contact title.
        if (recordName != null) {
            setTitle(recordName);
            setSubtitle(" ");
        } else if (email != null) {
            setTitle(getString(R.string.contact));
        }

        // Without an explicit parent, the record is its own parent. openEditRecord later drops a
        // parent equal to the id.
        if (parentId == null) {
            parentId = recordId;
        }

        accountId = intent.getLongExtra("extraAccountId", -1L);
        dbMessageId = intent.getLongExtra("extraDbMessageId", -1L);

        // Contacts and leads apply their own theme. Any other type keeps the default.
        if (recordType != null) {
            switch (recordType) {
                case "contact":
                    applyTheme(3);
                    break;
                case "lead":
                    applyTheme(4);
                    break;
            }
        }

        FragmentManager fm = getSupportFragmentManager();
        // On recreation, the overflow codes and person come from the bundle, and buttons are
        // reloaded for the possibly swapped recordId. The fragment manager has already restored
        // the fragment, so it is reused and a second one is not added.
        if (savedInstanceState != null) {
            overflowMenuCodes = savedInstanceState.getIntArray("savedOverflowMenu");
            person = savedInstanceState.getParcelable("savedPerson");
            CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
            configButtons = dbManager.getConfigButtons(recordId);

            contentFragment = (RecordTabsFragment) fm.findFragmentById(R.id.container);
        }

        // An email means a person lookup; otherwise a record is shown by type and id.
        if (contentFragment == null) {
            contentFragment = (email != null)
                    ? PersonTabsFragment.newInstance(contactName, email, isCrmUser)
                    : RecordTabsFragment.newInstance(recordType, recordId, accountId, dbMessageId);
            fm.beginTransaction().add(R.id.container, contentFragment).commit();
        }

        // Permission values are read once per creation and are not refreshed while the screen
        // stays open.
        createRecordPermission = CrmHelper.getPermissionValue(this, Plan.Permission.CREATE_RECORDS);
        salesforceLinkPermission = CrmHelper.getPermissionValue(this, Plan.Permission.SALESFORCE_LINK);
        emailTrackingPermission = CrmHelper.getPermissionValue(this, Plan.Permission.EMAIL_TRACKING);
        hasEmailAccounts = DatabaseManager.getInstance(this).hasEmailAccounts();

        // Created last. onActivityResult uses it for REQUEST_FAB_CREATE.
        fabCallbacks = new FabCallbacks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.crm_person, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_edit:
                openEditRecord(recordId, parentId);
                return true;
            case R.id.menu_overflow:
                showOverflowOptions(item);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Edit is visible only on the details tab, and overflow only on the snapshot tab. With no
     * fragment, the menu stays as inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (contentFragment != null) {
            int count = menu.size();
            for (int i = 0; i < count; i++) {
                MenuItem menuItem = menu.getItem(i);
                switch (menuItem.getItemId()) {
                    case R.id.menu_edit:
                        menuItem.setVisible(contentFragment.isDetailsTabSelected());
                        break;
                    case R.id.menu_overflow:
                        menuItem.setVisible(contentFragment.isSnapshotTabSelected());
                        break;
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the overflow codes so a chooser result arriving after recreation still maps to the
     * right entries. It also saves the person for the OAuth step.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray("savedOverflowMenu", overflowMenuCodes);
        outState.putParcelable("savedPerson", person);
    }

    /**
     * Converts the record to a person and starts OAuth for flight plans with the account's Google
     * id. The REQUEST_OAUTH result continues to startFlightPlanSelection. Without account info, or
     * without a record, nothing starts.
     */
    @Override
    public void startFlightForRecord(Record record) {
        if (record != null) {
            person = ObjectNameResolver.toPerson(record);

            CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
            AccountInfo accountInfo = dbManager.getAccountInfo();
            if (accountInfo != null) {
                OAuthActivity.start(this, "FlightPlans", accountInfo.getGoogleId(), false, REQUEST_OAUTH);
            } else {
                logDebug("no account info");
            }
        } else {
            logDebug("no person record");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == floatingActionButton) {
            onFabClicked();
        }
    }

    @Override
    public void onCreateOptionsChanged(String recordType, boolean isEnabled) {
        setFabEnabled(isEnabled);
    }

    /**
     * Counts the available actions: call, email (needs email accounts), log call (related list
     * tab), plus one per create type. More than one opens the chooser with no transition
     * animation. Exactly one runs at once. None does nothing. For example, call enabled plus two
     * create types gives 3, so the chooser opens. A single create type with create permission not
     * ON shows the upsell.
     */
    private void onFabClicked() {
        if (contentFragment != null) {
            boolean isCallEnabled = contentFragment.canLogFlight();
            boolean isEmailEnabled = hasEmailAccounts && contentFragment.isEmailActionAvailable();
            boolean isLogCallEnabled = contentFragment.isRelatedListTabSelected();
            ArrayList<TypedLabel> menuItems = contentFragment.getCreateOptions();

            int optionsCount = 0;
            if (isCallEnabled) {
                ++optionsCount;
            }
            if (isEmailEnabled) {
                ++optionsCount;
            }
            if (isLogCallEnabled) {
                ++optionsCount;
            }
            optionsCount += menuItems.size();

            if (optionsCount > 1) {
                Intent intent = new Intent(this, FabCreateRecordActivity.class);
                intent.putExtra("extraEnableCall", isCallEnabled);
                intent.putExtra("extraEnableComposeEmail", isEmailEnabled);
                intent.putExtra("extraEnableLogCall", isLogCallEnabled);
                intent.putParcelableArrayListExtra("extraContextRecordItems", menuItems);
                intent.putExtra("extraEnableRecordMenu", false);
                startActivityForResult(intent, REQUEST_FAB_CREATE);
                overridePendingTransition(0, 0);
            } else if (optionsCount == 1) {
                if (isCallEnabled) {
                    startClickToCall();
                } else if (isEmailEnabled) {
                    composeEmail(contentFragment.getEmailAddress());
                } else if (isLogCallEnabled) {
                    openTaskCreate();
                } else if (menuItems.size() > 0) {
                    if (createRecordPermission == Plan.PermissionValue.ON) {
                        CrmRecordActivity.startForResult(this, menuItems.get(0).getType(), null, null, parentId, REQUEST_RECORD_CREATE);
                    } else {
                        showUpsell(Plan.Permission.CREATE_RECORDS);
                    }
                }
            }
        }
    }

    /**
     * One number is called directly, and a call log starts if a record is open and the phone state
     * permission is held. Zero or several numbers go to the chooser. The chooser is posted on the
     * focused view and is not shown when no view has focus. A null list returns at once.
     */
    private void handlePhoneNumbers(final List<Pair<String, String>> phoneNumbers) {
        if (phoneNumbers == null) {
            return;
        }

        if (phoneNumbers.size() == 1) {
            String phoneNumber = phoneNumbers.get(0).second;
            if (PhoneCallHelper.placeCall(this, phoneNumber)) {
                if (recordId != null && PermissionUtils.hasReadPhoneStatePermission(this)) {
                    String accountName = null;
                    String accountId = null;

                    // Prefers the name of the fragment's loaded record over the intent name.
                    // Account id and name come from the account JSON's Id and fields.Name;
                    // optString gives an empty string for a missing key.
                    String recordName = this.recordName;
                    if (contentFragment != null) {
                        Record record = contentFragment.getRecord();
                        if (record != null) {
                            recordName = record.getName();
                        }
                        JSONObject accountJson = contentFragment.getAccountJson();
                        if (accountJson != null) {
                            accountId = accountJson.optString("Id");
                            JSONObject fields = accountJson.optJSONObject("fields");
                            if (fields != null) {
                                accountName = fields.optString("Name");
                            }
                        }
                    }

                    // The timestamp is taken right after the call is placed, so the logged call
                    // starts at that moment.
                    LogCallInfo callInfo = new LogCallInfo(recordId, recordName, phoneNumber,
                            accountId, accountName, System.currentTimeMillis());
                    CrmLogCallService.startLogCall(this, callInfo);
                }
            }
        } else {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                currentFocus.post(new Runnable() {
                    @Override
                    public void run() {
                        showPhoneNumberChooser(phoneNumbers);
                    }
                });
            }
        }
    }

    /**
     * Ignores an index outside the current button list. It builds a servlet URL on the account's
     * root URL, with lid set to the button id and eid set to the record id, then opens it. Without
     * account info nothing opens.
     */
    private void openCustomButton(int index) {
        if (configButtons == null || index >= configButtons.size()) {
            return;
        }

        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
        AccountInfo accountInfo = dbManager.getAccountInfo();
        if (accountInfo != null) {
            Uri uri = new Uri.Builder()
                    .encodedPath(accountInfo.getSfdcRootUrl())
                    .appendEncodedPath("servlet/servlet.Integration")
                    .appendQueryParameter("scontrolCaching", "1")
                    .appendQueryParameter("lid", configButtons.get(index).getId())
                    .appendQueryParameter("eid", recordId)
                    .appendQueryParameter("ic", "1").build();
            String url = uri.toString();
            logDebug("openCustomButton: url = " + url);
            openUrl(url);
        }
    }

    /**
     * Each run of spaces becomes one '+'. For example, "Ann  Lee" becomes "Ann+Lee" before it is
     * added as the keywords parameter.
     */
    private void openLinkedIn(String recordName) {
        recordName = recordName.replaceAll(" +", "+");
        Uri uri = new Uri.Builder()
                .scheme("https")
                .authority("www.linkedin.com")
                .path("vsearch/f")
                .appendQueryParameter("type", "all")
                .appendQueryParameter("keywords", recordName)
                .build();
        String url = uri.toString();
        logDebug("openLinkedIn: uri = " + url);
        openUrl(url);
    }

    private void composeEmail(String emailAddress) {
        ObjectNameResolver.composeEmail(this, emailAddress);
    }

    private void openRecordFromField(ConfigSectionField field, String recordType, String recordId, String recordName) {
        openRecord(this, recordType, recordId, recordName);
    }

    /**
     * If the Salesforce mobile package is installed, a salesforce1 deep link to the object is
     * tried, and it starts only if some activity resolves it. Otherwise the web URL root/id opens,
     * provided account info exists.
     */
    private void openSalesforce(String id) {
        if (isPackageInstalled("com.salesforce.chatter")) {
            String uri = String.format("salesforce1://sObject/%s/view", id);
            logDebug("openSalesforce: uri = " + uri);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        } else {
            CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
            AccountInfo accountInfo = dbManager.getAccountInfo();
            if (accountInfo != null) {
                String url = String.format("%s/%s", accountInfo.getSfdcRootUrl(), id);
                logDebug("openSalesforce: url = " + url);
                openUrl(url);
            }
        }
    }

    private void openUrl(String url) {
        ObjectNameResolver.openUrl(this, url);
    }

    /**
     * The index is into the codes built by the last showOverflowOptions, or restored from the
     * saved state.
     */
    private void onOverflowItemSelected(int selectionIndex) {
        int menuCode = overflowMenuCodes[selectionIndex];
        switch (menuCode) {
            case OVERFLOW_SALESFORCE:
                if (salesforceLinkPermission == Plan.PermissionValue.ON) {
                    openSalesforce(recordId);
                } else {
                    showUpsell(Plan.Permission.SALESFORCE_LINK);
                }
                break;

            case OVERFLOW_LINKEDIN:
                openLinkedIn(recordName);
                break;

            case OVERFLOW_DUPLICATES:
                logDebug("MENU_DUPLICATES: email = " + email);
                CrmCreateRecordActivity.startSearchOnly(this, email);
                break;
        }
    }

    /**
     * Splits the pairs into parallel name and number arrays, so index i of both belongs to the
     * same entry. Record and account details are gathered the same way as in handlePhoneNumbers,
     * for the dialog's call log.
     */
    private void showPhoneNumberChooser(List<Pair<String, String>> phoneNumbers) {
        String[] names = new String[phoneNumbers.size()];
        String[] numbers = new String[phoneNumbers.size()];

        for (int i = 0; i < phoneNumbers.size(); i++) {
            Pair<String, String> pair = phoneNumbers.get(i);
            names[i] = pair.first;
            numbers[i] = pair.second;
        }

        String recordName = this.recordName;
        String accountId = null;
        String accountName = null;
        if (contentFragment != null) {
            Record record = contentFragment.getRecord();
            if (record != null) {
                recordName = record.getName();
            }
            JSONObject accountJson = contentFragment.getAccountJson();
            if (accountJson != null) {
                accountId = accountJson.optString("Id");
                JSONObject fields = accountJson.optJSONObject("fields");
                if (fields != null) {
                    accountName = fields.optString("Name");
                }
            }
        }

        LogCallDialogFragment
                .newInstance(recordName, recordId, accountId, accountName, names, numbers)
                .show(getSupportFragmentManager(), null);
    }

    private void startClickToCall() {
        Intent intent = new Intent(this, ClickToCallActivity.class);
        intent.putExtra("extraRecordId", recordId);
        intent.putExtra("extraIsLogCallEnabled", true);
        startActivity(intent);
    }

    /**
     * The flight id defaults to -1 and the due date to 0 when missing. The who and what ids come
     * from the tracking info returned by the selection screen.
     */
    private void logEmailFromResult(Intent data) {
        int flightId = data.getIntExtra("resultFlightPlanId", -1);
        LogEmailInfo atsInfo = data.getParcelableExtra("resultAtsInfo");
        long dueDate = data.getLongExtra("resultStartTime", 0);
        FlightActions.startFlightFromTask(this, "sidepanel", flightId,
                atsInfo.getWhoId(), atsInfo.getWhatId(), null, dueDate, null);
    }

    /**
     * Applies the chosen outcome, start date and notes to the flight stored by openFlight. Nothing
     * happens without a fragment.
     */
    private void handleOutcomeResult(Intent data) {
        Outcome outcome = data.getParcelableExtra("resultSelectedOutcome");
        long startDate = data.getLongExtra("resultSelectedStartDate", 0);
        String notes = data.getStringExtra("resultNotes");
        if (contentFragment != null) {
            contentFragment.stopFlight(flightPlanId, outcome, startDate, notes);
        }
    }

    private void setFabEnabled(boolean isEnabled) {
        if (isEnabled) {
            FabAnimator.showFab(floatingActionButton);
        } else {
            FabAnimator.hideFab(floatingActionButton);
        }
    }

    /**
     * Opens a task with no title or who, related to parentId.
     */
    private void openTaskCreate() {
        String title = null;
        String whoId = null;
        String whoName = null;
        CrmRecordActivity.startWithMessage(this, "task", title, whoId, parentId, whoName);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which is read as not
     * installed.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            getPackageManager().getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            logDebug("package " + packagename + " is not installed");
            return false;
        }
        return true;
    }

    /**
     * Adds one label per known code, in the same order, so a chooser index matches
     * overflowMenuCodes. The duplicates label is formatted with duplicateCount.
     */
    private String[] buildOverflowLabels(int[] menuCodes) {
        List<String> labels = new ArrayList<>();
        if (menuCodes != null) {
            for (int i = 0; i < menuCodes.length; i++) {
                int code = menuCodes[i];
                switch (code) {
                    case OVERFLOW_SALESFORCE:
                        labels.add(getString(R.string.snapshot_menu_salesforce));
                        break;
                    case OVERFLOW_LINKEDIN:
                        labels.add(getString(R.string.snapshot_menu_linkedin));
                        break;
                    case OVERFLOW_DUPLICATES:
                        labels.add(getString(R.string.snapshot_menu_duplicates, duplicateCount));
                        break;
                }
            }
        }
        return labels.toArray(new String[labels.size()]);
    }

    /**
     * LinkedIn is always last. Salesforce appears unless its permission is OFF, and a non-ON value
     * then leads to the upsell on selection. Duplicates appear only when the count is above zero.
     * For example, ON with 2 duplicates gives [0, 1, 2]; OFF with none gives [2].
     */
    private int[] buildOverflowMenuCodes() {
        boolean salesforceEnabled = (salesforceLinkPermission != Plan.PermissionValue.OFF);
        boolean duplicatesEnabled = (duplicateCount > 0);

        int len = 1;
        if (salesforceEnabled) {
            ++len;
        }
        if (duplicatesEnabled) {
            ++len;
        }

        int[] menuCodes = new int[len];
        int index = 0;
        if (salesforceEnabled) {
            menuCodes[index] = OVERFLOW_SALESFORCE;
            ++index;
        }
        if (duplicatesEnabled) {
            menuCodes[index] = OVERFLOW_DUPLICATES;
            ++index;
        }
        menuCodes[index] = OVERFLOW_LINKEDIN;

        return menuCodes;
    }

    /**
     * Reloads the custom buttons and rebuilds the codes first, so the result handler maps indexes
     * to what is shown. Group 0 holds the built-in entries; group 1, titled, holds custom buttons
     * and is present only when any exist.
     */
    public void showOverflowOptions(MenuItem item) {
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
        List<ConfigButton> buttons = dbManager.getConfigButtons(recordId);
        this.configButtons = buttons;

        int optionGroupCount = (buttons.size() > 0) ? 2 : 1;
        OptionGroup[] optionGroups = new OptionGroup[optionGroupCount];

        overflowMenuCodes = buildOverflowMenuCodes();
        String[] labels = buildOverflowLabels(overflowMenuCodes);
        optionGroups[0] = new OptionGroup(null, labels);

        if (optionGroupCount > 1) {
            String[] buttonLabels = getCustomButtonLabels();
            optionGroups[1] = new OptionGroup(getString(R.string.snapshot_overflow_custom_options), buttonLabels);
        }

        Intent intent = new Intent(this, SimpleOptionsActivity.class);
        intent.putExtra("extraTitle", getString(R.string.title_more_options));
        intent.putExtra("extraOptionsArray", optionGroups);
        startActivityForResult(intent, REQUEST_OVERFLOW_OPTIONS);
    }

    /**
     * With the permission held, the numbers are handled at once. Otherwise they are kept in
     * pendingPhoneNumbers until the REQUEST_PHONE_CALL result.
     */
    private void requestCallPermission(List<Pair<String, String>> phoneNumbers) {
        if (PermissionUtils.hasCallPhonePermission(this)) {
            handlePhoneNumbers(phoneNumbers);
        } else {
            pendingPhoneNumbers = phoneNumbers;
            String permissionType = PermissionUtils.getCallPhonePermission();
            PermissionUtils.requestPermission(this, REQUEST_PHONE_CALL, permissionType);
        }
    }

    /**
     * Edits only records found in the local database. A parent equal to the id, compared ignoring
     * case, is dropped, so a record opened without a parent is not passed as its own parent.
     */
    private void openEditRecord(String id, String parentId) {
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
        Record record = dbManager.getRecord(id);
        if (record != null) {
            if (parentId != null && parentId.equalsIgnoreCase(id)) {
                parentId = null;
            }
            CrmRecordActivity.startWithRecordId(this, record.getType(), id, parentId);
        }
    }

    private String[] getCustomButtonLabels() {
        int len = configButtons.size();
        String[] buttonLabels = new String[len];
        for (int i = 0; i < len; i++) {
            ConfigButton button = configButtons.get(i);
            buttonLabels[i] = button.getMasterLabel();
        }
        return buttonLabels;
    }

    /**
     * True only when the intent asked for the account and the stored preferences support the
     * snapshot. Missing preferences count as unsupported.
     */
    private boolean isAccountSnapshotEnabled() {
        boolean result = false;
        if (showAccount) {
            CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(this);
            Preferences prefs = dbManager.getPreferences();
            result = (prefs != null && prefs.isAccountSnapshotSupported());
        }
        return result;
    }

    /**
     * Only contacts, with the type compared ignoring case, yield their Account reference. Any
     * other record or null gives null.
     */
    private Record.Reference getAccountReference(Record child) {
        Record.Reference result = null;
        if (child != null && "contact".equalsIgnoreCase(child.getType())) {
            result = child.getFieldReference("Account");
        }
        return result;
    }

    /**
     * Receives the FAB chooser's pick through dispatchResult. A chosen record type is created
     * under parentId, and its REQUEST_RECORD_CREATE result opens the new record.
     */
    private final class FabCallbacks extends FabCreateRecordActivity.FabCreateRecordCallbacks {

        @Override
        public void onComposeEmail() {
            composeEmail(contentFragment.getEmailAddress());
        }

        @Override
        public void onRecordTypeChosen(String recordType) {
            CrmRecordActivity.startForResult(CrmParentActivity.this, recordType,
                    null, null, parentId, REQUEST_RECORD_CREATE);
        }

        @Override
        public void onLogCall() {
            openTaskCreate();
        }

        @Override
        public void onPermissionDenied(Plan.Permission permission) {
            showUpsell(permission);
        }

        @Override
        public void onCall() {
            startClickToCall();
        }
    }

    private static void logDebug(String text) {
    }
}
