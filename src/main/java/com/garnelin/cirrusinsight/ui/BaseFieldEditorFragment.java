/*
 * Turns a configured CRM layout into an editable list of record fields and opens a suitable editor
 * when the user taps one: picklist dialogs, a date/time picker, a reference lookup, phone, email
 * or URL. loadLayout fills the SectionFieldAdapter and caches picklist options by lower-cased
 * field name. applyFieldValues loads record values, and toJson writes them back out.
 * currentFieldName records the tapped field, and every later dialog, picker or activity-result
 * callback writes to that field. currentAdapter holds the options of the open picklist, and the
 * single-choice, multi-choice and default-value code all read it. initDataManager must run
 * (onCreate does this) before any other method touches dataManager.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigPicklist;
import com.garnelin.cirrusinsight.crm.database.ConfigPicklistItem;
import com.garnelin.cirrusinsight.crm.database.ConfigSection;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Record;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CrashReporter;
import unnamed.DateTimePickerDialog;
import unnamed.DateUtils;
import unnamed.LocaleResolver;
import unnamed.ObjectNameResolver;
import unnamed.SectionFieldAdapter;

/**
 * Provides common functionality for fragments that display an editable list of fields from a CRM
 * record as defined by a config layout.</p>
 * 
 * When the user taps on a field the fragment attempts to provide the best editor based on the
 * field type.</p>
 */
