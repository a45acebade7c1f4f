/*
 * Lets the user pick a task record type and edit the custom fields from that type's layout; the
 * values come back as JSON through getCustomFields. The record types come from CrmDatabaseManager.
 * Layouts are cached in layoutCache by position in that list, and when one is missing it is
 * requested through CrmServiceTask.requestObjectDescribe while a progress view shows. The reply
 * comes to onLayoutReceived, which caches and loads the layout and then applies any field values
 * still waiting in savedCustomFields. A picker activity returns a new index through
 * onActivityResult, and the index and field values are kept across recreation in the saved state.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.OptionGroup;

public class TaskCustomFieldsFragment extends BaseFieldEditorFragment implements
        View.OnClickListener {
    @SuppressWarnings("unused")
    private static final String TAG = TaskCustomFieldsFragment.class.getSimpleName();
    private TextView recordTypeLabelView;
    private RecyclerView recyclerView;
    private View progressView;
    private List<ConfigRecordType> recordTypes;
    /**
     * Index into recordTypes and also the key used in layoutCache.
     */
    private int selectedIndex;
    /**
     * Keyed by position in recordTypes, not by record type id, so entries only hold for the
     * current list; onConfigReceived clears it when the list is reloaded.
     */
    private SparseArray<ConfigLayout> layoutCache;
    /**
     * Field values waiting for a layout to arrive; onLayoutReceived applies them once and then
     * sets this to null.
     */
    private JSONObject savedCustomFields;

    /**
     * Saved state takes priority over the arguments. A saved index past the end of the reloaded
     * list resets to 0 and ignores the saved fields, e.g. index 3 with only 2 types gives index 0
     * and no values.
     */
    private void restoreState(Bundle savedInstanceState) {
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getContext());
        recordTypes = dbManager.getConfigRecordTypes("task", true);
        if (savedInstanceState != null) {
            selectedIndex = savedInstanceState.getInt("savedRecordTypeIndex", 0);
            if (selectedIndex < recordTypes.size()) {
                try {
                    savedCustomFields = new JSONObject(savedInstanceState.getString("savedFields"));
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                selectedIndex = 0;
            }
        }
        else {
            Bundle args = getArguments();
            String customRecordTypeId = args.getString("argCustomRecordTypeId");
            // With no record type id, the first type is used, and any field JSON in the arguments
            // is not read.
            if (customRecordTypeId == null) {
                selectedIndex = 0;
                return;
            }

            // If no type matches the id, selectedIndex stays 0 and the supplied fields are
            // ignored.
            for (int i = 0, size = recordTypes.size(); i < size; i++) {
                ConfigRecordType type = recordTypes.get(i);
                if (type.getRecordTypeId().equals(customRecordTypeId)) {
                    selectedIndex = i;
                    String customFieldJson = args.getString("argCustomFields");
                    if (customFieldJson != null) {
                        try {
                            savedCustomFields = new JSONObject(customFieldJson);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
            }
        }
    }

    public static TaskCustomFieldsFragment newInstance() {
        return newInstance(null, null);
    }

    public static TaskCustomFieldsFragment newInstance(String customRecordTypeId,
            JSONObject customFields) {
        TaskCustomFieldsFragment fragment = new TaskCustomFieldsFragment();
        Bundle args = new Bundle();
        // The arguments hold mode 1, the record type id (which may be null) and, only when fields
        // are given, their JSON as a string.
        args.putInt("mode", 1);
        args.putString("argCustomRecordTypeId", customRecordTypeId);
        if (customFields != null) {
            args.putString("argCustomFields", customFields.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds one option group whose labels follow recordTypes order, so the returned index maps
     * straight back into recordTypes; request code 1 is handled in onActivityResult.
     */
    private void showLayoutPicker() {
        String[] options = new String[recordTypes.size()];
        for (int i = 0; i < recordTypes.size(); i++) {
            options[i] = recordTypes.get(i).getLabel();
        }
        OptionGroup[] optionGroups = new OptionGroup[] {
            new OptionGroup(getString(R.string.crm_select_layout), options)
        };
        Intent intent = new Intent(getContext(), SimpleOptionsActivity.class);
        intent.putExtra("extraTitle", getActivityTitle().toString());
        intent.putExtra("extraTitleBackground", 2);
        intent.putExtra("extraOptionsArray", optionGroups);
        intent.putExtra("extraSelectionIndex", selectedIndex);
        startActivityForResult(intent, 1);
    }

    @Override
    protected boolean canEditFields() {
        ConfigLayout layout = layoutCache.get(selectedIndex);
        return layout != null;
    }

    @Override
    void onLayoutEdited() {
        ConfigLayout layout = layoutCache.get(selectedIndex);
        if (layout != null) {
            CrmDatabaseManager dbManager =
                    CrmDatabaseManager.getInstance(getContext());
            layout = dbManager.getConfigLayout("task", layout.getLayoutId());
            ConfigRecordType recordType = recordTypes.get(selectedIndex);
            layoutCache.put(selectedIndex, layout);
            JSONObject customFields = getCustomFields();
            loadLayout(recordType.getRecordTypeId(), layout);
            applyFieldValues(customFields);
        }
        else {
            CrmServiceTask.requestObjectDescribe(getContext(), "ci__ats",
                    recordTypes.get(selectedIndex).getRecordTypeId());
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list means the record types have not been loaded yet, so the task object fields
        // are requested from the service.
        if (!recordTypes.isEmpty()) {
            ConfigRecordType recordType = recordTypes.get(selectedIndex);
            recordTypeLabelView.setText(recordType.getLabel());
            ConfigLayout layout = layoutCache.get(selectedIndex);
            if (layout != null) {
                // The layout is only reloaded when the inherited recordTypeId differs, so a plain
                // resume keeps the fields already shown and the user's input.
                if (!recordType.getRecordTypeId().equals(recordTypeId)) {
                    loadLayout(recordType.getRecordTypeId(), layout);
                }
            }
            else {
                CrmServiceTask.requestObjectDescribe(getContext(), "ci__ats",
                        recordType.getRecordTypeId());
                progressView.setVisibility(View.VISIBLE);
            }
        }
        else {
            CrmServiceTask.requestObjectFields(getContext(), "task");
        }
    }

    @Override
    void openFieldSelector() {
        ConfigLayout layout = layoutCache.get(selectedIndex);
        if (layout != null) {
            // Does nothing until the current layout is cached.
            openEditLayout(layout.getId(), true);
        }
    }

    @Override
    void openPhone(String name, String phoneNumber) {
    }

    @Override
    void openReferenceLookup(ConfigSectionField lookupField, String recordType, String recordId,
            String recordName) {
        // Opens search in selection mode with the current value; request code 2 is not handled
        // here and goes to super.onActivityResult through the default case.
        Intent searchIntent = new Intent(getContext(), CrmSearchActivity.class);
        searchIntent.putExtra("extraIsShowing", true);
        searchIntent.putExtra("extraRecordId", recordId);
        searchIntent.putExtra("extraRecordName", recordName);
        searchIntent.putExtra("extraSearchDefaultRecordType", recordType);
        searchIntent.putExtra("extraConfigSectionFieldId", lookupField.getId());
        searchIntent.putExtra("extraReturnSelection", true);
        startActivityForResult(searchIntent, 2);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // restoreState reads both values back; the fields are stored as a JSON string.
        savedInstanceState.putInt("savedRecordTypeIndex", selectedIndex);
        savedInstanceState.putString("savedFields", getCustomFields().toString());
    }

    public JSONObject getCustomFields() {
        return toJson();
    }

    public String getSelectedRecordTypeId() {
        // The list must not be empty, since the current index is read directly from it.
        return recordTypes.get(selectedIndex).getRecordTypeId();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra means index 0; choosing the index already selected changes
                    // nothing.
                    int newIndex = data.getIntExtra("resultSelectionIndex", 0);
                    if (selectedIndex != newIndex) {
                        selectedIndex = newIndex;
                        ConfigRecordType recordType = recordTypes.get(newIndex);
                        recordTypeLabelView.setText(recordType.getLabel());
                        ConfigLayout layout = layoutCache.get(newIndex);
                        if (layout != null) {
                            loadLayout(recordType.getRecordTypeId(), layout);
                        }
                        else {
                            CrmServiceTask.requestObjectDescribe(getContext(),
                                    "ci__ats", recordType.getRecordTypeId());
                            // The old type's fields are cleared so they don't stay visible while
                            // the new layout is loading.
                            clearLayout();
                            progressView.setVisibility(View.VISIBLE);
                        }
                        // The options menu is refreshed because canEditFields depends on whether
                        // the new index has a cached layout.
                        getActivity().supportInvalidateOptionsMenu();
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layouts:
                showLayoutPicker();
                break;
        }
    }

    @Override
    public void onConfigReceived(int status, ConfigItem requestedItem) {
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getContext());
        // Reloads the list and resets to the first type. Existing layoutCache entries are dropped
        // because their index keys belong to the old list.
        recordTypes = dbManager.getConfigRecordTypes("task", true);
        layoutCache.clear();
        selectedIndex = 0;
        if (!recordTypes.isEmpty()) {
            ConfigRecordType recordType = recordTypes.get(selectedIndex);
            recordTypeLabelView.setText(recordType.getLabel());
            CrmServiceTask.requestObjectDescribe(getContext(), "ci__ats",
                    recordTypes.get(0).getRecordTypeId());
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLayoutReceived(int status, String recordTypeId, ConfigLayout layout) {
        // Replies that arrive after the fragment has left its activity are dropped before any view
        // is touched.
        if (getActivity() == null) {
            return;
        }

        // Only status -1 caches and loads the layout; any other status shows an error. A layout
        // for a type other than the current selection is dropped, e.g. a late reply for a type the
        // user switched away from.
        if (status == -1) {
            if (recordTypes != null && recordTypes.get(selectedIndex)
                    .getRecordTypeId().equals(recordTypeId)) {
                layoutCache.put(selectedIndex, layout);
                loadLayout(recordTypeId, layout);
                // The pending values are applied once and then cleared, so a later layout load
                // does not overwrite the user's edits.
                if (savedCustomFields != null) {
                    applyFieldValues(savedCustomFields);
                    savedCustomFields = null;
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        }
        else {
            getBaseActivity().showErrorMessage(getString(R.string.dialog_unable_to_load_custom_fields));
        }
        // Runs for every reply that is not dropped, so the progress view is hidden even after an
        // error or a mismatched reply.
        recyclerView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache must exist before onResume and the service callbacks read it.
        layoutCache = new SparseArray<>();
        restoreState(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_fields, container, false);
        setupHeading(view, R.id.header, R.string.ats_custom_fields);

        // Record Type
        View layoutsView = setupSettingFieldNoText(view, R.id.layouts, R.string.ats_layout, true);
        recordTypeLabelView =
                (TextView) layoutsView.findViewById(R.id.sectionFieldEditText);
        layoutsView.setOnClickListener(this);

        // RecyclerView with managed layouts fields
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // dataManager, from the base class, is the adapter that loadLayout and applyFieldValues
        // populate.
        recyclerView.setAdapter(dataManager);

        progressView = view.findViewById(R.id.progress);
        // Stays hidden until a layout request is sent.
        progressView.setVisibility(View.GONE);

        return view;
    }

    @Override
    void onViewCreatedInternal(Bundle savedInstanceState) {
    }
}
