/*
 * Backs a CRM list screen that runs in one of two modes, chosen by listName. In "RelatedList" mode
 * it reads the stored record and its layout configuration, then fills the adapter with one entry
 * per related list the plan allows. For any other name it asks the service to add recordId to that
 * list, then fills the adapter with grouped records once onRelatedListReceived reports the list.
 * Results arrive through the overridden callbacks, each gated by canShowError(status). onCreate
 * reads the fields from the arguments and onCreateView builds the views, so loadList runs only
 * after both, from onResume or updateListIfChanged.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.Column;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRelatedList;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RecordGrouping;
import com.garnelin.cirrusinsight.crm.database.RelatedList;
import com.garnelin.cirrusinsight.crm.database.RelatedListRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.LocaleResolver;
import unnamed.RelatedListAdapter;

/**
 * Shows one of two things. In "RelatedList" mode it shows the related lists configured for a
 * record's layout. Otherwise it shows the records of a single named list. The context passed to
 * onAttach must implement OnCrmListListener.
 */
public class CrmListFragment extends CrmErrorFragment implements
        RelatedListAdapter.OnItemSelectedListener {
    private static final String TAG = CrmListFragment.class.getSimpleName();
    /**
     * Compared to "RelatedList" ignoring case in loadList and getCreateOptions, but with exact
     * case in onRecordReceived. It must not be null once loadList runs, because a switch on a null
     * String throws NullPointerException.
     */
    protected String listName;
    protected String listObject;
    protected String listLabel;
    /**
     * May be null. In that case loadList sends no add request and never shows the progress view.
     */
    protected String recordId;
    protected OnCrmListListener listener;
    protected View progressView;
    protected TextView noRecordsText;
    protected RecyclerView recyclerView;
    protected RelatedListAdapter adapter;
    /**
     * Holds the latest record whose id matches recordId, set by loadRecord or onRecordReceived.
     */
    private Record record;
    private Plan.PermissionValue permissionValue;
    /**
     * Becomes true when loadList sends an add request. The record, layout and related-list
     * callbacks clear it.
     */
    private boolean loading;

    public CrmListFragment() {
    }

    /**
     * Returns null when no config is stored for the type or the config is not createable. The
     * caller simply skips a null result.
     */
    private TypedLabel buildCreateOption(String createType) {
        TypedLabel createOption = null;
        ConfigItem config = CrmDatabaseManager.getInstance(getActivity()).getConfig(createType);
        if (config != null && config.isCreateable()) {
            createOption = new TypedLabel(createType, config.getLabel());
        }
        return createOption;
    }

    /**
     * Uses an exact, case-sensitive match. For example, "cases" falls to the default and is
     * checked against RELATED_LISTS, not CASES_LIST.
     */
    private Plan.Permission getPermissionForList(String listName) {
        Plan.Permission permission;
        switch (listName) {
            case "Cases":
                permission = Plan.Permission.CASES_LIST;
                break;
            case "activities":
                permission = Plan.Permission.ACTIVITIES_LIST;
                break;
            case "opportunitycontactroles":
                permission = Plan.Permission.OPPORTUNITIES_LIST;
                break;
            default:
                permission = Plan.Permission.RELATED_LISTS;
                break;
        }
        return permission;
    }

    /**
     * An empty input leaves the adapter's current items in place, since the clear happens only
     * inside the non-empty branch. Excluded entries and entries whose permission is OFF are
     * skipped, so UPSELL entries are still listed.
     */
    private void populateRelatedLists(List<ConfigRelatedList> configRelatedLists) {
        log("initLists");
        if (configRelatedLists.size() > 0) {
            adapter.clearItems();
            for (ConfigRelatedList configList : configRelatedLists) {
                if (!configList.isExclude()) {
                    Plan.Permission permission = getPermissionForList(configList.getName());
                    Plan.PermissionValue permValue = CrmHelper.getPermissionValue(getActivity(),
                            permission);
                    if (permValue != Plan.PermissionValue.OFF) {
                        adapter.addListItem(configList.getLabel(),
                                configList.getName(), configList.getObject());
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } else {
            log("no config related list items");
        }
    }

    /**
     * Returns true only when no layout is stored and a describe request was sent instead.
     * onLayoutReceived then populates the lists the same way once a layout arrives. Neither caller
     * uses the return value.
     */
    private boolean handleRecordLayout(Record record) {
        boolean requested = false;
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
        ConfigLayout layout = dbManager.getConfigLayout(record);
        if (layout != null) {
            List<ConfigRelatedList> configRelatedLists = dbManager.getConfigRelatedList(layout);
            if (configRelatedLists != null) {
                populateRelatedLists(configRelatedLists);
            }
        } else {
            requested = true;
            CrmServiceTask.requestObjectDescribe(getActivity(), record.getType(),
                    record.getFieldValue("RecordTypeId"));
        }
        return requested;
    }

    /**
     * Checks the permission that matches listName. ON loads the list, UPSELL asks for the
     * permission, and OFF does nothing, so the screen stays as it was.
     */
    private void loadList() {
        log("loadList: mListName = " + listName);

        Plan.Permission permission = getPermissionForList(listName);
        Plan.PermissionValue permValue = CrmHelper.getPermissionValue(getActivity(), permission);

        if (permValue == Plan.PermissionValue.ON) {
            setSubtitle(listLabel);

            if (listName.equalsIgnoreCase("RelatedList")) {
                loadRecord();
                noRecordsText.setVisibility(View.GONE);
            } else {
                // The rows come back through onRelatedListReceived, which also hides the progress
                // view.
                if (recordId != null) {
                    CrmServiceTask.addRecordToList(getActivity(), recordId, listName);
                    setLoading(true);
                }

                // "openactivity" is skipped because getCreateOptions splits it into "event" and
                // "task". Fields are fetched only when no config is stored, so onConfigReceived
                // can later recompute the create options.
                if (listObject != null
                        && !listObject.equalsIgnoreCase("openactivity")) {
                    CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
                    if (dbManager.getConfig(listObject) == null) {
                        CrmServiceTask.requestObjectFields(getActivity(), listObject);
                    }
                }
            }
        } else if (permValue == Plan.PermissionValue.UPSELL) {
            requestPermission(permission);
        }
    }

    /**
     * These bundle keys must match the ones onCreate reads back. Any value may be null.
     */
    public static CrmListFragment newInstance(String listName, String listObject,
                                              String recordId, String listLabel) {
        Bundle args = new Bundle();
        args.putString("listName", listName);
        args.putString("listObject", listObject);
        args.putString("recordId", recordId);
        args.putString("listLabel", listLabel);
        CrmListFragment fragment = new CrmListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Swaps the list and the progress view, so exactly one of the two is visible.
     */
    private void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * When the record is not stored yet, nothing happens here. onRecordReceived handles the record
     * if it arrives later.
     */
    private void loadRecord() {
        log("getRecord: recordId = " + recordId);
        Record record = CrmDatabaseManager.getInstance(getActivity()).getRecord(recordId);
        if (record != null) {
            this.record = record;
            handleRecordLayout(record);
        }
    }

    /**
     * Forwards adapter taps to the host. Without an attached listener the tap is dropped.
     */
    @Override
    public void onListItemSelected(String listLabel, String listName, String listObject) {
        log("onListSelected: listName = " + listName);
        if (listener != null) {
            listener.onListItemSelected(listLabel, listName, listObject);
        } else {
            log("no OnCrmListListener");
        }
    }

    /**
     * Sends the fragment's own listName, not a name taken from the record.
     */
    @Override
    public void onRecordSelected(RelatedListRecord relatedListRecord) {
        log("onRecordSelected: value = " + relatedListRecord.getValue());
        if (listener != null) {
            listener.onRecordItemSelected(listName, relatedListRecord);
        } else {
            log("no OnCrmListListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // permissionValue holds the RELATED_LISTS permission read in onCreate. If it is not ON,
        // loadList is skipped here, even for lists such as "Cases" that loadList checks against a
        // different permission.
        if (permissionValue == Plan.PermissionValue.ON) {
            loadList();
        }
    }

    /**
     * Always empty in "RelatedList" mode, or when CREATE_RECORDS is OFF. For "openactivity" it
     * checks both "event" and "task" and may return zero, one or two options. For any other object
     * it returns at most one option.
     */
    public ArrayList<TypedLabel> getCreateOptions() {
        ArrayList<TypedLabel> createOptions = new ArrayList<>();
        if (!listName.equalsIgnoreCase("RelatedList")) {
            Plan.PermissionValue permValue = CrmHelper.getPermissionValue(getActivity(),
                    Plan.Permission.CREATE_RECORDS);
            if (permValue != Plan.PermissionValue.OFF) {
                if (listObject != null) {
                    String[] listObjects;
                    if ("openactivity".equalsIgnoreCase(listObject)) {
                        listObjects = new String[] { "event", "task" };
                    } else {
                        listObjects = new String[] { listObject };
                    }

                    for (String object : listObjects) {
                        TypedLabel createOption = buildCreateOption(object);
                        if (createOption != null) {
                            createOptions.add(createOption);
                        }
                    }
                }
            }
        }
        return createOptions;
    }

    public String getListName() {
        return listName;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        log("onActivityCreated");

        // Falls back to Locale.US when no account info is stored. This relies on onCreateView
        // having already created the adapter.
        Locale locale = Locale.US;
        AccountInfo accountInfo = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
        if (accountInfo != null) {
            locale = LocaleResolver.resolveLocale(accountInfo.getLocale());
        }
        adapter.setLocale(locale);
    }

    public boolean isOpenActivity() {
        return "openactivity".equalsIgnoreCase(listObject);
    }

    @Override
    public void onConfigReceived(int status, ConfigItem config) {
        log("onConfigReceived");

        if (canShowError(status)) {
            List<TypedLabel> createOptions = getCreateOptions();
            listener.onCreateOptionsChanged(config.getObject(),
                    createOptions.size() > 0);
        }
    }

    @Override
    public void onLayoutReceived(int status, String objectName, ConfigLayout configLayout) {
        log("onLayoutReceived");

        if (canShowError(status)) {
            if (configLayout != null) {
                CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
                List<ConfigRelatedList> configRelatedLists = dbManager
                        .getConfigRelatedList(configLayout);
                if (configRelatedLists != null) {
                    populateRelatedLists(configRelatedLists);
                } else {
                    log("onLayoutReceived: no related list");
                }
            } else {
                log("onLayoutReceived: no layout");
            }
        } else {
            log("onLayoutReceived: status = " + status);
        }
        // Runs whatever the status, so a failed layout request still hides the progress view.
        if (loading) setLoading(false);
    }

    @Override
    public void onRecordReceived(int status, Record record) {
        // Returns before clearing loading.
        if (permissionValue != Plan.PermissionValue.ON) return;
        if (canShowError(status)) {
            if (record != null) {
                log("onRecordReceived: recordType = " + record.getType());
                // Ids are compared ignoring case. A record with any other id is only logged and
                // changes nothing.
                if (recordId != null && recordId.equalsIgnoreCase(record.getRecordId())) {
                    this.record = record;
                    if (listName.equals("RelatedList")) {
                        handleRecordLayout(this.record);
                    }
                } else {
                    log("onRecordReceived: recordId = " + record.getRecordId());

                }
            } else {
                log("onRecordReceived: no record");
            }
        } else {
            log("onRecordReceived: status = " + status);
        }
        if (loading) setLoading(false);
    }

    /**
     * Rows are rebuilt only when the reported name matches this list, ignoring case. Otherwise the
     * adapter keeps its items.
     */
    @Override
    public void onRelatedListReceived(int status, String listName) {
        if (canShowError(status)) {
            if (this.listName != null && this.listName.equalsIgnoreCase(listName)) {
                log("onRelatedListReceived: listName = " + listName);
                CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getActivity());
                RelatedList relatedList = dbManager.getRelatedList(recordId, this.listName);
                if (relatedList != null) {
                    adapter.clearItems();
                    List<Column> columns = relatedList.getColumns();
                    for (RecordGrouping grouping : dbManager.getRecordGroupings(relatedList)) {
                        List<RelatedListRecord> listRecords = dbManager.getRecords(grouping,
                                listName.equalsIgnoreCase("Cases"));
                        adapter.setGrouping(grouping.getName(), grouping.getLabel(),
                                listRecords);
                        // When the related list has no columns of its own, each grouping's columns
                        // are set every time. Otherwise the shared columns are set only for a
                        // grouping the adapter does not report having.
                        if (columns.isEmpty()) {
                            adapter.setGroupingColumns(grouping.getName(),
                                    grouping.getColumns());
                        } else if (!adapter.hasGrouping(grouping.getName())) {
                            adapter.setGroupingColumns(grouping.getName(), columns);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    log("no related list for listName = " + this.listName);
                }
            }
        }

        // Runs for every status and every list name. The empty-state text shows only when the
        // adapter ends with zero items.
        setLoading(false);

        int noRecordEmptyText = adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE;
        noRecordsText.setVisibility(noRecordEmptyText);
    }

    /**
     * Reloads only when the name differs, ignoring case. For example, "Cases" to "cases" with a
     * new recordId returns false and keeps the old recordId. This field must not be null, or
     * equalsIgnoreCase throws NullPointerException.
     */
    public boolean updateListIfChanged(String listName, String recordId, String objectName,
                                       String listLabel) {
        boolean updated = false;
        if (!this.listName.equalsIgnoreCase(listName)) {
            this.listName = listName;
            this.recordId = recordId;
            this.listObject = objectName;
            this.listLabel = listLabel;
            updated = true;
            loadList();
        }
        return updated;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (OnCrmListListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString()
                    + " must implement " + OnCrmListListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recordId = getArguments().getString("recordId");
        listName = getArguments().getString("listName");
        listObject = getArguments().getString("listObject");
        listLabel = getArguments().getString("listLabel");
        log("onCreate: mListName = " + listName);

        // Read only here, so a permission change takes effect only when a new fragment is created.
        permissionValue = CrmHelper.getPermissionValue(getActivity(),
                Plan.Permission.RELATED_LISTS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        log("onCreateView");
        // Creates the adapter that onActivityCreated later gives a locale, and that every callback
        // fills.
        View parentView = inflater.inflate(R.layout.fragment_crm_list, container, false);
        recyclerView = (RecyclerView) parentView.findViewById(R.id.crmRecordRecyclerView);
        recyclerView.setHasFixedSize(false);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new RelatedListAdapter(getActivity());
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        noRecordsText = (TextView) parentView.findViewById(R.id.crmNoRecordsText);
        progressView = parentView.findViewById(R.id.crmLoadRecordProgress);
        return parentView;
    }

    /**
     * Has an empty body, so log messages are discarded.
     */
    private static void log(String message) {
    }

    /**
     * The hosting context must implement these; onAttach enforces it.
     */
    public interface OnCrmListListener {

        void onListItemSelected(String listLabel, String listName,
                                String listObject);
        void onRecordItemSelected(String listName,
                                  RelatedListRecord relatedListRecord);
        void onCreateOptionsChanged(String objectName, boolean hasCreateOptions);
    }
}