public abstract class BaseFieldEditorFragment extends CrmErrorFragment
        implements SectionFieldAdapter.OnFieldClickListener, DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener, DateTimePickerDialog.DateTimeListener {
    
    /**
     * Tag used for debug logging and for the crash-reporter warnings raised when a controlling
     * picklist has no options.
     */
    private static final String logTag = BaseFieldEditorFragment.class.getSimpleName();
    
    /**
     * Field name treated as the person reference; toJson also uses it as a JSON key and may copy
     * its value under ContactId or LeadId.
     */
    protected static final String extraPersonId = "PersonId";
    /**
     * JSON key under which toJson stores the layout's record type id, when one is set.
     */
    protected static final String extraRecordTypeId = "RecordTypeId";
    
    /**
     * Bundle key that keeps currentFieldName across recreation, so a date picker still open after
     * rotation writes to the right field.
     */
    private static final String savedDateFieldName = "savedFieldName";
    
    /**
     * Holds the displayed fields and their values, the edit/view mode and the changed flag; nearly
     * every method reads or writes through it.
     */
    protected SectionFieldAdapter dataManager;
    /**
     * Filled by loadLayout from each non-excluded section; resolveRecordIdFieldName only looks for
     * ContactId or LeadId in this list.
     */
    protected List<ConfigSectionField> sectionFields; // hidden required fields
    /**
     * Name of the field last tapped; dialog, picker, clear and lookup callbacks all write to this
     * field.
     */
    protected String currentFieldName;
    protected String recordTypeId;
    /**
     * Options of non-dependent picklists, built once per layout and keyed by field name
     * lower-cased with Locale.US.
     */
    protected HashMap<String, ArrayAdapter<PicklistOption>> picklistAdapters;
    /**
     * Unfiltered items of dependent picklists under the same key; they are filtered only when an
     * adapter is built from them.
     */
    protected HashMap<String, List<ConfigPicklistItem>> dependentPicklistItems;
    /**
     * Options of the picklist now being edited or defaulted; the DialogInterface callbacks index
     * into it using the dialog's position.
     */
    protected ArrayAdapter<PicklistOption> currentAdapter;
    /**
     * Working set of checked values while a multi-choice dialog is open, seeded from the initial
     * checked states and saved on OK.
     */
    protected List<String> selectedValues;
    
    protected boolean showSectionHeaders;

    // locale of the CRM account, US if unknown
    protected Locale locale;
    
    /**
     * Layout most recently passed to loadLayout; clearLayout sets it to null.
     */
    protected ConfigLayout layout;
    
    protected boolean customFieldsOnly;
    
    /**
     * Writes a message at debug level under logTag.
     */
    private static void logDebug(String message) {
        Log.d(logTag, message);
    }
    
    /**
     * Resolves the account's locale, falling back to Locale.US when no account info is stored, so
     * the adapter formats values for the CRM account rather than the device. Registers this
     * fragment as the field click listener so taps reach onFieldClicked.
     */
    protected void initDataManager(Context context, int mode) {
        logDebug("initAdapter");
        
        AccountInfo accountInfo = CrmDatabaseManager.getInstance(context).getAccountInfo();
        locale = accountInfo != null
                ? LocaleResolver.resolveLocale(accountInfo.getLocale()) : Locale.US;
        dataManager = new SectionFieldAdapter(context);
        dataManager.setLocale(locale);
        dataManager.setMode(mode);
        dataManager.setFieldClickListener(this);
    }
    
    /**
     * Starts with empty caches and builds the data manager from the required "mode" argument,
     * which means getArguments must not be null. On recreation it restores the tapped field name
     * and gives the new fragment instance to a date picker that is still showing, because that
     * picker would otherwise keep calling back into the old instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // true if edit only custom fields, false if edit entire layout
        customFieldsOnly = true;
        
        showSectionHeaders = false;
        
        dependentPicklistItems = new HashMap<String, List<ConfigPicklistItem>>();
        picklistAdapters = new HashMap<String, ArrayAdapter<PicklistOption>>();
        sectionFields = new ArrayList<ConfigSectionField>();
        
        int mode = getArguments().getInt("mode");
        initDataManager(getContext(), mode);
        
        if (savedInstanceState != null) {
            currentFieldName = savedInstanceState.getString(savedDateFieldName);
            
            // add DateTimePickerDialog listener to the current fragment if one is already displayed
            
            Fragment fragment = getFragmentManager().findFragmentByTag("fragmentTagDateTimePicker");
            // The tag must match the one used in showDatePicker, or a picker restored after
            // rotation loses its listener.
            if (fragment != null && fragment instanceof DateTimePickerDialog) {
                ((DateTimePickerDialog) fragment).setListener(this);
            }
        }
    }
    
    /**
     * Adds the crm_fields menu and tints its icons.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.crm_fields, menu);
        tintMenuIcons(menu);
    }

    /**
     * Enables the edit-fields item only when canEditFields allows it; a menu without that item is
     * left alone.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.menu_edit_fields);
        if (item != null) {
            item.setEnabled(canEditFields());
        }
    }
    
    /**
     * Only the edit-fields item is handled here and opens the field selector; every other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        if (itemId != R.id.menu_edit_fields) {
            return super.onOptionsItemSelected(item);
        } else {
            openFieldSelector();
            return true;
        }
    }

    /**
     * @return true if the edit fields menu item is enabled, false otherwise
     */
    protected boolean canEditFields() {
        // Subclasses override this to disable the edit-fields menu item.
        return true;
    }

    /**
     * A field is shown only if it is not excluded, its edit or view flag matches the current mode,
     * and, when customFieldsOnly is set, it is custom. For example, a custom field with editMode
     * false is hidden in edit mode but may still appear in view mode.
     */
    private boolean isFieldVisible(ConfigSectionField field) {
        return !field.isExclude() && (dataManager.isEditMode()
                ? field.isEditMode() : field.isViewMode())
                && (!customFieldsOnly || field.isCustom());
    }
    
    /**
     * Implemented by subclasses for reference fields; a result delivered with request code 2 is
     * written to the current field through setLookupValue.
     */
    abstract void openReferenceLookup(ConfigSectionField field, String referenceType, String value, String label);
    
    /**
     * Called with the record name and the number when a phone field is tapped.
     */
    abstract void openPhone(String name, String value);

    /**
     * Triggered from the edit-fields menu item.
     */
    abstract void openFieldSelector();
    
    /**
     * Called from onActivityCreated, after the superclass has finished its own setup.
     */
    abstract void onViewCreatedInternal(Bundle savedInstanceState);
    
    /**
     * Called when the layout editor started by openEditLayout returns RESULT_OK.
     */
    abstract void onLayoutEdited();
    
    /**
     * Rebuilds the field list from a layout. For each non-excluded section it collects the hidden
     * required fields, adds the visible fields, and caches picklist data for each visible picklist
     * or multipicklist. Defaults are applied last, because applyDefaultPicklistValues reads the
     * fields already added to dataManager. The picklist maps are not cleared here, so an entry is
     * replaced only when the new layout caches the same field name.
     */
    protected void loadLayout(String layoutRecordTypeId, ConfigLayout configLayout) {
        recordTypeId = layoutRecordTypeId;
        layout = configLayout;
        
        dataManager.clearItems();
        sectionFields.clear();
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getContext());
        
        for (ConfigSection section : layout.getSections()) {
            
            if (section.isExclude()) {
                continue;
            }
            
            // hidden required fields are collected separately
            
            sectionFields.addAll(dbManager.getHiddenRequiredConfigSectionFields(section));
            
            List<ConfigSectionField> editableFields = new ArrayList<ConfigSectionField>();
            
            for (ConfigSectionField field : section.getFields()) {
                
                if (!isFieldVisible(field)) {
                    continue;
                }
                
                editableFields.add(field);
                
                String fieldType = field.getType();
                
                if (!fieldType.equals("picklist") && !fieldType.equals("multipicklist")) {
                    continue;
                }
                
                // cache picklist items by field name for generating picklist editor
                
                String fieldName = field.getName();
                // The picklist list for the layout is fetched again for each picklist field, and
                // the first entry whose name matches case-insensitively is used; the break below
                // stops the search there.
                List<ConfigPicklist> configPicklists = dbManager.getConfigPicklists(layout);
                
                for (ConfigPicklist configPicklist : configPicklists) {
                    
                    if (!configPicklist.getName().equalsIgnoreCase(fieldName)) {
                        continue;
                    }

                    List<ConfigPicklistItem> configItems = dbManager.getConfigPicklistItems(
                            configPicklist);
                    
                    // cache picklist items by field name in a map for lookup
                    
                    String key = fieldName.toLowerCase(Locale.US);
                    
                    if (field.isDependentPicklist()) {
                        // dependent picklist items are filtered when the editor is opened
                        dependentPicklistItems.put(key, configItems);
                    } else {
                        // Built once here, so non-dependent options stay fixed until the next
                        // loadLayout.
                        ArrayAdapter<PicklistOption> adapter = createPicklistAdapter(field,
                                configItems);
                        picklistAdapters.put(key, adapter);
                    }
                    
                    break;
                }
            }
            
            // Sections with no visible fields add nothing. Without headers, fields from all
            // sections are appended into one flat list.
            if (!editableFields.isEmpty()) {
                if (showSectionHeaders) {
                    dataManager.addSection(section.getHeading(), section.isShowHeader(),
                            editableFields);
                } else {
                    dataManager.addFields(editableFields);
                }
            }
        }
        
        applyDefaultPicklistValues();
    }
    
    /**
     * Pre-selects a default option for each non-dependent single picklist that has no value yet.
     * It loads the field's adapter into currentAdapter and asks indexOfSelectedValue(null), which
     * returns the first default item. A field with no cached adapter or no default gets -1 and is
     * left empty. Multipicklists are not covered, because only fields of type "picklist" are
     * fetched.
     */
    private void applyDefaultPicklistValues() {
        List<ConfigSectionField> picklistFields = dataManager.getFieldsOfType("picklist");
        
        for (ConfigSectionField configField : picklistFields) {
            
            // skip dependent picklists
            
            if (configField.isDependentPicklist()) {
                continue;
            }

            String fieldName = configField.getName();
            String value = dataManager.getValueByName(fieldName);
            
            if (value != null) {
                continue;
            }

            // if there is no value then apply the default item
            
            currentAdapter = picklistAdapters.get(fieldName.toLowerCase(Locale.US));
            int index = indexOfSelectedValue(null); // finds first default item
            
            if (index >= 0) {
                PicklistOption option = currentAdapter.getItem(index);
                // Uses setFieldValue rather than the marking variant, so filling in defaults does
                // not count as a user change.
                dataManager.setFieldValue(fieldName, option.getValue(), option.getLabel());
            }
        }
    }
    
    /**
     * True when every required field in the data manager has a value.
     */
    public boolean isRequiredMet() {
        return dataManager.allRequiredFilled();
    }
    
    public boolean isEditMode() {
        return dataManager.isEditMode();
    }
    
    public boolean hasChanges() {
        return dataManager.isChanged();
    }

    /**
     * True when at least one field row exists.
     */
    protected boolean hasFields() {
        return dataManager.dataCount() > 0;
    }
    
    /**
     * Drops the layout and its record type as well as the rows; resetFields below clears only the
     * rows.
     */
    protected void clearLayout() {
        recordTypeId = null;
        layout = null;
        dataManager.clearItems();
    }
    
    protected void resetFields() {
        dataManager.clearItems();
    }

    protected void setChanged(boolean value) {
        dataManager.setChanged(value);
    }
    
    /**
     * Records a user-visible change, so hasChanges becomes true.
     */
    protected void setFieldValue(String fieldName, String value, String display) {
        dataManager.setFieldValueAndMarkChanged(fieldName, value, display);
    }

    /**
     * Looks up the option by value, case-insensitively, falling back to the field's last default
     * option when nothing matches. It stores the option's own value and label without marking the
     * record changed. A value that is neither matched nor covered by a default is ignored.
     */
    protected void setPicklistValue(String fieldName, String value) {
        int index = loadAdapterAndFindIndex(fieldName, value);
        
        if (index >= 0) {
            PicklistOption option = currentAdapter.getItem(index);
            String display = option != null ? option.getLabel() : value;
            dataManager.setFieldValue(fieldName, option != null ? option.getValue() : value, display);
        }
    }
    
    /**
     * Does nothing when no field has been tapped, since there is no target field.
     */
    protected void setLookupValue(String id, String name) {
        if (currentFieldName != null) {
            setFieldValue(currentFieldName, id, name);
        }
    }
    
    /**
     * Copies a record's JSON into the fields. A nested object is passed on as reference data. An
     * array is stored as its JSON text, with labels joined for display. A scalar is stored with
     * its picklist label, or a null display when none is found. Missing values and the text "null"
     * (what a JSON null becomes as a string) are skipped. In view mode, rows still empty
     * afterwards are removed.
     */
    protected void applyFieldValues(JSONObject recordJson) {
        Iterator<String> keys = recordJson.keys();
        
        while (keys.hasNext()) {
            String key = keys.next();

            JSONObject nestedJson = recordJson.optJSONObject(key);
            
            if (nestedJson != null) {
                // nested object holds the reference data
                dataManager.setReferenceFieldValue(key, nestedJson);
                continue;
            }
            
            JSONArray jsonArray = recordJson.optJSONArray(key);
            
            if (jsonArray != null) {
                // assume multipicklist
                String display = joinLabels(key, jsonArray);
                dataManager.setFieldValue(key, jsonArray.toString(), display);
                continue;
            }
            
            String value = recordJson.optString(key, null);
            
            if (value == null || value.equalsIgnoreCase("null")) {
                continue;
            }

            String display = getLabelForValue(key, value);
            dataManager.setFieldValue(key, value, display);
        }
        
        if (!dataManager.isEditMode()) {
            // outside edit mode empty fields are removed
            dataManager.removeEmptyItems();
        }
    }
    
    /**
     * Joins the labels of the given values with ", " and skips values that have no label. For
     * example ["a","c"] with labels A and C gives "A, C". A field with no cached adapter gives an
     * empty string.
     */
    private String joinLabels(String fieldName, JSONArray values) {
        StringBuilder valuesBuilder = new StringBuilder();
        if (values != null) {
            int len = values.length();
            for (int i = 0; i < len; i++) {
                String value = values.optString(i);
                valuesBuilder = appendPicklistLabel(valuesBuilder, fieldName, value);
            }
        }
        return valuesBuilder.toString();
    }
    
    /**
     * Builds the save payload: the record type id, then name to value for every row where both are
     * non-null. A row with a relationship name also adds that name mapped to the row's nested
     * JSON. JSON errors on one key are logged and the remaining keys are still written.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        
        if (recordTypeId != null) {
            try {
                result.put(extraRecordTypeId, recordTypeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        int num = dataManager.dataCount();
        
        for (int i = 0; i < num; i++) {
            Object fieldValue = dataManager.getFieldValue(i);
            String fieldName = dataManager.getFieldName(i);
            
            if (fieldName != null && fieldValue != null) {
                
                try {
                    result.put(fieldName, fieldValue);
                    
                    // also store the person id as ContactId or LeadId if the layout has that field
                    if (fieldName.equalsIgnoreCase(extraPersonId) && fieldValue instanceof String) {
                        // For a PersonId of a stored contact this adds ContactId with the same id,
                        // and for any other stored record type LeadId, but only when
                        // resolveRecordIdFieldName finds that name among the hidden required
                        // fields.
                        String name = resolveRecordIdFieldName((String) fieldValue);
                        if (name != null) {
                            result.put(name, fieldValue);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String relName = dataManager.getRelationshipName(i);
                
                if (relName != null) {
                    JSONObject relJson = dataManager.toJson(i);
                    if (relJson != null) {
                        try {
                            result.put(relName, relJson);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } 
        }
        
        return result;
    }
    
    /**
     * Returns "ContactId" when the stored record's type is contact, otherwise "LeadId", and only
     * if a hidden required field has that name. An id with no stored record, or no matching field,
     * gives null.
     */
    private String resolveRecordIdFieldName(String id) {
        String result = null;
        CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getContext());
        Record record = dbManager.getRecord(id);
        
        if (record != null) {
            String name;
            if (record.getType().equalsIgnoreCase("contact")) {
                name = "ContactId";
            } else {
                name = "LeadId";
            }
            
            for (ConfigSectionField field : sectionFields) {
                if (field.getName().equalsIgnoreCase(name)) {
                    result = name;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Loads currentAdapter and shows a dialog for the field. A dependent picklist gets a fresh
     * adapter filtered by the controlling field's current value. Other picklists reuse the adapter
     * cached by loadLayout. Multi-choice dialogs start from the stored JSON array, or from the
     * defaults when there is no value. Single-choice dialogs pre-select the matching or default
     * index, and -1 selects nothing.
     */
    protected void showPicklistDialog(ConfigSectionField field, String value, boolean isMulti) {
        String encodedName = field.getName().toLowerCase(Locale.US);
        
        // dependent picklists require the adapter to filter items before displaying the dialog
        
        if (field.isDependentPicklist()) {
            currentAdapter = createPicklistAdapter(field,
                    dependentPicklistItems.get(encodedName));
        } else {
            currentAdapter = picklistAdapters.get(encodedName);
        }
        
        // create dialog and show
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setTitle(field.getLabel())
                .setNegativeButton(R.string.button_cancel, null);
        
        if (isMulti) {
            CharSequence[] items = toLabelArray(currentAdapter);
            boolean[] checkedItems = buildCheckedStates(value);
            // selectedValues starts as the values of the initially checked items, so defaults are
            // kept unless the user unchecks them.
            selectedValues = getCheckedValues(checkedItems);
            builder.setMultiChoiceItems(items, checkedItems, this);
            builder.setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Multi-choice changes are stored only on OK; Cancel discards selectedValues.
                    savePicklistSelection(selectedValues);
                }
            });
        } else {
            int index = indexOfSelectedValue(value);
            builder.setSingleChoiceItems(currentAdapter, index, this);
        }
        
        AlertDialog dialog = builder.create();
        
        dialog.show();
    }
    
    /**
     * Stores the selection as JSON array text, for example ["a","c"], with "A, C" as the display,
     * and marks the record changed. An empty selection stores "[]" with an empty display.
     */
    private void savePicklistSelection(List<String> selectedValues) {
        JSONArray jsonArray = new JSONArray();
        StringBuilder valuesBuilder = new StringBuilder();
        
        if (selectedValues != null && currentAdapter != null) {
            for (String value : selectedValues) {
                jsonArray.put(value);
                valuesBuilder = appendPicklistLabel(valuesBuilder, currentFieldName, value);
            }
        }
        
        dataManager.setFieldValueAndMarkChanged(currentFieldName, jsonArray.toString(),
                valuesBuilder.toString());
    }
    
    /**
     * Appends the label, preceded by ", " when text already exists, and returns the same builder;
     * a value without a label is left out.
     */
    private StringBuilder appendPicklistLabel(StringBuilder valuesBuilder, String fieldName,
            String value) {
        String label = getLabelForValue(fieldName, value);
        if (label != null) {
            if (valuesBuilder.length() > 0) {
                valuesBuilder.append(", ");
            }
            valuesBuilder.append(label);
        }
        return valuesBuilder;
    }
    
    /**
     * Dispatches on the field type: picklists open a dialog, date and datetime open the picker
     * with the matching pattern, and the rest go to the lookup, phone, email or URL handlers. Any
     * other type does nothing on tap.
     */
    @Override
    public void onFieldClicked(ConfigSectionField field, int position, String recordType, String value,
            String recordName) {
        
        // save current name in order to set field value after picklist search closes
        
        currentFieldName = field.getName();
        
        String fieldType = field.getType();
        
        switch (fieldType) {
        case "picklist":
        case "multipicklist":
            showPicklistDialog(field, value, fieldType.equals("multipicklist"));
            break;
        case "reference":
            openReferenceLookup(field, recordType, value, recordName);
            break;
        case "date":
            // this triggers DateTimePickers
            showDatePicker(value, "yyyy-MM-dd");
            break;
        case "datetime":
            // this triggers DateTimePickers
            showDatePicker(value, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            break;
        case "phone":
            openPhone(recordName, value);
            break;
        case "email":
            openEmail(value);
            break;
        case "url":
            openUrl(value);
            break;
        default:
            // do nothing
            break;
        }
    }
    
    /**
     * Seeds the picker from the stored value, or from the current time when there is no value or
     * it does not parse. The datetime pattern selects the date-and-time picker, and any other
     * pattern selects the date-only one.
     */
    protected void showDatePicker(String value, String pattern) {
        Calendar calendar = Calendar.getInstance();
        
        if (value != null) {
            Date date = DateUtils.parseDate(value, pattern);
            if (date != null) {
                calendar.setTime(date);
            }
        }
        
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        
        DateTimePickerDialog fragment;
        
        if (pattern.equals("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")) {
            fragment = DateTimePickerDialog.newInstanceForDateTime(year, month, day, hour, minute);
        } else {
            fragment = DateTimePickerDialog.newInstanceForDate(year, month, day);
        }
        
        fragment.setListener(this);
        
        // The same tag is searched for in onCreate to reattach this fragment as the listener after
        // recreation.
        final String tag = "fragmentTagDateTimePicker";
        
        fragment.show(getFragmentManager(), tag);
    }

    protected void openEmail(String emailAddress) {
        ObjectNameResolver.composeEmail(getContext(), emailAddress);
    }
    
    protected void openUrl(String url) {
        ObjectNameResolver.openUrl(getContext(), url);
    }
    
    /**
     * Starts the layout editor with request code 3; onActivityResult calls onLayoutEdited only
     * when the editor returns RESULT_OK.
     */
    protected void openEditLayout(long layoutId, boolean isCustom) {
        Intent intent = new Intent(getContext(), EditLayoutActivity.class);
        intent.putExtra("extraConfigLayoutId", layoutId);
        intent.putExtra("extraIsCustomLayout", isCustom);
        startActivityForResult(intent, 3);
    }
    
    /**
     * Clears the current field to an empty string with no display and marks the record changed.
     */
    @Override
    public void onClear() {
        dataManager.setFieldValueAndMarkChanged(currentFieldName, "", null);
    }
    
    /**
     * Request code 3 is the layout editor. Request code 2 carries a chosen record's id and name,
     * which setLookupValue writes to the current field. Results that are not RESULT_OK, and other
     * codes, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 3:
            if (resultCode == Activity.RESULT_OK) {
                onLayoutEdited();
            }
            break;
        case 2:
            if (resultCode == Activity.RESULT_OK) {
                setLookupValue(data.getStringExtra("resultRecordId"),
                        data.getStringExtra("resultRecordName"));
            }
        }
    }
    
    /**
     * Single-choice pick: stores the chosen option and marks the change. If another picklist
     * depends on this one, its value is cleared and it is enabled only when some of its items are
     * valid for the new controlling value. When the new value is not found in the controlling
     * options, the dependent field's enabled state is left as it was. The dialog is dismissed in
     * every case.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (currentAdapter != null) {
            PicklistOption option = currentAdapter.getItem(which);
            dataManager.setFieldValueAndMarkChanged(currentFieldName, option.getValue(),
                    option.getLabel());
            
            ConfigSectionField dependentField = findDependentPicklistField(currentFieldName);
            
            if (dependentField != null) {
                
                // clear dependent picklist item value if it is set
                
                String dependentFieldName = dependentField.getName();
                dataManager.setFieldValueAndMarkChanged(dependentFieldName, null, null);
                
                // disable dependent picklist if no valid values is found
                
                int controllingIndex = indexOfControllingValue(currentFieldName, option.getValue());
                
                if (controllingIndex >= 0) {
                    String dependentFieldKey = dependentFieldName.toLowerCase(Locale.US);
                    List<ConfigPicklistItem> dependentItems = dependentPicklistItems.get(
                            dependentFieldKey);
                    dependentItems = filterValidItems(controllingIndex, dependentItems);
                    dataManager.setFieldEnabled(dependentFieldName, !dependentItems.isEmpty());
                }
            }
        }
        
        dialog.dismiss();
    }
    
    /**
     * Multi-choice toggle: keeps selectedValues in step with the checkboxes until OK saves it.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (currentAdapter != null) {
            PicklistOption option = currentAdapter.getItem(which);
            if (isChecked) {
                selectedValues.add(option.getValue());
            } else {
                selectedValues.remove(option.getValue());
            }
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onViewCreatedInternal(savedInstanceState);
    }
    
    /**
     * Builds the date from the current time, with the year, month and day replaced. A date field
     * stores yyyy-MM-dd. A datetime field stores the full pattern, keeping the current time of day
     * until onTimeSet replaces the hour and minute.
     */
    @Override
    public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        
        String pattern;
        String value;
        String fieldType = dataManager.getFieldType(currentFieldName);
        
        if ("date".equals(fieldType)) {
            pattern = "yyyy-MM-dd";
            value = DateUtils.formatDatePattern(calendar.getTime(), pattern);
        } else {
            pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            value = DateUtils.formatDatePattern(calendar.getTime(), pattern);
        }
        
        logDebug("onDateSelected: fieldName = " + currentFieldName + ", value = " + value);
        dataManager.setFieldValueAndMarkChanged(currentFieldName, value, null);
    }
    
    /**
     * Parses the value already stored for the current field, normally the one onDateSet just
     * wrote, sets its hour and minute, and writes it back. This needs a stored value that parses
     * with the datetime pattern.
     */
    @Override
    public void onTimeSet(int hourOfDay, int minute) {
        Date date = DateUtils.parseDate(dataManager.getValueByName(currentFieldName),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        String dateString = DateUtils.formatDatePattern(calendar.getTime(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        logDebug("onTimeSelected: fieldName = " + currentFieldName + ", value = " + dateString);
        dataManager.setFieldValueAndMarkChanged(currentFieldName, dateString, null);
    }
    
    /**
     * Saves the tapped field name so date picker callbacks after recreation still target it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(savedDateFieldName, currentFieldName);
    }

    /**
     * Wraps picklist items in a single-choice ArrayAdapter. A null list gives an empty adapter.
     * Dependent items are filtered by the controlling field's current value, and all items are
     * kept when that value is unknown.
     */
    private ArrayAdapter<PicklistOption> createPicklistAdapter(ConfigSectionField field,
            List<ConfigPicklistItem> sourceItems) {
        PicklistOption[] options;
        
        if (sourceItems != null) {
            
            // dependent picklist items need to be filtered based on controlling value
            
            if (field.isDependentPicklist()) {
                int index = getControllingIndex(field);
                if (index >= 0) {
                    sourceItems = filterValidItems(index, sourceItems);
                }
            }
            
            // allocate space for picklist options
            
            int len = sourceItems.size();
            options = new PicklistOption[len];
            
            // copy items from source into options array
            
            for (int i = 0; i < len; i++) {
                ConfigPicklistItem item = sourceItems.get(i);
                options[i] = new PicklistOption(item);
            }
        } else {
            options = new PicklistOption[0];
        }
        
        return new ArrayAdapter<PicklistOption>(getContext(), android.R.layout.simple_list_item_single_choice,
                options); 
    }
    
    /**
     * Returns the index of the option whose value matches case-insensitively. With a null value it
     * returns the first default option. Otherwise, with no match, it falls back to the last
     * default option. For options [A default, B, C default]: "b" gives 1, "x" gives 2, null gives
     * 0. With no adapter it returns -1.
     */
    private int indexOfSelectedValue(String value) {
        int result = -1;
        
        if (currentAdapter != null) {
            
            int validItem = -1;
            int len = currentAdapter.getCount();
            
            for (int i = 0; i < len; i++) {
                PicklistOption current = currentAdapter.getItem(i);
                
                // an item matching the value wins
                
                if (value != null && current.getValue().equalsIgnoreCase(value)) {
                    result = i;
                    break;
                }
                
                if (current.isDefault()) {
                    // if item is default and no value is provided, then return item
                    if (value == null) {
                        result = i;
                        break;
                    }
                    validItem = i;
                }
            }
            
            if (result == -1) {
                // if no item matches the value fall back to the last default item
                result = validItem;
            }
        }
        
        return result;
    }

    /**
     * Finds the exact, case-sensitive position of the value in the controlling field's cached,
     * unfiltered adapter. It returns -1 for a null value, no match, or no cached adapter; the
     * missing adapter is also reported as a warning.
     */
    private int indexOfControllingValue(String fieldName, String value) {
        int result = -1;
        
        if (value != null) {
            ArrayAdapter<PicklistOption> adapter = picklistAdapters
                    .get(fieldName.toLowerCase(Locale.US));
            if (adapter != null) {
                int len = adapter.getCount();
                for (int i = 0; i < len; i++) {
                    PicklistOption option = adapter.getItem(i);
                    String optionValue = option.getValue();
                    if (optionValue.equals(value)) {
                        result = i;
                        break;
                    }
                }
            } else {
                CrashReporter.logMessage(Log.WARN, logTag, "no picklist items for " + fieldName);
            }
        }

        return result;
    }
    
    /**
     * Returns -1 when the field names no controlling field; otherwise it looks up the controlling
     * field's current value.
     */
    private int getControllingIndex(ConfigSectionField field) {
        int result = -1;
        
        String controllingFieldName = field.getControllingField();
        
        if (controllingFieldName != null) {
            String controllingValue = dataManager.getValueByName(controllingFieldName);
            result = indexOfControllingValue(controllingFieldName, controllingValue);
        }
        
        return result;
    }
    
    /**
     * Keeps the items whose validFor string has '1' at the controlling index. For example,
     * validFor "0110" is kept for index 1 or 2 and dropped for 0, 3 or any index past the end. A
     * null validFor is always dropped.
     */
    private List<ConfigPicklistItem> filterValidItems(int controllingIndex,
            List<ConfigPicklistItem> picklistItems) {
        List<ConfigPicklistItem> result = new ArrayList<ConfigPicklistItem>();
        
        for (ConfigPicklistItem item : picklistItems) {
            String validFor = item.getValidFor();
            if (validFor != null && controllingIndex < validFor.length()
                    && validFor.charAt(controllingIndex) == '1') {
                result.add(item);
            }
        }
        
        return result;
    }
    
    /**
     * Takes the labels in adapter order, so the dialog positions match currentAdapter positions. A
     * null adapter gives an empty array and the loop does not run.
     */
    private CharSequence[] toLabelArray(ArrayAdapter<PicklistOption> adapter) {
        int len;
        CharSequence[] result;
        
        if (adapter != null) {
            len = adapter.getCount();
            result = new CharSequence[len];
        } else {
            result = new CharSequence[0];
        }
        
        for (int i = 0, count = result.length; i < count; i++) {
            result[i] = adapter.getItem(i).getLabel();
        }
        
        return result;
    }

    /**
     * Marks the options whose value appears, case-insensitively, in the JSON array text. For
     * example ["B"] against [A, B, C] gives false, true, false. Text that is not a JSON array is
     * logged and leaves everything unchecked. A null value checks the default options instead.
     */
    private boolean[] buildCheckedStates(String value) {
        int len;
        boolean[] result;
        
        if (currentAdapter != null) {
            len = currentAdapter.getCount();
            result = new boolean[len];
        } else {
            result = new boolean[0];
        }

        len = result.length;
        
        if (value != null) {
            try {
                JSONArray jsonArray = new JSONArray(value);
                
                for (int i = 0; i < len; i++) {
                    PicklistOption picklistItem = currentAdapter.getItem(i);
                    
                    for (int j = 0; j < jsonArray.length(); j++) {
                        if (picklistItem.getValue()
                                .equalsIgnoreCase(jsonArray.optString(j))) {
                            result[i] = true;
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            for (int i = 0; i < len; i++) {
                PicklistOption picklistItem = currentAdapter.getItem(i);
                if (picklistItem.isDefault()) {
                    result[i] = true;
                }
            }
        }
        
        return result;
    }

    /**
     * Returns the values of the checked positions, read from currentAdapter in order.
     */
    private List<String> getCheckedValues(boolean[] checkedItems) {
        List<String> result = new ArrayList<String>();
        
        if (checkedItems != null) {
            for (int i = 0; i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    result.add(currentAdapter.getItem(i).getValue());
                }
            }
        }
        
        return result;
    }
    
    /**
     * Only picklists with a cached adapter can return a label, so dependent picklists and other
     * field types give null, as does an unmatched value. Matching ignores case.
     */
    private String getLabelForValue(String fieldName, String value) {
        
        if (fieldName != null && value != null) {
            ArrayAdapter<PicklistOption> adapter = picklistAdapters.get(fieldName.toLowerCase(Locale.US));
            if (adapter != null) {
                int len = adapter.getCount();
                for (int i = 0; i < len; i++) {
                    PicklistOption option = adapter.getItem(i);
                    if (option.getValue().equalsIgnoreCase(value)) {
                        return option.getLabel();
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first dependent single picklist whose controlling field matches the name,
     * ignoring case. At most one dependent field is handled per controlling change.
     */
    private ConfigSectionField findDependentPicklistField(String controllingFieldName) {
        ConfigSectionField result = null;
        
        List<ConfigSectionField> picklistFields = dataManager.getFieldsOfType("picklist");
        
        for (ConfigSectionField configSectionField : picklistFields) {
            
            if (configSectionField.isDependentPicklist()) {
                
                String controllingField = configSectionField.getControllingField();
                
                if (controllingFieldName.equalsIgnoreCase(controllingField)) {
                    result = configSectionField;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Loads the picklist adapter of the given field into the current adapter.
     * @param fieldName - the name of the picklist field
     * @param value - the value to look up
     * @return the index of the matching item, or -1 if none is found
     */
    private int loadAdapterAndFindIndex(String fieldName, String value) {
        int result = -1;
        
        List<ConfigSectionField> fieldsOfType = dataManager.getFieldsOfType("picklist");
        
        for (ConfigSectionField field : fieldsOfType) {
            if (field.getName().equalsIgnoreCase(fieldName)) {
                String encodedName = fieldName.toLowerCase(Locale.US);
                // Dependent fields get a new adapter filtered by the controlling value, just as
                // showPicklistDialog builds one.
                if (field.isDependentPicklist()) {
                    currentAdapter = createPicklistAdapter(field,
                            dependentPicklistItems.get(encodedName));
                } else {
                    currentAdapter = picklistAdapters.get(encodedName);
                }
                result = indexOfSelectedValue(value);
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Display copy of a picklist item. The adapter shows toString, which is the label, while the
     * value is what gets stored.
     */
    private static class PicklistOption {
        private String label;
        private String value;
        private boolean isDefault;
        
        PicklistOption(ConfigPicklistItem configPicklistItem) {
            label = configPicklistItem.getLabel();
            value = configPicklistItem.getValue();
            // The item's default flag, which drives the pre-selection in indexOfSelectedValue and
            // buildCheckedStates.
            isDefault = configPicklistItem.IsDefault();
        }
        
        public String getLabel() {
            return label;
        }
        
        public String getValue() {
            return value;
        }
        
        public boolean isDefault() {
            return isDefault;
        }
        
        @Override
        public String toString() {
            return getLabel();
        }
    };
}
