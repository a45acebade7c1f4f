/*
 * Shows and edits one CRM record as a form of layout-driven fields, either for an existing record
 * id or for a new record prefilled from the creation arguments. Loading runs in steps: onResume
 * checks for the record type's config, and loadConfig then either fetches the record or picks a
 * record type. selectLayout applies a layout from the local database and then fills it through
 * populateRecord. Any missing config, layout, record or snapshot is requested through
 * CrmServiceTask, and the matching on...Received callback resumes the same path. Saving builds
 * record JSON and sends it off, and onRecordUpdated reports the outcome to the host listener and
 * as a toast.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.ConfigReferenceToItem;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.ExtractRequest;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Snapshot;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ObjectNameResolver;

public class RecordFormFragment extends BaseFieldEditorFragment {
    private static final String TAG = RecordFormFragment.class.getSimpleName();

    /**
     * Host callbacks; onAttach requires the attaching context to implement this, so listener is
     * set before any lifecycle step that uses it.
     */
    public interface RecordFormListener extends RecordSummaryFragment.Listener {
        void onRecordTypesAvailable(List<ConfigRecordType> configRecordTypes);
        void onRecordLoaded(String recordType, String recordId);
        void onRecordSaved(String recordType, Record record);
        void onReferenceSelected(ConfigSectionField field, String recordType, String recordId, String recordName);
    }

    protected RecordFormListener listener;

    /**
     * Cached by canEditFields, which onCreate calls, and read later by openFieldSelector to choose
     * between opening the layout editor and asking for the permission.
     */
    protected Plan.PermissionValue editPermission;

    /**
     * Fields returned by signature extraction, kept so onLayoutEdited can apply them again after
     * the form is rebuilt from a changed layout.
     */
    private JSONObject extractedFields;

    protected String recordType;
    protected String recordId;
    protected String parentId;
    protected String recordLabel;
    /**
     * Set to true by fillRecord and reset when loadConfig starts loading an existing record;
     * exposed through isRecordLoaded.
     */
    private boolean recordLoaded;

    private View progressView;
    private RecyclerView recordRecyclerView;

    /**
     * The record being shown: received from the service, restored from saved state in onCreate, or
     * null for a new record. populateRecord fills from it when it is set and falls back to the
     * creation arguments otherwise.
     */
    protected Record currentRecord;
    /**
     * Id of the snapshot the summary is waiting for; applySnapshot accepts only a snapshot whose
     * id matches it, ignoring case, and then clears it.
     */
    protected String pendingSnapshotId;
    /**
     * The "saving" or validation toast from saveRecord, cancelled by onRecordUpdated so the
     * outcome message replaces it straight away.
     */
    protected Toast pendingToast;

    private View recordSummaryView;
    private RecordSummaryFragment recordSummaryFragment;

    private String layoutId;
    /**
     * True while the host is asked to pick among several record types; it stops onResume from
     * starting the config load again until selectLayout or onLayoutReceived applies a layout.
     */
    private boolean awaitingRecordType;
    /**
     * Change flag restored in onCreate and handed to setChanged once the view exists, because the
     * data manager is only available at that point.
     */
    private boolean savedIsChanged;

    /**
     * Toggles between the record list and the progress view; it does nothing before onCreateView
     * has found both views.
     */
    private void setLoading(boolean loading) {
        if ((recordRecyclerView != null) && (progressView != null)) {
            if (loading) {
                recordRecyclerView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            }
            else {
                recordRecyclerView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the soft keyboard through the focused view's window token; if nothing has focus or the
     * view is not attached to a window, the keyboard is left as it is.
     */
    private void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null) {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            View currentFocus = activity.getCurrentFocus();
            if ((currentFocus != null) && (currentFocus.getWindowToken() != null)) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private boolean isCampaignType(String recordType) {
        return (recordType.equals("campaign") ||
                recordType.equals("campaignmember"));
    }

    /**
     * The argument keys written here are the ones onCreate, selectLayout and prefillFromArgs read
     * back, so a rename must change both places.
     */
    public static RecordFormFragment newInstance(int mode, String recordType, String recordId,
                                                 String parentId) {
        RecordFormFragment fragment = new RecordFormFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("recordType", recordType);
        args.putString("recordId", recordId);
        args.putString("parentId", parentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment for a new record. name, email and otherFields prefill the form,
     * picklistSelections sets picklists, and a non-null messageBody starts signature extraction
     * once a layout is chosen.
     */
    public static RecordFormFragment newInstanceWithFields(int mode, String recordType, String
                                      email, String name, String parentId, Bundle otherFields,
                                      Bundle picklistSelections, String messageBody) {
        RecordFormFragment fragment = new RecordFormFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("recordType", recordType);
        args.putString("email", email);
        args.putString("name", name);
        args.putString("parentId", parentId);
        args.putBundle("otherFields", otherFields);
        args.putBundle("picklistSelections", picklistSelections);
        args.putString("messageBody", messageBody);
        fragment.setArguments(args);
        return fragment;
    }

    protected boolean isWhoIdField(String fieldName) {
        return ("WhoId".equalsIgnoreCase(fieldName));
    }

    /**
     * Returns true unless the type name resolved from the id equals "lead", ignoring case.
     */
    protected boolean isNotLeadType(String whoId) {
        String recordType = ObjectNameResolver.resolve(whoId);
        return (!"lead".equalsIgnoreCase(recordType));
    }

    /**
     * Sets a field and keeps WhatId consistent with WhoId. When WhoId points to a lead, WhatId is
     * disabled and any non-empty value in it is cleared. Any other WhoId enables WhatId again.
     */
    public void updateFieldValue(String fieldName, String fieldValue, String fieldLabel) {
        setFieldValue(fieldName, fieldValue, fieldLabel);
        if (isWhoIdField(fieldName)) {
            boolean enableWhatId = isNotLeadType(fieldValue);
            dataManager.setFieldEnabled("WhatId", enableWhatId);
            if (!enableWhatId) {
                String whatId = dataManager.getValueByName("WhatId");
                if ((whatId != null) && (whatId.length() > 0)) {
                    setFieldValue("WhatId", "", "");
                }
            }
        }
    }

    @Override
    protected boolean canEditFields() {
        // Also caches the permission in editPermission as a side effect; the field selector is
        // offered only when the permission is not OFF and the form is not in edit mode.
        editPermission = CrmHelper.getPermissionValue(getContext(), Plan.Permission.EDIT_LAYOUT);
        return ((editPermission != Plan.PermissionValue.OFF) && !isEditMode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate");
        customFieldsOnly = false;
        showSectionHeaders = true;

        // get fragment arguments
        Bundle args = getArguments();
        // These values drive the whole load path: a non-null recordId means an existing record,
        // and parentId is linked into reference fields and sent as the person id on save.
        recordType = args.getString("recordType");
        recordId = args.getString("recordId");
        parentId = args.getString("parentId");
        recordLoaded = false;

        // Restores the in-progress form contents written by onSaveInstanceState. populateRecord
        // then fills from currentRecord rather than from the arguments, and loadConfig skips the
        // network fetch.
        if (savedInstanceState != null) {
            String savedRecordJson = savedInstanceState.getString(SAVED_RECORD_JSON);
            if ((savedRecordJson != null) && !savedRecordJson.isEmpty()) {
                currentRecord = Record.fromJson(savedRecordJson);
            }
            savedIsChanged = savedInstanceState.getBoolean(SAVED_IS_CHANGED, false);
        }

        // The options menu appears only when canEditFields allows it, and this call is also what
        // first sets editPermission.
        setHasOptionsMenu(canEditFields());
    }

    @Override
    protected void onViewCreatedInternal(Bundle savedInstanceState) {
        logDebug("onLoadStart");
        if (dataManager != null) {
            if (!isEditMode()) {
                hideKeyboard();
            }
            // A new record in edit mode keeps its instance across configuration changes, so the
            // form state is not rebuilt.
            if (isReadyToLoad()) {
                setRetainInstance(true);
            }
            setChanged(savedIsChanged);
        }
    }

    /**
     * Does nothing when fields are already built. For an existing id it reuses currentRecord,
     * passing -1, the status that onConfigReceived and onRecordUpdated treat as success, or it
     * requests the record. For a new record, one available type is chosen automatically, and with
     * several types the host is asked to choose. With no types nothing happens.
     */
    protected void loadConfig() {
        if (!hasFields()) {
            logDebug("loadConfig");
            if (recordId != null) {
                // configure fragment for previously saved recordId
                recordLoaded = false;
                if (currentRecord != null) {
                    onRecordReceived(-1, currentRecord);
                }
                else {
                    CrmServiceTask.requestRecord(getActivity(), recordId);
                    setLoading(true);
                }
            }
            else {
                // configure fragment for new record
                CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());
                List<ConfigRecordType> recordTypes = databaseManager.getConfigRecordTypes(recordType,
                        true);
                if (recordTypes.size() == 1) {
                    // auto-select single available configRecordType
                    ConfigRecordType configRecordType = recordTypes.get(0);
                    selectLayout(configRecordType.getLayoutId(), configRecordType.getRecordTypeId());
                }
                else if (recordTypes.size() > 1) {
                    // select from available configRecordTypes
                    awaitingRecordType = true;
                    listener.onRecordTypesAvailable(recordTypes);
                }
            }
        }
        else {
            logDebug("adapter already initialized");
        }
    }

    /**
     * Applies the layout from the local database and fills the form, or requests the layout from
     * the service when it is not stored yet. onLayoutReceived then finishes the job. Independently
     * of that, a message body in the arguments starts SignatureExtractionActivity with request
     * code 4 unless the preferences turn extraction off.
     */
    public void selectLayout(String layoutId, String recordTypeId) {
        // apply layout
        this.recordTypeId = recordTypeId;
        this.layoutId = layoutId;
        if (applyLayoutById(recordTypeId, layoutId)) {
            awaitingRecordType = false;
            populateRecord();
        }
        else {
            CrmServiceTask.requestLayout(getActivity(), recordType, this.recordTypeId);
            setLoading(true);
        }

        Bundle args = getArguments();
        String messageBody = args.getString("messageBody");
        Preferences preferences =
                CrmDatabaseManager.getInstance(getContext()).getPreferences();
        if ((preferences != null) &&
            !preferences.isSignatureExtractionDisabled() &&
            (messageBody != null))
        {
            String name = args.getString("name");
            String email = args.getString("email");
            ExtractRequest.Builder builder = new ExtractRequest.Builder();
            builder.setBody(messageBody)
                    .setName(name)
                    .setEmail(email)
                    .setRecordType(recordType)
                    .setRecordTypeId(recordTypeId);
            Intent intent = new Intent(getContext(), SignatureExtractionActivity.class);
            intent.putExtra("extraExtractRequest", builder.build());
            startActivityForResult(intent, 4);
        }
    }

    /**
     * A snapshot is used only when its id matches pendingSnapshotId, so replies for a record no
     * longer pending are ignored.
     */
    protected void applySnapshot(String recordType, Snapshot snapshot) {
        if ((snapshot != null) && snapshot.getId().equalsIgnoreCase(pendingSnapshotId)) {
            logDebug("loadSnapshot: " + snapshot.toString());
            if (recordSummaryFragment != null) {
                recordSummaryFragment.loadSnapshot(recordType, snapshot);
            }
            pendingSnapshotId = null;
        }
    }

    /**
     * Finds the record type config for the record's RecordTypeId and selects its layout. Without a
     * match it falls back to a default type, the first found winning. Failing that it takes the
     * last master type, or the first type listed. For example, [A, B(master), C] yields B, and [A,
     * C] yields A. Returns false only when no type is found or the record is null.
     */
    protected boolean resolveRecordType(Record record) {
        logDebug("loadRecordType");
        boolean result = false;
        if (record != null) {
            CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());

            ConfigRecordType configRecordType = null;
            String recordTypeId = record.getFieldValue("RecordTypeId");
            logDebug("recordTypeId = " + recordTypeId);
            if (recordTypeId != null) {
                configRecordType = databaseManager.getConfigRecordType(recordType, recordTypeId);
            }

            if (configRecordType == null) {
                // fallback to default configRecordType
                List<ConfigRecordType> recordTypes = databaseManager.getConfigRecordTypes(
                        recordType, false);
                for (ConfigRecordType type : recordTypes) {
                    if (type.isDefault()) {
                        logDebug("found default configRecordType");
                        configRecordType = type;
                        break;
                    }
                    else if (type.isMaster() || (configRecordType == null)) {
                        configRecordType = type;
                    }
                }
            }
            else {
                logDebug("found configRecordType");
            }

            if (configRecordType != null) {
                selectLayout(configRecordType.getLayoutId(), configRecordType.getRecordTypeId());
                result = true;
            }
            else {
                logDebug("unable to find configRecordType");
            }
        }
        return result;
    }

    public void loadRecord(String recordId) {
        logDebug("loadRecord: recordId=" + recordId);
        // Needs a layout already chosen, because the record's fields are applied onto that layout.
        if ((recordId == null) || (layout == null)) {
            return;
        }

        CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());
        Record record = databaseManager.getRecord(recordId);
        if (record != null) {
            // applyLayout refuses while fields exist, so the old fields are cleared first to let
            // the same layout be rebuilt for the new record.
            resetFields();
            if (applyLayout(recordTypeId, layout)) {
                fillRecord(record);
            }
        }
    }

    @Override
    void openFieldSelector() {
        if (editPermission == Plan.PermissionValue.ON) {
            if (layout != null) {
                openEditLayout(layout.getId(), false);
            }
        }
        else {
            requestPermission(Plan.Permission.EDIT_LAYOUT);
        }
    }

    @Override
    void openPhone(String label, String phone) {
        listener.onPhoneSelected(label, phone);
    }

    @Override
    void openReferenceLookup(ConfigSectionField field, String recordType,
                             String recordId, String recordName) {
        listener.onReferenceSelected(field, recordType, recordId, recordName);
    }

    @Override
    void onLayoutEdited() {
        logDebug("onLayoutUpdated");
        if (layout != null) {
            CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getContext());
            ConfigLayout configLayout = databaseManager.getConfigLayout(recordType,
                    layout.getLayoutId());
            if (configLayout != null) {
                resetFields();
                if (applyLayout(recordTypeId, configLayout)) {
                    populateRecord();
                }

                if (extractedFields != null) {
                    applyFieldValues(extractedFields);
                }
            }
        }
    }

    protected void logDebug(String message) {
    }

    /**
     * True only for a new record opened in edit mode.
     */
    public boolean isReadyToLoad() {
        return isEditMode() && !isExistingRecord();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        logDebug("onAttach");
        try {
            // A ClassCastException is rethrown with a clearer message naming the interface the
            // host activity must implement.
            listener = (RecordFormListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + RecordFormListener.class.getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logDebug("onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        logDebug("onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        logDebug("onStart");

        // Starts loading only while no layout has been chosen and the host is not picking a record
        // type. If the config is missing locally it is requested, and onConfigReceived continues
        // the load.
        if (!awaitingRecordType && ((recordTypeId == null) || (layoutId == null))) {
            if (hasConfig()) {
                loadConfig();
            }
            else {
                CrmServiceTask.requestConfig(getActivity(), recordType);
                setLoading(true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        logDebug("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        logDebug("onStop");
    }

    private static final String SAVED_RECORD_JSON = "savedRecordJson";
    private static final String SAVED_IS_CHANGED = "savedIsChanged";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the form's current contents as record JSON once the fields are built. onCreate
        // restores it into currentRecord, so the refilled form shows the user's edits.
        if (hasFields()) {
            outState.putString(SAVED_RECORD_JSON, buildRecordJson());
        }
        outState.putBoolean(SAVED_IS_CHANGED, hasChanges());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logDebug("onCreateView");

        View rootView = inflater.inflate(R.layout.fragment_crm_record, container, false);

        // The summary panel is used only outside edit mode; otherwise recordSummaryFragment stays
        // null and fillRecord skips snapshot handling.
        recordSummaryView = rootView.findViewById(R.id.recordSummary);
        if (!isEditMode()) {
            recordSummaryView.setVisibility(View.VISIBLE);
            String recordTypeName = ObjectNameResolver
                    .resolve(recordId);
            // The summary type comes from resolving the record id, so it can be set before the
            // record itself has loaded.
            recordSummaryFragment = getRecordSummaryFragment(recordTypeName);
        }

        // set up record recycler view
        recordRecyclerView =
                (RecyclerView) rootView.findViewById(R.id.crmRecordRecyclerView);
        recordRecyclerView.setHasFixedSize(false);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity());
        recordRecyclerView.setLayoutManager(layoutManager);
        // The data manager from the base class acts as the adapter, so the rows reflect whichever
        // layout and values have been applied to it.
        recordRecyclerView.setAdapter(dataManager);
        // disable nested scrolling
        recordRecyclerView.setNestedScrollingEnabled(false);

        progressView = rootView.findViewById(R.id.crmLoadRecordProgress);

        return rootView;
    }

    /**
     * Builds fields from a layout only when none exist yet. A second call without resetFields logs
     * an error and returns false, so callers use the result to decide whether to populate.
     */
    protected boolean applyLayout(String recordTypeId, ConfigLayout layout) {
        boolean result = false;
        if ((layout != null) && !hasFields()) {
            loadLayout(recordTypeId, layout);
            result = true;
        }
        else {
            Log.e(TAG, "layout not loaded");
        }
        return result;
    }
    
    /**
     * Returns false when the layout id is null, the layout is not stored, or fields are already
     * built.
     */
    protected boolean applyLayoutById(String recordTypeId, String layoutId) {
        boolean result = false;
        if (layoutId != null) {
            CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());
            ConfigLayout layout = databaseManager.getConfigLayout(recordType, layoutId);
            result = applyLayout(recordTypeId, layout);
        }
        return result;
    }

    /**
     * Fills from currentRecord when it is set; otherwise the form is prefilled from the arguments,
     * so this runs only after a layout has been applied.
     */
    protected void populateRecord() {
        if (currentRecord != null) {
            // fill from the loaded or restored record
            fillRecord(currentRecord);
        }
        else {
            prefillFromArgs(getArguments());
        }
    }

    /**
     * Prefill order: parent reference, then owner from the signed-in account, then email, name
     * parts, other fields and picklists. Later keys overwrite earlier values for the same field.
     */
    protected void prefillFromArgs(Bundle args) {
        if (parentId != null) {
            Record parent =
                    CrmDatabaseManager.getInstance(getActivity()).getRecord(parentId);
            if (parent != null) {
                linkParentRecord(parent);
            }
        }

        AccountInfo accountInfo = CrmServiceTask.getAccountInfo(getActivity());
        if (accountInfo != null) {
            updateFieldValue("OwnerId", accountInfo.getUserId(),
                    accountInfo.getDisplayName());
        }

        String email = args.getString("email");
        if (email != null) {
            updateFieldValue("Email", email, null);
        }

        String name = args.getString("name");
        if (name!= null) {
            // Splits on single spaces and uses only the first two parts, so "Ada Lovelace" gives
            // FirstName "Ada" and LastName "Lovelace"; a one-word name sets only FirstName.
            String[] nameParts = name.split(" ");
            if (nameParts.length > 0) {
                String firstName = nameParts[0];
                updateFieldValue("FirstName", firstName, null);
                if (nameParts.length > 1) {
                    String lastName = nameParts[1];
                    updateFieldValue("LastName", lastName, null);
                }
            }
        }

        Bundle otherFields = args.getBundle("otherFields");
        if (otherFields != null) {
            Set<String> keys = otherFields.keySet();
            for (String key : keys) {
                // A string-array entry holds the value followed by an optional display label, and
                // the value also serves as the label when none is given. A plain string entry is
                // used as the value with no label, and an empty string is used when the key has no
                // string.
                String[] values = otherFields.getStringArray(key);
                if (values != null) {
                    updateFieldValue(key, values[0], (values.length > 1) ? values[1] : values[0]);
                }
                else {
                    updateFieldValue(key, otherFields.getString(key, ""), null);
                }
            }
        }

        Bundle picklistSelections = args.getBundle("picklistSelections");
        if (picklistSelections != null) {
            Set<String> keys = picklistSelections.keySet();
            for (String key : keys) {
                String value = picklistSelections.getString(key);
                setPicklistValue(key, value);
            }
        }
    }

    /**
     * Reuses a summary fragment already in the container, for example after recreation, so a
     * second one is not added. Returns null if another fragment type is there.
     */
    protected RecordSummaryFragment getRecordSummaryFragment(String recordType) {
        RecordSummaryFragment fragment = null;
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragmentById =
                fragmentManager.findFragmentById(R.id.recordSummary);
        if (fragmentById == null) {
            fragment = RecordSummaryFragment.newInstanceForType(recordType);
            fragmentManager.beginTransaction()
                    .add(R.id.recordSummary, fragment)
                    .commit();
        }
        else if (fragmentById instanceof RecordSummaryFragment) {
            fragment = (RecordSummaryFragment)fragmentById;
        }
        return fragment;
    }

    /**
     * Fills the first reference field in the layout whose target object matches the parent's type,
     * ignoring case, with the parent's id and name; it returns after that first match.
     */
    protected void linkParentRecord(Record parent) {
        if ((parent == null) || (layout == null)) {
            return;
        }

        String recordType = parent.getType();
        CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());
        List<ConfigSectionField> referenceFields = databaseManager.getConfigSectionFields(layout,
                "reference", false);
        for (ConfigSectionField referenceField : referenceFields) {
            List<ConfigReferenceToItem> referenceToItems =
                    databaseManager.getConfigReferenceToItems(referenceField);
            for(ConfigReferenceToItem toItem : referenceToItems) {
                String referenceTo = toItem.getName();
                if (recordType.equalsIgnoreCase(referenceTo)) {
                    String targetFieldName = referenceField.getName();
                    updateFieldValue(targetFieldName, parent.getRecordId(), parent.getName());
                    return;
                }
            }
        }
    }

    /**
     * Also sets recordLabel from the config as a side effect; saveRecord and onRecordUpdated need
     * this label for their messages.
     */
    protected boolean hasConfig() {
        CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());
        ConfigItem configItem = databaseManager.getConfig(recordType);
        boolean result = false;
        if (configItem != null) {
            recordLabel = configItem.getLabel();
            result = true;
        }
        return result;
    }

    @Override
    public void onConfigReceived(int status, ConfigItem config) {
        setLoading(false);
        // The load continues only when the status is -1 and the config is now stored locally; in
        // every case the spinner is hidden.
        if ((status == -1) && hasConfig()) {
            loadConfig();
        }
    }

    @Override
    public void onLayoutReceived(int status, String recordType, ConfigLayout layout) {
        logDebug("onLayoutReceived: status = " + status);
        setLoading(false);
        // On success, when applyLayout accepts the layout, the record-type wait ends and the form
        // is filled.
        if (isSuccess(status)) {
            if ((recordTypeId != null) && recordTypeId.equalsIgnoreCase(recordType) &&
                    applyLayout(recordTypeId, layout)) {
                awaitingRecordType = false;
                populateRecord();
            }
        }
    }

    @Override
    public void onRecordUpdated(int status, Record record, String errorMessage) {
        logDebug("onRecordUpdated: status = " + status + ", record=" + record +
                ", errorMessage=" + errorMessage);
        String message = null;
        // Status -1 means the save succeeded. The update is shown only if its type matches this
        // form's type, ignoring case. A campaignmember form also accepts campaign and
        // campaignmember records, so a "campaign" result reaches a "campaignmember" form. The
        // update is also skipped when the fragment is detached.
        if (status == -1) {
            if ((!recordType.equalsIgnoreCase(record.getType()) &&
                    (!recordType.equalsIgnoreCase("campaignmember") ||
                            !isCampaignType(record.getType()))) || (getActivity() == null)) {
                logDebug("ignore update: recordType = " + record.getType() +
                        ", mRecordType = " + recordType);
            }
            else {
                if (listener != null) {
                    listener.onRecordSaved(recordType, record);
                }
                // The created or updated wording is chosen by whether this form had a record id.
                message = String.format(
                        getString(isExistingRecord() ? R.string.crm_record_updated :
                                R.string.crm_record_created), recordLabel);
                if (pendingToast != null) {
                    pendingToast.cancel();
                    pendingToast = null;
                }
                Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
            }
        }
        else if (getActivity() != null) {
            // The failure message includes the service's error text when one is provided, and the
            // record label is lowercased to fit inside the sentence.
            if (errorMessage != null) {
                message = getString(
                        isExistingRecord() ? R.string.alert_unable_to_update_with_error :
                                R.string.alert_unable_to_create_with_error,
                        recordLabel.toLowerCase(), errorMessage);
            }
            else {
                message = getString(isExistingRecord() ? R.string.alert_unable_to_update :
                                R.string.alert_unable_to_create, recordLabel.toLowerCase());
            }

            if (pendingToast != null) {
                pendingToast.cancel();
                pendingToast = null;
            }
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRecordReceived(int status, Record record) {
        logDebug("onRecordReceived: status = " + status);
        setLoading(false);
        if (isSuccess(status) && (record != null)) {
            // Records for other ids are ignored. When the fields already exist they are simply
            // refilled. Otherwise resolveRecordType chooses the layout, and the selectLayout to
            // populateRecord path fills from the currentRecord just stored.
            if ((recordId != null) && recordId.equalsIgnoreCase(record.getRecordId())) {
                currentRecord = record;
                if (hasFields()) {
                    fillRecord(currentRecord);
                }
                else {
                    resolveRecordType(currentRecord);

                    if (listener != null) {
                        listener.onRecordLoaded(recordType, record.getRecordId());
                    }
                }
            }
        }
    }

    @Override
    public void onSnapshotReceived(int status, Snapshot snapshot) {
        logDebug("onSnapshotReceived: status = " + status);
        if (isSuccess(status)) {
            applySnapshot(recordType, snapshot);
        }
    }

    /**
     * Applies the record's field JSON; a parse failure is only printed, and the summary update
     * still runs. With a summary panel, it shows the cached snapshot for recordId or requests it,
     * and onSnapshotReceived later applies the reply.
     */
    protected void fillRecord(Record record) {
        if (record != null) {
            String jsonString = record.getFields();
            logDebug("loadRecord: fields = " + jsonString);
            try {
                JSONObject fields = new JSONObject(jsonString);
                logDebug(fields.toString(3));
                applyFieldValues(fields);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (recordSummaryFragment != null) {
                pendingSnapshotId = recordId;

                CrmDatabaseManager databaseManager = CrmDatabaseManager.getInstance(getActivity());
                Snapshot snapshot = databaseManager.getSnapshot(pendingSnapshotId);
                if (snapshot != null) {
                    applySnapshot(record.getType(), snapshot);
                }
                else {
                    CrmServiceTask.requestSnapshot(getActivity(), pendingSnapshotId, record.getType());
                }
                recordSummaryFragment.showRecord(locale, record);
            }
        }
        // Set even when the record is null, so isRecordLoaded reports that a fill was attempted.
        recordLoaded = true;
    }

    /**
     * Serializes the form as a Record: the id only for existing records, the label from the loaded
     * record, the parent id as the person id, and the current field values from toJson as the
     * fields string.
     */
    protected String buildRecordJson() {
        Record record = new Record();
        if (recordId != null) {
            record.setRecordId(recordId);
        }
        record.setType(recordType);
        if (currentRecord != null) {
            record.setLabel(currentRecord.getLabel());
        }
        if (parentId != null) {
            record.setPersonId(parentId);
        }
        record.setFields(toJson().toString());

        return record.toString();
    }

    /**
     * There are three outcomes: an error when the config label or fields are missing, a send when
     * required fields are filled, and a required-fields warning otherwise. Each outcome's toast is
     * kept in pendingToast so onRecordUpdated can replace it.
     */
    public void saveRecord() {
        String message;

        if ((recordLabel == null) || !hasFields()) {
            message = getString(isExistingRecord() ? R.string.alert_unable_to_update_record :
                                R.string.alert_unable_to_create_record);
        }
        else if (isRequiredMet()) {
            hideKeyboard();

            String recordJson = buildRecordJson();
            logDebug("saveRecord: " + recordJson);
            CrmServiceTask.updateRecord(getActivity(), recordJson);

            message = String.format(
                    getString(isExistingRecord() ? R.string.crm_record_updating :
                            R.string.crm_record_creating), recordLabel.toLowerCase());
        }
        else {
            message = getString(R.string.alert_required_fields);
        }

        pendingToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
        pendingToast.show();
    }

    public void clearRecord() {
        currentRecord = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Result of the signature extraction started in selectLayout. The layout is applied here
        // if an earlier attempt had not built it, then the extracted values are kept and laid over
        // the form.
        case 4:
            if (resultCode == Activity.RESULT_OK) {
                String resultExtractJson = data.getStringExtra("resultExtractJson");
                if (resultExtractJson != null) {
                    if (applyLayoutById(recordTypeId, layoutId)) {
                        populateRecord();
                    }
                    try {
                        extractedFields = new JSONObject(resultExtractJson);
                        applyFieldValues(extractedFields);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The spinner is hidden for any result of request 4, including a cancelled one.
            setLoading(false);
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isChanged() {
        return hasChanges();
    }

    public Record getCurrentRecord() {
        return currentRecord;
    }

    public boolean isExistingRecord() {
        return (recordId != null);
    }

    public boolean isRecordLoaded() {
        return recordLoaded;
    }
}
