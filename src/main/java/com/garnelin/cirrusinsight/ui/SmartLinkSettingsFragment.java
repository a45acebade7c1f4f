/*
 * Runs the smart link (auto relate) part of a settings screen: a switch, plus a coloured,
 * underlined summary of three rules (order, object type, person type) that opens a picker.
 * onCreate reads the plan permission, and initViews binds the views with the switch disabled.
 * onActivityCreated fills the shared option label arrays from local config, or requests the
 * missing labels, which onConfigReceived fills later; applyPreferences shows stored rules. Switch
 * changes and picker results passed to applySelections are saved through persistRules. Rules
 * greyed out by the org preferences are marked by an alpha of 0.5, which onClick reads back to
 * pick a dialog instead of the picker.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CrashReporter;
import unnamed.MessageDialogFragment;
import unnamed.OptionGroup;

/**
 * Settings section for the smart link (auto relate) rules: a switch plus a summary text that opens
 * the option picker. The context given to onAttach must implement SyncListener, or a
 * ClassCastException is thrown there.
 */
public class SmartLinkSettingsFragment extends OAuthFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    public static final String TAG = SmartLinkSettingsFragment.class.getSimpleName();
    
    protected View smartLinkView;
    protected CompoundButton smartLinkSwitch;
    protected TextView smartLinkText;
    
    /**
     * Plan value for WHAT_ID_RULES, read in onCreate. ON lets the switch save rules, OFF hides the
     * section in initViews, and any other value makes a flip request the permission and revert.
     */
    private Plan.PermissionValue permission;
    
    /**
     * Static, so the labels are shared by every instance in the process and loaded only once. The
     * object and person arrays are parallel to the Preferences.AutoRelateRules option constants,
     * with null marking a label not yet loaded.
     */
    protected static String[] orderOptions;
    protected static String[] objectTypeOptions;
    protected static String[] personTypeOptions;
    
    /**
     * Set when the picker is opened and carried through onSaveInstanceState.
     */
    protected boolean savedSettingsSelected;
    
    /**
     * Format string resource taking order, object type and person type; set in initViews and used
     * by buildSummaryText.
     */
    protected int smartLinkStringId;
    
    /**
     * Current rules; getAutoRelateRules creates a default instance when none has been set.
     */
    protected Preferences.AutoRelateRules autoRelateRules;
    
    /**
     * The hosting context, cast in onAttach; it displays the picker.
     */
    protected SyncListener syncListener;


    
    /**
     * Receives the picker title, the three option groups and the index currently chosen in each;
     * applySelections takes indices back in the same group order.
     */
    public interface SyncListener
    {
        public void showOptions(String title, OptionGroup[] optionGroups, int[] indices);
    }
    

    
    /**
     * Spans only the first occurrence of text, from its index to that index plus its length; for
     * example, text found at 12 with length 4 covers 12 to 16.
     */
    private void applySpan(SpannableString spannableString,
	                       Object what,
	                       String text)
    {
        int index = spannableString.toString().indexOf(text);
        int length = text.length();
        
        spannableString.setSpan(what, index, index+length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    
    
    
    private void applyStyle(SpannableString spannableString,
	                        String text,
	                        int color)
    {
        applySpan(spannableString, new ForegroundColorSpan(color), text);
        applySpan(spannableString, new UnderlineSpan(), text);
    }
    
    
    
    /**
     * Returns null when there are no rules, which clears the text view. Otherwise fills the
     * template with the three rule values, then colours and underlines each value where it first
     * appears.
     */
    private SpannableString buildSummaryText(Preferences.AutoRelateRules rules)
    {
        SpannableString spannableString = null;
        
        if (rules != null)
        {
            int color = ContextCompat.getColor(getActivity(), R.color.crm_text);
            String order = rules.getOrder();
            String objectType = rules.getObjectType();
            String personType = rules.getPersonType();
            String summaryText = getString(smartLinkStringId, order, objectType, personType);
            
            spannableString = new SpannableString(summaryText);
            
            applyStyle(spannableString, order, color);
            applyStyle(spannableString, objectType, color);
            applyStyle(spannableString, personType, color);
        }
        
        return spannableString;
    }
    
    
    
    /**
     * switchChecked is true for active rules and false for rules the org has disabled. In both
     * cases the switch is shown checked, but it is clickable only for active rules, and both views
     * are drawn at alpha 1 or 0.5.
     */
    protected void showRules(Preferences.AutoRelateRules rules, boolean switchChecked)
    {
        // onClick compares the text's alpha with exactly 0.5, so this value must stay in step with
        // that check.
        float alpha = (switchChecked) ? 1f : 0.5f; // transparent
        
        if (smartLinkText != null)
        {
            SpannableString spannableString = buildSummaryText(rules);
            
            smartLinkText.setText(spannableString);
            smartLinkText.setAlpha(alpha);
            smartLinkText.setVisibility(View.VISIBLE);
        }
        
        if (smartLinkSwitch != null)
        {
            // Set to ON must be after the listener has been turned off, otherwise the listener's
            // onCheckedChanged will clober the the values for the smart link text.
            smartLinkSwitch.setOnCheckedChangeListener(null);
            smartLinkSwitch.setChecked(true);
            smartLinkSwitch.setOnCheckedChangeListener(this);
            smartLinkSwitch.setEnabled(true);
            // Greyed-out rules keep the switch on and locked, so the user cannot turn them off
            // here.
            smartLinkSwitch.setClickable(switchChecked);
            smartLinkSwitch.setAlpha(alpha);
        }
    }
    
    
    
    protected void showSmartLinkOptions()
    {
        // Saved in onSaveInstanceState and restored in onActivityCreated, so the flag survives
        // recreation.
        savedSettingsSelected = true;
        
        // The group order (order, object type, person type) matches buildSelections and
        // applySelections, which use indices 0, 1 and 2.
        OptionGroup[] optionGroups = new OptionGroup[] {
           // order
           new OptionGroup(getString(R.string.smart_link_order), orderOptions),
           // object type
           new OptionGroup(getString(R.string.smart_link_object_type), objectTypeOptions),
           // person type
           new OptionGroup(getString(R.string.smart_link_related_to), personTypeOptions),
        };
        
        String title = getString(R.string.smart_link_title);
        
        int[] selections = buildSelections(optionGroups);
        
        syncListener.showOptions(title, optionGroups, selections);
    }
    
    
    
    public void setAutoRelateRules(Preferences.AutoRelateRules rules)
    {
        autoRelateRules = rules;
    }
    
    
    
    /**
     * Applies the picker result. Exactly three indices are needed, and nothing happens before the
     * rules and views exist. Each index is looked up in the Preferences.AutoRelateRules constants,
     * and one out of range leaves that rule unchanged; for example, {1, 9, 0} with fewer than ten
     * object types keeps the current object type. The rules are then redrawn and saved as enabled.
     */
    public void applySelections(int[] selections)
    {
        if (selections != null &&
                selections.length == 3 &&
                autoRelateRules != null &&
                smartLinkText != null)
        {
            String order = optionAt(Preferences.AutoRelateRules.ORDER_OPTIONS, selections[0]);
            if (order != null)
            {
                autoRelateRules.setOrder(order);
            }

            String objectType = optionAt(Preferences.AutoRelateRules.OBJECT_TYPE_OPTIONS, selections[1]);
            if (objectType != null)
            {
                autoRelateRules.setObjectType(objectType);
            }

            String personType = optionAt(Preferences.AutoRelateRules.PERSON_TYPE_OPTIONS, selections[2]);
            if (personType != null)
            {
                autoRelateRules.setPersonType(personType);
            }
            
            SpannableString text = buildSummaryText(autoRelateRules);

            smartLinkText.setText(text);
            
            persistRules(true);
        }
    }
    
    
    
    /**
     * Enabling sends the whole rules object as a JSON preference named auto_relate_rules, while
     * disabling stores the string "false" under the same name. Returns false only when building
     * the JSON throws, and nothing is sent in that case.
     */
    protected boolean persistRules(boolean isChecked)
    {
        boolean retVal = true;
        
        if (isChecked)
        {
            final JSONObject preference = new JSONObject();
            
            try
            {
                preference.put("name", "auto_relate_rules");
                preference.put("value", getAutoRelateRules().toJsonObject());
                
                // toString(3) indents the JSON by three spaces for the log.
                logDebug("enable smart link: " + preference.toString(3));
                
                CrmServiceTask.savePreference(getActivity(), preference.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                CrashReporter.logException(e);
                retVal = false;
            }
        }
        else
        {
            logDebug("disable smart link");
            
            CrmServiceTask.saveStringPreference(getActivity(),
                                                "auto_relate_rules",
                                                Boolean.toString(false));
        }
        
        return retVal;
    }
    
    
    
    /**
     * Shown by onClick when the rules are greyed out.
     */
    protected void showOrgPreferenceDialog()
    {
        MessageDialogFragment dialogFragment = MessageDialogFragment.newButtonDialog(null,
                getString(R.string.dialog_org_preference_message),
                getString(R.string.button_okay),
                null,
                null);
        
        dialogFragment.show(getChildFragmentManager(), "OrgPreferenceDialogFragment");
    }
    
    
    
    /**
     * Shown by onClick while some object or person type labels are still missing.
     */
    protected void showSmartLinkHelpDialog()
    {
        MessageDialogFragment dialogFragment = MessageDialogFragment.newButtonDialog(null,
                getString(R.string.dialog_smart_link_options_message),
                getString(R.string.button_okay),
                null,
                null);

        dialogFragment.show(getChildFragmentManager(), "SmartLinkDialogFragment");
    }
    
    
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("savedSettingsSelected", savedSettingsSelected);
    }
    
    
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        // The option arrays load on a restore too: a new process starts them null, and in the
        // same process only labels still missing are loaded.
        if (savedInstanceState != null)
        {
            savedSettingsSelected = savedInstanceState.getBoolean("savedSettingsSelected");
        }
        loadOrderOptions();
        loadObjectTypeLabels();
        loadPersonTypeLabels();
    }
    
    
    
    /**
     * The rules text stays hidden until rules are shown. permission is read in onCreate, and while
     * it is still null this check does not hide the section.
     */
    protected void initViews(View sectionContentView, int titleResId)
    {
        View view = sectionContentView.findViewById(R.id.smartLink);
        View v = setupSettingFieldNoText(view, R.id.smartLinkSwitch, R.string.email_sync_settings_smart_link, true);
        smartLinkView = view;
        smartLinkSwitch = (CompoundButton)v.findViewById(R.id.sectionCheckBoxField);
        // We initially disable the switch until we have had a chance to successfully display the
        // smart link rules.  This is done to prevent the user from switching the state of the
        // switch without having the rules initialized.
        smartLinkSwitch.setEnabled(false);
        
        v = setupSettingFieldNoText(view, R.id.smartLinkText, 0, false);
        smartLinkText = (TextView)v.findViewById(R.id.sectionFieldLabelText);
        smartLinkText.setVisibility(View.GONE);
        smartLinkText.setOnClickListener(this);

        // Kept for buildSummaryText, which formats every later summary with this resource.
        smartLinkStringId = titleResId;
        
        // With the permission off the whole section is hidden, though its views stay bound.
        if (permission == Plan.PermissionValue.OFF)
        {
            view.setVisibility(View.GONE);
        }
    }
    
    
    
    /**
     * Shows the no-rules state: switch unchecked and usable, text hidden. The listener is detached
     * around setChecked so this reset is not saved through persistRules as if the user had chosen
     * it.
     */
    protected void resetViews()
    {
        if (smartLinkSwitch != null)
        {
            smartLinkSwitch.setOnCheckedChangeListener(null);
            smartLinkSwitch.setChecked(false);
            smartLinkSwitch.setOnCheckedChangeListener(this);
            smartLinkSwitch.setEnabled(true);
        }
        
        if (smartLinkText != null)
        {
            smartLinkText.setVisibility(View.GONE);
        }
    }
    
    
    
    /**
     * When the check box changes state, {@code onCheckedChanged} is invoked. The code comparing the
     * {@code buttonView} to the {@code smartLinkSwitch} uses reference equality because the code
     * cares about whether or not they are the same object, not that they have the same value.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        logDebug("onCheckChanged: isChecked=" + isChecked);
        
        if (smartLinkSwitch != null &&
                smartLinkSwitch == buttonView)
        {
            // A flip is applied and saved only while the permission is ON; showRules redraws the
            // current rules as active.
            if (permission == Plan.PermissionValue.ON)
            {
                if (smartLinkText != null)
                {
                    if (isChecked)
                    {
                        showRules(getAutoRelateRules(), true);
                        smartLinkText.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        smartLinkText.setVisibility(View.GONE);
                    }

                    persistRules(isChecked);
                }
            }
            else
            {
                // Otherwise the permission is requested and the flip is undone, so the switch
                // keeps its previous state.
                requestPermission(Plan.Permission.WHAT_ID_RULES);
                smartLinkSwitch.toggle();
            }
        }
    }
    
    
    
    /**
     * When the smart link text view is clicked, {@code onClick} is invoked. The code comparing the
     * {@code v} to the {@code smartLinkText} uses reference equality because the code cares about
     * whether or not they are the same object, not that they have the same value.
     */
    @Override
    public void onClick(View v)
    {
        logDebug("onClick");
        
        if (smartLinkText != null && smartLinkText == v)
        {
            float alpha = smartLinkText.getAlpha();
            
            // Alpha 0.5 is set only by showRules for rules the org has disabled, so this case
            // opens the org preference dialog rather than the picker.
            if (alpha == 0.5f) // transparent
            {
                showOrgPreferenceDialog();
            }
            else if (allOptionsLoaded(objectTypeOptions) && allOptionsLoaded(personTypeOptions))
            {
                // The picker needs every object and person type label; while any is missing, the
                // help dialog is shown instead.
                showSmartLinkOptions();
            }
            else
            {
                showSmartLinkHelpDialog();
            }
        }
    }
    
    
    
    /**
     * Fills the label for the returned object at its index, trying object types before person
     * types; an object in neither list is ignored. For example, a ConfigItem for the object at
     * OBJECT_TYPE_OPTIONS[1] sets objectTypeOptions[1] to its label. The arrays are allocated in
     * onActivityCreated, which must have run first.
     */
    @Override
    public void onConfigReceived(int status, ConfigItem configItem)
    {
        if (status == -1 && configItem != null)
        {
            int index = indexOfOption(Preferences.AutoRelateRules.OBJECT_TYPE_OPTIONS,
                                      configItem.getObject());
            
            if (index >= 0)
            {
                objectTypeOptions[index] = configItem.getLabel();
            }
            else
            {
                index = indexOfOption(Preferences.AutoRelateRules.PERSON_TYPE_OPTIONS,
                                      configItem.getObject());

                if (index >= 0)
                {
                    personTypeOptions[index] = configItem.getLabel();
                }
            }
        }
    }
    
    
    
    public Preferences.AutoRelateRules getAutoRelateRules()
    {
        if (autoRelateRules == null)
        {
            autoRelateRules = new Preferences.AutoRelateRules();
        }
        
        return autoRelateRules;
    }
    
    
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        
        try
        {
            syncListener = (SyncListener)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement SyncListener");
        }
    }
    
    
    
    /**
     * Compares ignoring case and keeps scanning, so the last match wins. Returns -1 when nothing
     * matches, including for a null optionToFind.
     */
    protected int indexOfOption(String[] options, String optionToFind)
    {
        int retVal = -1;
        
        for (int i = 0; i < options.length; i++)
        {
            if (options[i].equalsIgnoreCase(optionToFind))
            {
                retVal = i;
            }
        }
        
        return retVal;
    }
    
    
    
    /**
     * Returns null for an index outside the array, which applySelections treats as "leave
     * unchanged".
     */
    protected String optionAt(String[] options, int index)
    {
        String retVal = null;
        
        if (index >= 0 && index < options.length)
        {
            retVal = options[index];
        }
        
        return retVal;
    }
    
    
    
    /**
     * Fills slots 0 to 2 from the current rules, so at least three groups are required. Without
     * rules every slot stays 0, the first option.
     */
    public int[] buildSelections(OptionGroup[] optionGroups)
    {
        int[] selectedIndices = new int[optionGroups.length];
        
        if (autoRelateRules != null)
        {
            selectedIndices[0] = autoRelateRules.getOrderIndex();
            selectedIndices[1] = autoRelateRules.getObjectTypeIndex();
            selectedIndices[2] = autoRelateRules.getPersonTypeIndex();
        }
        
        return selectedIndices;
    }
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Read before initViews and onCheckedChanged, which both branch on it.
        permission = CrmHelper.getPermissionValue(getContext(), Plan.Permission.WHAT_ID_RULES);
    }
    
    
    
    /**
     * False for a null array and true for an empty one; otherwise true only when no entry is null.
     * The loop stops at the first null, so {"A", null, "B"} returns false after two steps.
     */
    protected boolean allOptionsLoaded(String[] options)
    {
        boolean retVal = false;
        
        if (options != null)
        {
            retVal = true;
            
            for (int i = 0; retVal && i < options.length; i++)
            {
                if (options[i] != null)
                {
                    retVal = true;
                }
                else
                {
                    retVal = false;
                }
            }
        }
        
        return retVal;
    }
    
    
    
    protected boolean isSavedSettingsSelected()
    {
        return savedSettingsSelected;
    }
    
    
    
    /**
     * Fills each missing label from the local config. For an object not stored there it requests
     * the object's fields, and onConfigReceived fills the slot when a matching ConfigItem arrives.
     * Slots already filled are left alone, so repeated calls only retry the gaps.
     */
    protected void loadObjectTypeLabels()
    {
        if (objectTypeOptions == null)
        {
            objectTypeOptions = new String[Preferences.AutoRelateRules.OBJECT_TYPE_OPTIONS.length];
        }
        
        for (int i = 0; i < objectTypeOptions.length; i++)
        {
            if (objectTypeOptions[i] == null)
            {
                String object = Preferences.AutoRelateRules.OBJECT_TYPE_OPTIONS[i];
                ConfigItem configItem = CrmDatabaseManager.getInstance(getActivity()).getConfig(object);
                if (configItem != null)
                {
                    objectTypeOptions[i] = configItem.getLabel();
                }
                else
                {
                    CrmServiceTask.requestObjectFields(getActivity(), object);
                }
            }
        }
    }
    
    
    
    /**
     * Loaded from resources only while the shared array is still null.
     */
    protected void loadOrderOptions()
    {
        if (orderOptions == null)
        {
            orderOptions = getResources().getStringArray(R.array.smart_link_order_options_array);
        }
    }
    
    
    
    /**
     * Same scheme as loadObjectTypeLabels, applied to the person type constants.
     */
    protected void loadPersonTypeLabels()
    {
        if (personTypeOptions == null)
        {
            personTypeOptions = new String[Preferences.AutoRelateRules.PERSON_TYPE_OPTIONS.length];
        }
        
        for (int i = 0; i < personTypeOptions.length; i++)
        {
            if (personTypeOptions[i] == null)
            {
                String object = Preferences.AutoRelateRules.PERSON_TYPE_OPTIONS[i];
                ConfigItem configItem = CrmDatabaseManager.getInstance(getActivity()).getConfig(object);
                if (configItem != null)
                {
                    personTypeOptions[i] = configItem.getLabel();
                }
                else
                {
                    CrmServiceTask.requestObjectFields(getActivity(), object);
                }
            }
        }
    }
    
    /**
     * Disabled rules take precedence over enabled ones and are shown greyed, with the switch
     * locked on. Otherwise stored rules are shown as active, and with neither set the views are
     * reset.
     */
    protected void applyPreferences(Preferences preferences)
    {
        Preferences.AutoRelateRules rules = preferences.getDisableAutoRelateRules();
    
        if (rules != null)
        {
            setAutoRelateRules(rules);
            showRules(rules, false);
        }
        else
        {
            rules = preferences.getAutoRelateRules();
        
            if (rules == null)
            {
                resetViews();
            }
            else
            {
                setAutoRelateRules(rules);
                showRules(rules, true);
            }
        }

        // Requires initViews to have run first, since smartLinkSwitch is dereferenced here.
        smartLinkSwitch.setOnCheckedChangeListener(this);
    }
    
    
    
    /**
     * The body is empty, so every debug message passed in is dropped.
     */
    private static void logDebug(String message)
    {
    }
}
