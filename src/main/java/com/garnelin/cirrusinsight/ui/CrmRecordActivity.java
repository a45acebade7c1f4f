/*
 * Shows one CRM record in a view form or an edit form inside a single activity, then reports the
 * outcome to the caller. The static start methods put the mode, type, id and prefill values into
 * intent extras. onCreate turns these into a RecordFormFragment, through initFromIds when an id is
 * present or initFromExtras when not, and tags it as the view or edit fragment. The tag of the
 * fragment now in the container then drives the menu, the toolbar and how field taps are routed.
 * Picking a value for a reference field goes through a search, comes back through onRecordSelected
 * or onActivityResult, and ends in selectFieldRecord, which parks the value until an existing
 * record has loaded. Saving, discarding and the answers to the save dialog end in popOrFinish,
 * which either returns to the fragment underneath or finishes with the record's type, id, name and
 * email as result extras.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmLogCallService;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.LogCallInfo;
import com.garnelin.cirrusinsight.crm.database.Record;

import java.util.ArrayList;
import java.util.List;

import unnamed.FabAnimator;
import unnamed.MessageDialogFragment;
import unnamed.ObjectNameResolver;
import unnamed.OptionGroup;
import androidx.core.util.Pair;
import unnamed.PermissionUtils;
import unnamed.PhoneCallHelper;

public class CrmRecordActivity extends CrmSearchActivity implements
    RecordFormFragment.RecordFormListener,
    MessageDialogFragment.DialogButtonListener
{

    private static final String LOG_TAG = CrmRecordActivity.class.getSimpleName();

    /**
     * Mode values carried in EXTRA_MODE; when the extra is absent, onCreate reads it as MODE_VIEW.
     */
    private static final int MODE_VIEW = 0;
    private static final int MODE_EDIT = 1;

    private static final String EXTRA_MODE = "extraMode";
    private static final String EXTRA_RECORD_ID = "extraRecordId";
    private static final String EXTRA_RECORD_TYPE = "extraRecordType";
    private static final String EXTRA_NAME = "extraName";
    private static final String EXTRA_EMAIL = "extraEmail";
    private static final String EXTRA_MESSAGE_BODY = "extraMessageBody";
    private static final String EXTRA_OTHER_RECORD_FIELDS = "extraOtherRecordFields";
    private static final String EXTRA_PICKLIST_SELECTIONS = "extraPicklistSelections";
    private static final String EXTRA_PARENT_ID = "extraParentId";

    /**
     * Tags used both to find the two forms and to decide menu items, toolbar mode and field
     * routing; every comparison ignores case.
     */
    private static final String FRAGMENT_RECORD_DETAIL = "CrmRecordFragment_View";
    private static final String FRAGMENT_RECORD_EDIT = "CrmRecordFragment_Edit";

    /**
     * Result-intent keys written by popOrFinish; onActivityResult reads the same keys back from a
     * search result.
     */
    private static final String KEY_RECORD_TYPE = "keyRecordType";
    private static final String KEY_RECORD_ID = "keyRecordId";
    private static final String KEY_RECORD_NAME = "keyRecordName";
    private static final String KEY_EMAIL = "keyEmail";

    /**
     * REQUEST_RECORD_SEARCH and REQUEST_VIEW_RECORD are also used by the static starters, so an
     * Activity that calls those starters gets its result under these codes.
     */
    private static final int REQUEST_RECORD_LAYOUT = 1003;
    private static final int REQUEST_RECORD_SEARCH = 1002;
    private static final int REQUEST_VIEW_RECORD = 1001;
    private static final int REQUEST_PHONE_PERMISSION = 1004;

    /**
     * Instance-state keys; SAVED_LAYOUT_JSON holds the string array produced by toRecordTypeNames.
     */
    private static final String SAVED_RECORD_ID = "savedRecordId";
    private static final String SAVED_RECORD_TYPE = "savedRecordType";
    private static final String SAVED_FIELD_NAME = "savedFieldName";
    private static final String SAVED_EMAIL = "savedEmail";
    private static final String SAVED_LAYOUT_JSON = "savedLayouts";

    private String recordId;
    private String recordType;
    /**
     * Name of the reference field being filled. onReferenceSelected sets it, the search-result
     * paths read it, and it is kept across recreation.
     */
    private String fieldName;

    private String email;

    /**
     * Record types offered as layout choices, kept in the same order as the labels shown, so a
     * returned selection index maps back to a type by position.
     */
    private List<ConfigRecordType> recordTypes;
    /**
     * Created at the end of onCreate; onActivityResult posts the search result through it into
     * selectFieldRecord.
     */
    private Handler handler;

    /**
     * A chosen reference value waiting for an existing record to load. selectFieldRecord sets both
     * values together and onRecordLoaded clears both together.
     */
    private String pendingFieldValue;
    private String pendingFieldLabel;

    /**
     * Read from the launching intent on every onCreate, including after recreation, and reused
     * when the edit menu item reopens the record.
     */
    private String parentId;

    /**
     * Label and number held while the call-phone permission is requested; onActivityResult uses it
     * once if access is granted.
     */
    private Pair<String, String> pendingPhoneNumber;

    /**
     * Opens an empty edit form prefilled with name, email and parent. Because there is no record
     * id, onCreate builds the form through initFromExtras, and the caller gets the KEY_ extras
     * from popOrFinish under requestCode.
     */
    public static void startForResult(Activity activity, String recordType,
        String name, String email, String parentId, int requestCode)
    {
        Intent intent = new Intent(activity, CrmRecordActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_EDIT);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_PARENT_ID, parentId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startWithMessage(Context context, String recordType, String name,
        String email, String parentId, String messageBody)
    {
        Intent intent = new Intent(context, CrmRecordActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_EDIT);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_EMAIL, email);
        intent.putExtra(EXTRA_MESSAGE_BODY, messageBody);
        intent.putExtra(EXTRA_PARENT_ID, parentId);

        // Only an Activity can receive a result; any other context starts the form without one.
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, REQUEST_RECORD_SEARCH);
        }
        else {
            context.startActivity(intent);
        }
    }

    /**
     * Opens an existing record straight into edit mode; onCreate takes the initFromIds path
     * because the id is set.
     */
    public static void startWithRecordId(Context context, String recordType, String recordId,
        String parentId) {
        Intent intent = new Intent(context, CrmRecordActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_EDIT);
        intent.putExtra(EXTRA_RECORD_ID, recordId);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_PARENT_ID, parentId);

        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(intent, REQUEST_VIEW_RECORD);
        }
        else {
            context.startActivity(intent);
        }
    }

    /**
     * Turns the record types into strings for instance state. A null list gives an empty array,
     * which fromRecordTypeNames turns into an empty list, so after recreation recordTypes is never
     * null.
     */
    private String[] toRecordTypeNames(List<ConfigRecordType> recordTypes)
    {
        int recordTypesLength = (recordTypes != null) ?
            recordTypes.size() : 0;
        String[] recordTypeNames = new String[recordTypesLength];
        for (int i = 0; i < recordTypesLength; i++) {
            ConfigRecordType recordType = recordTypes.get(i);
            recordTypeNames[i] = recordType.toString();
        }
        return recordTypeNames;
    }

    /**
     * Rebuilds record types from the saved strings; the round trip relies on the ConfigRecordType
     * String constructor accepting what its toString produced.
     */
    private List<ConfigRecordType> fromRecordTypeNames(String[] recordTypeNames)
    {
        List<ConfigRecordType> recordTypes = new ArrayList<>();
        if (recordTypeNames != null) {
            for (String recordTypeName : recordTypeNames) {
                recordTypes.add(new ConfigRecordType(recordTypeName));
            }
        }
        return recordTypes;
    }

    /**
     * Returns true only when the edit form is resumed, has changes and the confirm dialog was
     * shown. onBackPressed then skips the normal back step and leaves the next move to the
     * dialog's buttons.
     */
    private boolean trySaveEdit() {
        boolean confirm = false;
        RecordFormFragment fragment = (RecordFormFragment)getSupportFragmentManager()
            .findFragmentByTag(FRAGMENT_RECORD_EDIT);

        if (fragment != null && fragment.isResumed() && fragment.isChanged()) {
            showSaveConfirmDialog(fragment.isExistingRecord());
            confirm = true;
        }
        return confirm;
    }

    /**
     * Places a call to phoneNumber.second, and logs it only if the call started and
     * read-phone-state permission is held. The log entry holds the record's id and name, the
     * number, the AccountId field (empty when absent), the account name (empty when there is no
     * account) and the current time in milliseconds.
     */
    private void logPhoneCall(Pair<String, String> phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        if (PhoneCallHelper.placeCall(this, phoneNumber.second)) {
            if (PermissionUtils.hasReadPhoneStatePermission(this)) {
                Fragment fragment = getSupportFragmentManager()
                    .findFragmentById(R.id.container);
                if (fragment != null && fragment instanceof RecordFormFragment) {
                    Record record = ((RecordFormFragment)fragment).getCurrentRecord();
                    // A form whose record has not loaded yet still places the call but logs
                    // nothing.
                    if (record == null) {
                        return;
                    }
                    String id = record.getRecordId();
                    String name = record.getName();
                    String accountId = record.getFieldValue("AccountId", "");
                    Record account = record.getAccount();
                    String accountName = (account != null) ? account.getName() : "";
                    LogCallInfo logCallInfo = new LogCallInfo(id, name, phoneNumber.second,
                        accountId, accountName, System.currentTimeMillis());
                    CrmLogCallService.startLogCall(this, logCallInfo);
                }
            }
        }
    }

    // Debug logging is compiled out
    private static void log(String message) {}

    /**
     * When the back stack has entries, steps back one, refreshes the menu and switches the toolbar
     * to view mode if the detail form is now showing; the result arguments are ignored on this
     * branch. When the back stack is empty, finishes and returns resultCode with the type, id,
     * name and email under the KEY_ extras.
     */
    private void popOrFinish(int resultCode, String recordType, String id, String name,
        String email)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            // Runs the pop now, so the check below sees the fragment underneath and not the one
            // being removed.
            fragmentManager.executePendingTransactions();
            invalidateOptionsMenu();

            if (isSearchFragmentShowing(FRAGMENT_RECORD_DETAIL)) {
                updateToolbar(MODE_VIEW);
            }
        }
        else {
            Intent data = new Intent();
            data.putExtra(KEY_RECORD_TYPE, recordType);
            data.putExtra(KEY_RECORD_ID, id);
            data.putExtra(KEY_RECORD_NAME, name);
            data.putExtra(KEY_EMAIL, email);
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Routes a tapped reference field by the tag of the fragment in the container. The detail form
     * opens the referenced record, the edit form starts a search for a new value, and any other
     * tag does nothing.
     */
    private void dispatchFieldSelected(ConfigSectionField configField,
        String recordType, String id, String name)
    {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            String fragmentTag = fragment.getTag();
            log("onCrmRecordFieldSelected: tag = " + fragmentTag);
            log("- recordType=" + recordType + ", recordId=" + id + ", recordName=" + name);
            
            if (FRAGMENT_RECORD_DETAIL.equalsIgnoreCase(fragmentTag)) {
                CrmParentActivity.openRecord(this, recordType, id, name);
            }
            else if(FRAGMENT_RECORD_EDIT.equalsIgnoreCase(fragmentTag)) {
                startSearchFromField(configField, recordType, id, name);
            }
        }
    }

    /**
     * Saves the edit form and clears the detail form's record; both lookups are by tag, and each
     * step runs only if its fragment is found.
     */
    private void saveFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        RecordFormFragment fragment = (RecordFormFragment)fragmentManager
            .findFragmentByTag(FRAGMENT_RECORD_EDIT);
        if (fragment != null) {
            fragment.saveRecord();
        }

        fragment = (RecordFormFragment)fragmentManager.findFragmentByTag(FRAGMENT_RECORD_DETAIL);
        if (fragment != null) {
            fragment.clearRecord();
        }
    }

    /**
     * Writes a chosen value and its label into the edit form's field; when there is no edit
     * fragment the value is dropped.
     */
    private void applyFieldValue(String fieldName, String fieldValue, String fieldLabel) {
        RecordFormFragment fragment = (RecordFormFragment)getSupportFragmentManager()
            .findFragmentByTag(FRAGMENT_RECORD_EDIT);
        if (fragment != null) {
            fragment.setFieldValue(fieldName, fieldValue, fieldLabel);
        }
    }

    /**
     * Maps the mode to a toolbar decoration: view gives 0, editing an existing record gives 1 and
     * editing a new record (recordId null) gives 2. Edit mode also sets the close icon while view
     * mode passes 0, and the title changes only when a ConfigItem exists for recordType.
     */
    private void updateToolbar(int mode) {
        boolean editMode = (mode == MODE_EDIT);
        int toolbarDecor = (editMode) ? ((recordId == null) ? 2 : 1) : 0;
        applyTheme(toolbarDecor);
        int iconRes = (editMode) ?
            R.drawable.ic_close_20dp : 0;
        setNavigationIconRes(iconRes);

        ConfigItem configItem = getConfigItem(recordType);
        if (configItem != null) {
            updateTitle(mode, configItem);
        }
    }

    /**
     * Applies a search result to a field by removing the search screen and checking whether the
     * edit form is showing. The value is set at once for a new record or for an existing record
     * that has already loaded. For an existing record that is still loading, the id and name are
     * parked in pendingFieldValue and pendingFieldLabel until onRecordLoaded.
     */
    private void selectFieldRecord(String fieldName, String id, String name) {
        // Stored so that onRecordLoaded later fills the same field with the parked value.
        this.fieldName = fieldName;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops the search screen synchronously, so isSearchFragmentShowing checks the form
        // underneath.
        fragmentManager.popBackStack();
        fragmentManager.executePendingTransactions();
        invalidateOptionsMenu();

        if (isSearchFragmentShowing(FRAGMENT_RECORD_EDIT)) {
            updateToolbar(MODE_EDIT);

            // handle case where we're setting a field in a new (unsaved) record
            // or loading an existing record
            Fragment fragment = fragmentManager.findFragmentById(R.id.container);

            if (recordId == null ||
                (fragment instanceof RecordFormFragment &&
                 ((RecordFormFragment)fragment).isRecordLoaded()))
            {
                applyFieldValue(fieldName, id, name);
            }
            else {
                pendingFieldValue = id;
                pendingFieldLabel = name;
            }
        }
    }

    /**
     * View mode uses the view title and clears the subtitle. Edit mode uses the edit title when
     * recordId is set and the create title otherwise, each formatted with the record type's label.
     */
    private void updateTitle(int mode, ConfigItem configItem)
    {
        String recordLabel = configItem.getLabel();
        if (mode == MODE_VIEW) {
            setTitle(getString(R.string.title_crm_view, recordLabel));
            setSubtitle(null);
        }
        else {
            if (recordId != null) {
                setTitle(getString(R.string.title_crm_edit,
                    recordLabel));
            }
            else {
                setTitle(getString(R.string.title_crm_create,
                    recordLabel));
            }
        }
    }

    /**
     * Asks whether to update (existing record) or create (new record) the record, with buttons in
     * the order yes, cancel, no; onDialogButtonClick receives the answer.
     */
    private void showSaveConfirmDialog(boolean existing) {
        MessageDialogFragment dialog = MessageDialogFragment.newButtonDialog(null,
            getString((existing) ? R.string.crm_record_update : R.string.crm_record_create, recordType),
            getString(R.string.button_yes), getString(R.string.button_cancel),
            getString(R.string.button_no));
        dialog.setOnButtonListener(this);
        dialog.show(getSupportFragmentManager(), "WarningDialogFragment");
    }

    /**
     * Opens a record read-only with no parent id and never asks for a result.
     */
    public static void startView(Context context, String recordType, String recordId) {
        Intent intent = new Intent(context, CrmRecordActivity.class);
        intent.putExtra(EXTRA_MODE, MODE_VIEW);
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);
        intent.putExtra(EXTRA_RECORD_ID, recordId);
        context.startActivity(intent);
    }

    /**
     * Retitles for whichever form is showing; when neither form is showing, nothing changes.
     */
    @Override
    protected void onConfigChanged(ConfigItem configItem) {
        if (isSearchFragmentShowing(FRAGMENT_RECORD_DETAIL)) {
            updateTitle(MODE_VIEW, configItem);
        }
        else if (isSearchFragmentShowing(FRAGMENT_RECORD_EDIT)) {
            updateTitle(MODE_EDIT, configItem);
        }
    }

    @Override
    public void onEmailClicked(String address) {
        ObjectNameResolver.composeEmail(this, address);
    }

    @Override
    public void onRecordClicked(String recordType, String id, String name) {
        CrmParentActivity.openRecord(this, recordType, id, name);
    }

    /**
     * With call permission the call goes ahead at once. Otherwise the number is parked, and the
     * outcome of the permission request is handled under REQUEST_PHONE_PERMISSION in
     * onActivityResult.
     */
    @Override
    public void onPhoneSelected(String label, String phoneNumber) {
        if (PermissionUtils.hasCallPhonePermission(this)) {
            logPhoneCall(new Pair<>(label, phoneNumber));
        }
        else {
            pendingPhoneNumber = new Pair<>(label, phoneNumber);
            PermissionUtils.requestPermission(this, REQUEST_PHONE_PERMISSION, 
                PermissionUtils.getCallPhonePermission());
        }
    }

    @Override
    public void onDialogButtonClick(DialogFragment dialog, int button) {
        // buttons in dialog order: 0 = yes, 1 = cancel, 2 = no
        if (button == 0) {
            // Yes saves the edit form; cancel (1) matches neither branch, so the form simply stays
            // open.
            saveFragments();
        }
        else if (button == 2) {
            // No discards the edits and leaves, returning RESULT_CANCELED with the current type,
            // id and email but no name.
            popOrFinish(RESULT_CANCELED, recordType, recordId, null, email);
        }
    }

    /**
     * Uses the saved record's Email field, or the email the activity was started with when that
     * field is null, then pops or finishes with RESULT_OK, the new id and the name.
     */
    @Override
    public void onRecordSaved(String recordType, Record record) {
        log("created " + recordType + ", record=" + record);
        String address =  record.getFieldValue("Email");
        if (address == null) {
            address = email;
        }
        popOrFinish(Activity.RESULT_OK, recordType, record.getRecordId(),
            record.getName(), address);
    }

    /**
     * Fills the field remembered from onReferenceSelected with the picked record, then hides the
     * floating action button.
     */
    @Override
    public void onRecordSelected(String recordType, String id, String name,
        String recordLabel) {
        log("onSearchResultSelected: fieldName = " + fieldName +
            ", recordId = " + id + ", recordName = " + name);

        selectFieldRecord(fieldName, id, name);
        FabAnimator.hideFab(floatingActionButton);
    }

    /**
     * Applies the layout the user picked, where the returned index selects from recordTypes and
     * defaults to 0 when the extra is absent. Example: with three types and index 2, the third
     * type's layout id and record-type id go to the edit form. Returns false when the result is
     * not OK, the index is out of range or there is no edit form, and onActivityResult then
     * finishes the activity.
     */
    protected boolean handleLayoutResult(int resultCode, Intent data) {
        boolean handled = false;

        if (resultCode == Activity.RESULT_OK) {
            int selection = data.getIntExtra("resultSelectionIndex", 0);
            if (recordTypes != null && selection < recordTypes.size()) {
                ConfigRecordType configRecordType = recordTypes.get(selection);
                RecordFormFragment fragment = (RecordFormFragment)getSupportFragmentManager()
                    .findFragmentByTag(FRAGMENT_RECORD_EDIT);
                if (fragment != null) {
                    log("selected: layoutId = " + configRecordType.getLayoutId() +
                        ", recordTypeId = " + configRecordType.getRecordTypeId());
                    fragment.selectLayout(configRecordType.getLayoutId(),
                        configRecordType.getRecordTypeId());
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Builds a form for a record without an id, prefilled from the launch extras (name, email,
     * parent, message body, other fields and picklist selections). When reached from onCreate,
     * recordId is null here, so the toolbar shows the new-record decoration. The new form replaces
     * the fragment in the container, or is added if the container is empty.
     */
    protected void initFromExtras(int mode, Bundle extras)
    {
        recordId = extras.getString(EXTRA_RECORD_ID);
        recordType = extras.getString(EXTRA_RECORD_TYPE);
        email = extras.getString(EXTRA_EMAIL);
        String name = extras.getString(EXTRA_NAME);
        String parentId = extras.getString(EXTRA_PARENT_ID);
        String messageBody = extras.getString(EXTRA_MESSAGE_BODY);
        Bundle otherRecordFields = extras.getBundle(EXTRA_OTHER_RECORD_FIELDS);
        Bundle picklistSelections = extras.getBundle(EXTRA_PICKLIST_SELECTIONS);
        String fragmentTag = (mode == MODE_EDIT) ? FRAGMENT_RECORD_EDIT : FRAGMENT_RECORD_DETAIL;

        RecordFormFragment fragment = RecordFormFragment.newInstanceWithFields(mode,
            recordType, email, name, parentId, otherRecordFields, picklistSelections,
            messageBody);

        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            replaceFragment(fragment, fragmentTag);
        }
        else {
            addSearchFragment(fragment, fragmentTag);
        }
        updateToolbar(mode);
    }

    /**
     * Builds a form that loads the record by id in the given mode. The edit menu item also uses it
     * to move from the detail form to the edit form; the container is occupied then, so the
     * fragment is replaced.
     */
    protected void initFromIds(int mode, String recordType, String recordId, String parentId)
    {
        this.recordType = recordType;
        this.recordId = recordId;
        String fragmentTag = (mode == MODE_EDIT) ? FRAGMENT_RECORD_EDIT : FRAGMENT_RECORD_DETAIL;
        RecordFormFragment fragment = RecordFormFragment.newInstance(mode, recordType, recordId,
            parentId);
        if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
            replaceFragment(fragment, fragmentTag);
        }
        else {
            addSearchFragment(fragment, fragmentTag);
        }
        updateToolbar(mode);
    }

    /**
     * Remembers which field was tapped before routing, so the later search result knows which
     * field to fill.
     */
    @Override
    public void onReferenceSelected(ConfigSectionField configField,
        String recordType, String id, String name) 
    {
        fieldName = configField.getName();
        dispatchFieldSelected(configField, recordType, id, name);
    }

    /**
     * Applies a parked value only when the loaded id matches the one being edited (ignoring case)
     * and both parked values are set; clearing them afterwards means each value is applied at most
     * once.
     */
    @Override
    public void onRecordLoaded(String recordType, String recordId) {
        log("onCrmRecordLoaded: recordType = " + recordType +
            ", recordId = " + recordId);

        if (this.recordId != null &&
            this.recordId.equalsIgnoreCase(recordId) &&
            pendingFieldValue != null && pendingFieldLabel != null)
        {
            applyFieldValue(fieldName, pendingFieldValue, pendingFieldLabel);
            pendingFieldValue = null;
            pendingFieldLabel = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_RECORD_SEARCH: {
                if (resultCode == Activity.RESULT_OK) {
                    // Uses the remembered field name, or the result's KEY_RECORD_TYPE extra when
                    // no field name is remembered.
                    String fieldName = (this.fieldName != null) ?
                        this.fieldName : data.getStringExtra(KEY_RECORD_TYPE);
                    final String selectedType = fieldName;
                    final String e = data.getStringExtra(KEY_RECORD_ID);
                    final String f = data.getStringExtra(KEY_RECORD_NAME);
                    // Runs selectFieldRecord in a later main-thread message instead of inside
                    // onActivityResult, so the back-stack pop happens after this callback returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectFieldRecord(selectedType, e, f);
                        }
                    });
                }
                break;
            }

            case REQUEST_RECORD_LAYOUT: {
                // A cancelled or unusable layout choice closes the whole activity.
                if (!handleLayoutResult(resultCode, data)) {
                    finish();
                }
                break;
            }

            case REQUEST_PHONE_PERMISSION: {
                // The parked number is called at most once and only when access is granted; a
                // denial leaves it set.
                if (PermissionUtils.isAccessGranted(resultCode, data)) {
                    if (pendingPhoneNumber != null) {
                        logPhoneCall(pendingPhoneNumber);
                        pendingPhoneNumber = null;
                    }
                }
                break;
            }

            default: {
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Unsaved edits bring up the confirm dialog instead of going back. Otherwise the normal back
     * step runs, and the menu and toolbar are refreshed for whichever form is now on top.
     */
    @Override
    public void onBackPressed() {
        if (!trySaveEdit()) {
            super.onBackPressed();
            invalidateOptionsMenu();

            if (isSearchFragmentShowing(FRAGMENT_RECORD_DETAIL)) {
                updateToolbar(MODE_VIEW);
            }
            else if (isSearchFragmentShowing(FRAGMENT_RECORD_EDIT)) {
                updateToolbar(MODE_EDIT);
            }
        }
    }

    /**
     * On a fresh start the form is built from the intent: an id leads to initFromIds, no id leads
     * to initFromExtras, and a missing record type shows no form at all. On recreation the fields
     * come back from saved state and only the toolbar is refreshed, using the intent's mode rather
     * than the form now showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parentId = getIntent().getStringExtra(EXTRA_PARENT_ID);

        if (savedInstanceState == null) {
            // normally we should have a record type so do a sanity check
            String recordType = getIntent().getStringExtra(EXTRA_RECORD_TYPE);
            if (recordType != null) {
                int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW);
                String recordId = getIntent().getStringExtra(EXTRA_RECORD_ID);

                if (recordId != null) {
                    initFromIds(mode, recordType, recordId, parentId);
                }
                else {
                    initFromExtras(mode, getIntent().getExtras());
                }
            }
        }
        else {
            recordId = savedInstanceState.getString(SAVED_RECORD_ID);
            recordType = savedInstanceState.getString(SAVED_RECORD_TYPE);
            fieldName = savedInstanceState.getString(SAVED_FIELD_NAME);
            email = savedInstanceState.getString(SAVED_EMAIL);
            String[] recordTypeNames = savedInstanceState.getStringArray(SAVED_LAYOUT_JSON);
            recordTypes = fromRecordTypeNames(recordTypeNames);
            int mode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW);
            updateToolbar(mode);
        }

        // Created on the thread running onCreate; onActivityResult posts to it.
        handler = new Handler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crm_record, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_edit: {
                // Switches the same record to edit mode and keeps the parent id from the intent.
                initFromIds(MODE_EDIT, recordType, recordId, parentId);
                break;
            }

            case R.id.menu_save: {
                saveFragments();
                break;
            }

            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Shows Edit only over the detail form and Save only over the edit form; all other items, and
     * the whole menu when the container is empty, stay as inflated.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            String fragmentTag = fragment.getTag();
            log("onPrepareOptionsMenu: tag = " + fragmentTag);
            int menuSize = menu.size();
            for (int i = 0; i < menuSize; i++) {
                MenuItem item = menu.getItem(i);
                boolean visible;
                switch (item.getItemId()) {
                    case R.id.menu_edit: {
                        visible = FRAGMENT_RECORD_DETAIL.equalsIgnoreCase(fragmentTag);
                        item.setVisible(visible);
                        break;
                    }

                    case R.id.menu_save: {
                        visible = FRAGMENT_RECORD_EDIT.equalsIgnoreCase(fragmentTag);
                        item.setVisible(visible);
                        break;
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the ids, type, tapped field, email and record types; the parked field value and phone
     * number are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_RECORD_ID, recordId);
        outState.putString(SAVED_RECORD_TYPE, recordType);
        outState.putString(SAVED_FIELD_NAME, fieldName);
        outState.putString(SAVED_EMAIL, email);
        outState.putStringArray(SAVED_LAYOUT_JSON,
            toRecordTypeNames(recordTypes));
    }

    /**
     * Only a non-empty list has any effect: it is kept, and SimpleOptionsActivity opens with one
     * option group of the type labels in the same order. Example: types labelled A and B give the
     * labels [A, B], and choosing B returns index 1, which handleLayoutResult maps back to the
     * second type.
     */
    @Override
    public void onRecordTypesAvailable(List<ConfigRecordType> recordTypes)
    {
        if (recordTypes != null && recordTypes.size() > 0) {
            this.recordTypes = recordTypes;

            String[] recordTypeLabels = new String[recordTypes.size()];
            for (int i=0; i < recordTypes.size(); i++) {
                recordTypeLabels[i] = recordTypes.get(i).getLabel();
            }

            OptionGroup[] options = new OptionGroup[] {
                new OptionGroup(getString(R.string.crm_select_layout), recordTypeLabels)
            };
            Intent intent = new Intent(this, SimpleOptionsActivity.class);
            intent.putExtra("extraTitle", getTitle().toString());
            intent.putExtra("extraTitleBackground", 2);
            intent.putExtra("extraOptionsArray", options);
            startActivityForResult(intent, REQUEST_RECORD_LAYOUT);
        }
    }

    @Override
    public void onUrlClicked(String url) {
        ObjectNameResolver.openUrl(this, url);
    }
}
