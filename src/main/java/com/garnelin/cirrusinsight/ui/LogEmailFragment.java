/*
 * Edits the details used to log an email to the CRM: subject, person (WhoId), related record
 * (WhatId), attachment selection and custom fields. Custom fields are held by a child fragment.
 * Two LogEmailInfo objects are kept: the original from the arguments and a working copy the user
 * edits. onCreate restores both, along with cached record names and types, from saved state.
 * onStart either redraws cached records or asks CrmServiceTask for record details and shows a
 * progress indicator. Results arrive through the onRecordReceived, onDefaultRecordReceived and
 * onConfigReceived overrides. Lookups, attachment picking and "do not add" are handed to the host
 * through Callback, and its choices come back through setFieldValue and setAttachmentIds.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.LogEmailInfo;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;

import unnamed.MessageDialogFragment;

public class LogEmailFragment extends CrmErrorFragment implements View.OnClickListener {
    /**
     * Implemented by the host activity; onAttach enforces this. The host returns lookup results
     * through setFieldValue and attachment choices through setAttachmentIds.
     */
    public interface Callback {
        public void onLookupRequested(String fieldName, String objectName, String recordId, String recordName);
        public void onAttachmentsRequested(long[] selectedAttachmentIds);
        public void onDoNotAddRequested(LogEmailInfo logEmailInfo);
    }

    private static final String TAG = LogEmailFragment.class.getSimpleName();

    /**
     * The four argument keys written here are read back in onCreate and must stay identical there.
     */
    public static LogEmailFragment newInstance(LogEmailInfo logEmailInfo, long[] attachmentIds,
                                               boolean enableDoNotAdd, boolean lockWhoId) {
        LogEmailFragment fragment = new LogEmailFragment();
        Bundle args = new Bundle();
        args.putParcelable("logEmailInfo", logEmailInfo);
        args.putLongArray("attachmentIds", attachmentIds);
        args.putBoolean("enableDoNotAdd", enableDoNotAdd);
        args.putBoolean("lockWhoId", lockWhoId);
        fragment.setArguments(args);

        return fragment;
    }

    private static void log(String text) {
    }

    private Callback callback;
    private View progressView;
    /**
     * Copy built from the arguments. Only onDefaultRecordReceived changes it, filling in a
     * suggested WhatId. It is what onDoNotAddRequested receives.
     */
    private LogEmailInfo originalLogEmailInfo;
    /**
     * Working copy the user edits; on first creation it is a clone of the original, so edits do
     * not touch originalLogEmailInfo.
     */
    private LogEmailInfo userLogEmailInfo;
    private TextView subjectEditView;
    private TextView whoIdLabelView;
    private TextView whoIdEditView;
    private TextView whatIdLabelView;
    private TextView whatIdEditView;
    private View doNotAddView;
    private View whatIdContainer;
    /**
     * Names and types of the shown records are cached so onStart can redraw them after recreation
     * without a new CRM request.
     */
    private String whoIdRecordName;
    private String whatIdRecordName;
    private String whoIdRecordType;
    private String whatIdRecordType;
    private TextView attachmentsCountView;
    /**
     * Full list of attachments available to choose from; its length is the total in the "selected
     * of total" count.
     */
    private long[] attachmentIds;
    private boolean doNotAddEnabled;
    private boolean isWhoIdLocked;
    /**
     * True once the user picked a non-null WhatId through setFieldValue; it stops later default
     * records and who-record lookups from overwriting that choice.
     */
    private boolean whatIdSet;

    /**
     * Returns the cached label for an object type. On a cache miss it starts a field request and
     * returns null, so the caller shows a generic label until onConfigReceived applies the real
     * one. A null or empty type returns null without any request.
     */
    private String resolveRecordLabel(String entityName) {
        if (entityName != null && !entityName.isEmpty()) {
            ConfigItem configItem = CrmDatabaseManager.getInstance(getActivity()).getConfig(entityName);
            if (configItem != null) {
                return configItem.getLabel();
            } else {
                // If no config item was cached, request it from the CRM.
                CrmServiceTask.requestObjectFields(getActivity(), entityName);
            }
        }

        return null;
    }

    /**
     * Matches the config's object name case-insensitively against the current Who type first, then
     * the What type. If both types are equal, only the person label is updated.
     */
    private void applyConfigLabel(ConfigItem configItem) {
        if (configItem != null) {
            String objectName = configItem.getObject();

            if (objectName != null) {
                if (objectName.equalsIgnoreCase(whoIdRecordType)) {
                    whoIdLabelView.setText(configItem.getLabel());
                } else if (objectName.equalsIgnoreCase(whatIdRecordType)) {
                    whatIdLabelView.setText(configItem.getLabel());
                }
            }
        }
    }

    /**
     * Shows a person record and remembers its name and type for later redraws. The label falls
     * back to the generic person string when no cached label exists.
     */
    private void loadPerson(String recordName, String recordType) {
        log("loadPerson: recordName = " + recordName + ", recordType = " + recordType);
        whoIdRecordName = recordName;
        whoIdRecordType = recordType;

        // Set label
        String label = resolveRecordLabel(recordType);
        if (label != null) {
            whoIdLabelView.setText(label);
        } else {
            whoIdLabelView.setText(R.string.ats_person);
        }

        whoIdEditView.setText(recordName);

        // If the WhoId is a lead, clear and hide the WhatId.
        if ("lead".equals(recordType)) {
            whatIdRecordType = null;
            userLogEmailInfo.setWhatId(null);
            userLogEmailInfo.setWhatName(null);
            whatIdEditView.setText(null);
            whatIdContainer.setVisibility(View.GONE);
        } else {
            whatIdContainer.setVisibility(View.VISIBLE);
        }

        // Show do not add when a record is selected
        if (doNotAddEnabled) {
            if (userLogEmailInfo.getWhoId() != null || userLogEmailInfo.getWhatId() != null) {
                doNotAddView.setVisibility(View.VISIBLE);
            } else {
                doNotAddView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows a related record and caches its name and type; the label falls back to the generic
     * record string when no cached label exists.
     */
    private void loadRecord(String recordName, String recordType) {
        log("loadRecord: recordName = " + recordName + ", recordType = " + recordType);
        whatIdRecordName = recordName;
        whatIdRecordType = recordType;

        // Set label
        String label = resolveRecordLabel(recordType);
        if (label != null) {
            whatIdLabelView.setText(label);
        } else {
            whatIdLabelView.setText(R.string.ats_record);
        }

        whatIdEditView.setText(recordName);
    }

    private void setLoading(boolean loading) {
        if (loading) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the Subject in the log info object.
        userLogEmailInfo.setSubject(subjectEditView.getText().toString());

        outState.putParcelable("savedOriginalLogEmailInfo", originalLogEmailInfo);
        outState.putParcelable("savedUserSetLogEmailInfo", userLogEmailInfo);
        outState.putString("savedWhoIdRecordName", whoIdRecordName);
        outState.putString("savedWhatIdRecordName", whatIdRecordName);
        outState.putString("savedWhoIdRecordType", whoIdRecordType);
        outState.putString("savedWhatIdRecordType", whatIdRecordType);
        outState.putBoolean("savedWhatIdSet", whatIdSet);
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");

        // If a record was previously loaded, restore it
        if (whoIdRecordName != null && whoIdRecordType != null) {
            loadPerson(whoIdRecordName, whoIdRecordType);
        } else if (userLogEmailInfo.getWhoId() != null) {
            // Load record details
            CrmServiceTask.requestRecordDetails(getActivity(),
                    userLogEmailInfo.getWhoId());
            if (userLogEmailInfo.getWhatId() == null) {
                CrmServiceTask.requestWhoRecords(getActivity(),
                        userLogEmailInfo.getWhoId());
            }
            setLoading(true);
        }

        // If a record was previously loaded, restore it
        if (whatIdRecordType != null && whatIdRecordName != null) {
            loadRecord(whatIdRecordName, whatIdRecordType);
        } else if (userLogEmailInfo.getWhatId() != null) {
            // Load record details
            CrmServiceTask.requestRecordDetails(getActivity(),
                    userLogEmailInfo.getWhatId());
            setLoading(true);
        }

        setTitleResource(R.string.title_crm_log_email);
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop");
    }

    /**
     * Pulls the custom fields and selected record type from the child fragment into the working
     * copy before returning it. If the child is absent, the copy is returned unchanged. The
     * returned object is the live working copy.
     */
    public LogEmailInfo getCustomLogEmailInfo() {
        FragmentManager fragmentManager = getChildFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.customFields);
        if (fragment != null && (fragment instanceof TaskCustomFieldsFragment)) {
            TaskCustomFieldsFragment customFieldsFragment =
                    (TaskCustomFieldsFragment) fragment;
            userLogEmailInfo.setCustomFields(customFieldsFragment.getCustomFields());
            userLogEmailInfo.setCustomRecordTypeId(customFieldsFragment.getSelectedRecordTypeId());
        }

        return userLogEmailInfo;
    }

    public LogEmailInfo getOriginalLogEmailInfo() {
        return originalLogEmailInfo;
    }

    /**
     * Returns the text of the What label view, that is the record-type label or the generic record
     * string, not the selected record's name.
     */
    public String getWhatIdText() {
        return whatIdLabelView.getText().toString();
    }

    /**
     * Taps on the person row open a cancelable message when the WhoId is locked, instead of a
     * lookup. "Do not add" passes the original info, not the edited copy.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.attachments:
                callback.onAttachmentsRequested(userLogEmailInfo.getAttachmentIds());
                break;
            case R.id.whoId:
                if (isWhoIdLocked) {
                    DialogFragment dialog = MessageDialogFragment.newButtonDialog(
                            getString(R.string.title_flight_plan_email),
                            getString(R.string.error_ats_who_locked),
                            getString(R.string.button_okay), null, null);

                    dialog.setCancelable(true);
                    dialog.show(getFragmentManager(), null);
                } else {
                    callback.onLookupRequested("WhoId", whoIdRecordType,
                            userLogEmailInfo.getWhoId(), whoIdRecordName);
                }
                break;
            case R.id.whatId:
                callback.onLookupRequested("WhatId", whatIdRecordType,
                        userLogEmailInfo.getWhatId(), whatIdRecordName);
                break;
            case R.id.doNotAdd:
                callback.onDoNotAddRequested(originalLogEmailInfo);
                break;
            default:
                // no-op
        }

    }

    @Override
    public void onConfigReceived(int requestStatus, ConfigItem configItem) {
        if (canShowError(requestStatus)) {
            applyConfigLabel(configItem);
        }
    }

    @Override
    public void onDefaultRecordReceived(int requestStatus, String whoId, String recordName,
                                        String recordType, String recordId, String recordLabel) {
        log("onDefaultRecordReceived: status = " + requestStatus + ", recordName=" + recordName
                + ", recordType=" + recordType + ", recordId=" + recordId);
        if (isAdded() && !whatIdSet && canShowError(requestStatus)
                && whoId != null && whoId.equalsIgnoreCase(userLogEmailInfo.getWhoId())) {
            // If there are no related records, use the suggested default
            originalLogEmailInfo.setWhatId(recordId);
            originalLogEmailInfo.setWhatName(recordName);
            userLogEmailInfo.setWhatId(recordId);
            userLogEmailInfo.setWhatName(recordName);
            loadRecord(recordName, recordType);
        }

        setLoading(false);
    }

    @Override
    public void onRecordReceived(int requestStatus, Record record) {
        if (canShowError(requestStatus)) {
            if (record != null) {
                log("onRecordReceived: record = " + record.toString());
                String whoId = userLogEmailInfo.getWhoId();
                String whatId = userLogEmailInfo.getWhatId();

                if (whoId != null && whoId.equalsIgnoreCase(record.getRecordId())) {
                    // Display the person record details
                    loadPerson(record.getName(), record.getType());
                } else if (whatId != null && whatId.equalsIgnoreCase(record.getRecordId())) {
                    // Display the record details
                    loadRecord(record.getName(), record.getType());
                } else {
                    log("onRecordReceived: not expecting recordId = " + record.getRecordId());
                }
            } else {
                log("onRecordReceived: no record");
            }
        } else {
            log("onRecordReceived: status = " + requestStatus);
        }

        setLoading(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + Callback.class.getSimpleName());
        }
    }

    /**
     * An empty recordId is treated as null. Example: setFieldValue("WhatId", "Account", "", "")
     * clears the WhatId and leaves whatIdSet false. Field names are compared case-insensitively,
     * and the do-not-add row is refreshed afterwards.
     */
    public void setFieldValue(String fieldName, String recordType, String recordId,
                              String recordName) {
        log("setFieldValue: fieldName = " + fieldName
                + ", recordName = " + recordName + ", recordType = " + recordType);

        if (recordId != null && recordId.isEmpty()) {
            recordId = null;
        }

        if (fieldName.equalsIgnoreCase("WhoId")) {
            userLogEmailInfo.setWhoId(recordId);
            userLogEmailInfo.setWhoName(recordName);
            loadPerson(recordName, recordType);

            // A new person triggers a related-records request unless the user already chose a
            // WhatId. That request can end in onDefaultRecordReceived.
            if (recordId != null && !whatIdSet) {
                if (!recordId.isEmpty()) {
                    CrmServiceTask.requestWhoRecords(getActivity(), recordId);
                    setLoading(true);
                } else {
                    // Clear the WhatId
                    setFieldValue("WhatId", "", "", "");
                }
            }
        } else if (fieldName.equalsIgnoreCase("WhatId")) {
            // Clearing the WhatId resets whatIdSet, so a later person selection can again bring in
            // a default record.
            whatIdSet = recordId != null;
            userLogEmailInfo.setWhatId(recordId);
            userLogEmailInfo.setWhatName(recordName);
            // This flag is set on every WhatId change, including clearing it.
            userLogEmailInfo.setSetDefaultWhat(true);
            loadRecord(recordName, recordType);
        }

        // Show or hide the do not add based on whether there are selected records
        if (doNotAddEnabled) {
            if (userLogEmailInfo.getWhoId() == null && userLogEmailInfo.getWhatId() == null) {
                doNotAddView.setVisibility(View.GONE);
            } else {
                doNotAddView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate: savedInstanceState=" + (savedInstanceState != null));

        Bundle args = getArguments();
        attachmentIds = args.getLongArray("attachmentIds");
        isWhoIdLocked = args.getBoolean("lockWhoId");
        doNotAddEnabled = args.getBoolean("enableDoNotAdd");

        if (savedInstanceState == null) {
            originalLogEmailInfo = args.getParcelable("logEmailInfo");
            userLogEmailInfo = originalLogEmailInfo.clone();
        } else {
            originalLogEmailInfo =
                    savedInstanceState.getParcelable("savedOriginalLogEmailInfo");
            userLogEmailInfo =
                    savedInstanceState.getParcelable("savedUserSetLogEmailInfo");
            whoIdRecordName = savedInstanceState.getString("savedWhoIdRecordName");
            whatIdRecordName = savedInstanceState.getString("savedWhatIdRecordName");
            whoIdRecordType = savedInstanceState.getString("savedWhoIdRecordType");
            whatIdRecordType = savedInstanceState.getString("savedWhatIdRecordType");
            whatIdSet = savedInstanceState.getBoolean("savedWhatIdSet");
        }
    }

    /**
     * Example: with 2 of 5 attachments chosen, the row shows the count string formatted with 2 and
     * 5. The count view is assigned only when onCreateView shows the attachments row.
     */
    public void setAttachmentIds(long[] ids) {
        userLogEmailInfo.setAttachmentIds(ids);
        int selectedAttachmentIds = (ids != null) ? ids.length : 0;
        int totalAttachmentIds = (attachmentIds != null) ? attachmentIds.length : 0;
        attachmentsCountView.setText(getString(R.string.ats_attachments_selected_count,
                selectedAttachmentIds, totalAttachmentIds));
    }

    /**
     * At least one of WhoId or WhatId must be set; otherwise a non-cancelable message is shown and
     * false is returned.
     */
    public boolean validateRecipients() {
        if (userLogEmailInfo.getWhoId() == null
                && userLogEmailInfo.getWhatId() == null) {
            DialogFragment dialog = MessageDialogFragment.newButtonDialog(
                    null, getString(R.string.ats_empty_fields),
                    getString(R.string.button_okay), null, null);
            dialog.setCancelable(false);
            dialog.show(getFragmentManager(), null);

            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView: savedInstanceState=" + (savedInstanceState != null));
        View view = inflater.inflate(R.layout.fragment_crm_add, container, false);

        // Email Information
        setupHeading(view, R.id.emailInformation, R.string.ats_email_information);
        // Subject
        View subject = view.findViewById(R.id.subject);
        subject.findViewById(R.id.sectionFieldDivider).setVisibility(View.GONE);
        ((TextView) subject.findViewById(R.id.sectionFieldLabelText)).setText(
                R.string.ats_subject);
        subjectEditView = (TextView) subject.findViewById(R.id.sectionFieldEditText);
        // Gives the subject field its own id, distinct from the sectionFieldEditText id that the
        // person and record rows also use.
        subjectEditView.setId(R.id.ats_subject);
        subjectEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Guards against a text change arriving when no working copy has been set yet.
                if (userLogEmailInfo != null) {
                    userLogEmailInfo.setSubject(editable.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start,
                                          int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before,
                                      int count) {
                // Do nothing
            }
        });
        // Setting the text fires the watcher above, so the working copy's subject becomes the
        // original subject.
        subjectEditView.setText(originalLogEmailInfo.getSubject());
        subjectEditView.setHint(R.string.no_subject);
        // Related to
        setupHeading(view, R.id.relatedTo, R.string.ats_related_to);
        // WhoId
        View whoId = view.findViewById(R.id.whoId);
        whoId.setOnClickListener(this);
        whoId.findViewById(R.id.sectionFieldDivider).setVisibility(View.GONE);
        whoIdLabelView = (TextView) whoId.findViewById(R.id.sectionFieldLabelText);
        whoIdLabelView.setText(R.string.ats_person);
        whoIdEditView = (TextView) whoId.findViewById(R.id.sectionFieldEditText);
        // WhatId
        whatIdContainer = view.findViewById(R.id.whatId);
        whatIdContainer.setOnClickListener(this);
        whatIdLabelView = (TextView) whatIdContainer.findViewById(R.id.sectionFieldLabelText);
        whatIdLabelView.setText(R.string.ats_record);
        whatIdEditView = (TextView) whatIdContainer.findViewById(R.id.sectionFieldEditText);

        // Attachments
        int availableAttachmentCount = (attachmentIds != null) ? attachmentIds.length : 0;
        // The attachments section appears only when the plan permission is not OFF and at least
        // one attachment is available.
        if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.EMAIL_ATTACHMENTS)
                != Plan.PermissionValue.OFF && availableAttachmentCount > 0) {
            setupHeading(view, R.id.attachmentsHeader, R.string.ats_attachments).setVisibility(View.VISIBLE);
            View attachContainer = setupSettingFieldNoText(view, R.id.attachments, R.string.ats_attachments, true);
            attachContainer.setOnClickListener(this);
            attachContainer.setVisibility(View.VISIBLE);
            attachmentsCountView = (TextView) attachContainer.findViewById(R.id.sectionFieldEditText);

            int selectedAttachmentCount = (userLogEmailInfo.getAttachmentIds() != null)
                    ? userLogEmailInfo.getAttachmentIds().length : 0;
            attachmentsCountView.setText(getString(R.string.ats_attachments_selected_count,
                    selectedAttachmentCount, availableAttachmentCount));
        }

        // Do not add prospect
        if (doNotAddEnabled) {
            doNotAddView = view.findViewById(R.id.doNotAdd);
            doNotAddView.setOnClickListener(this);
            if (userLogEmailInfo.getWhoId() == null && userLogEmailInfo.getWhatId() == null) {
                doNotAddView.setVisibility(View.GONE);
            } else {
                doNotAddView.setVisibility(View.VISIBLE);
            }
        }

        // Progress indicator shown while records load
        progressView = view.findViewById(R.id.crmLoadRecordProgress);

        // Add the custom field / activity type section
        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag check avoids adding a second custom-fields fragment when the child manager has
        // already restored one after recreation.
        if (fragmentManager.findFragmentByTag("fragmentTagCustomFields") == null) {
            TaskCustomFieldsFragment logEmailCustomFragment = TaskCustomFieldsFragment.newInstance(
                    userLogEmailInfo.getCustomRecordTypeId(),
                    userLogEmailInfo.getCustomFields());
            fragmentManager.beginTransaction().add(R.id.customFields, logEmailCustomFragment,
                    "fragmentTagCustomFields").commit();
        }

        return view;
    }
}
