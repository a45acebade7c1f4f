/*
 * Previews an email template merged with a person (who) record and a non-person (what) record, and
 * lets the user change either record before confirming. onCreate takes the template and record ids
 * from the arguments or from saved state. onActivityCreated asks the CRM service for the merged
 * template and for each record's details, and the answers arrive in onTemplateReceived and
 * onRecordReceived. Tapping a record row opens CrmSearchActivity for a result, and a changed
 * choice triggers a new merge request. While a request is pending the spinner shows and the merge
 * menu item is disabled.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Template;

import unnamed.ObjectNameResolver;

public class CrmTemplateFragment extends CrmErrorFragment implements View.OnClickListener {

    // Search activity launch codes
    public static final int FOR_RESULT_WHO = 0;
    /**
     * Request codes for startActivityForResult. onActivityResult uses them to tell which row's
     * search has returned.
     */
    public static final int FOR_RESULT_WHAT = 1;

    private static final String TAG = CrmTemplateFragment.class.getSimpleName();

    private static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    // Arguments
    private static final String ARG_TEMPLATE = "argTemplate";
    /**
     * Argument keys written by newInstance and read in onCreate when there is no saved state.
     */
    private static final String ARG_WHO_ID = "argWhoId";
    private static final String ARG_WHAT_ID = "argWhatId";

    // Saved instance state
    private static final String SAVED_TEMPLATE = "savedTemplate";
    /**
     * Keys for the bundle written in onSaveInstanceState and read in onCreate. Record names are
     * stored only here, because the arguments carry no names.
     */
    private static final String SAVED_WHO_ID = "savedWhoId";
    private static final String SAVED_WHAT_ID = "savedWhatId";
    private static final String SAVED_WHO_NAME = "savedWhoName";
    private static final String SAVED_WHAT_NAME = "savedWhatName";

    private OnMergeTemplateListener listener;      // Listener to activity owner of fragment

    /**
     * Replaced by the merged copy in onTemplateReceived, so both saved state and the object handed
     * on at merge hold the latest merge.
     */
    private Template template;

    /**
     * Null means no record is chosen. Both ids are sent with every merge request.
     */
    private String whoId;
    private String whatId;
    /**
     * Display names of the chosen records. They are filled from onRecordReceived or the search
     * result, and passed back to the search screen.
     */
    private String whoName;
    private String whatName;

    // ================================================================================================
    // UI

    private WebView previewWeb;
    /**
     * Its visibility serves as the busy flag; onPrepareOptionsMenu reads it to decide whether
     * merging is allowed.
     */
    private View progress;

    private View whoRow;
    private TextView whoLabel;
    private TextView whoValue;

    private View whatRow;
    private TextView whatLabel;
    private TextView whatValue;

    // ################################################################################################
    // Class methods
    // ################################################################################################

    /**
     * Create a new instance of this fragment using the provided parameters.
     * <p/>
     *
     * @param template A template
     * @param whoId    Person record related to this record
     * @param whatId   The non-person record related to this record
     * @return A new instance of the CrmTemplateFragment.
     */
    public static CrmTemplateFragment newInstance(Template template, String whoId, String whatId) {
        // The template is stored as its toString text, which onCreate rebuilds with
        // Template.fromJson, so the two formats must stay compatible.
        CrmTemplateFragment fragment = new CrmTemplateFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEMPLATE, template.toString());
        args.putString(ARG_WHO_ID, whoId);
        args.putString(ARG_WHAT_ID, whatId);
        fragment.setArguments(args);
        return fragment;
    }

    // ----------------------------------------------------------------------------------------------------------------

    public interface OnMergeTemplateListener {
        // Called with the merged template and the selected records
        void onMergeTemplate(Template mergedTemplate, String whoId, String whatId);
    }

    // ----------------------------------------------------------------------------------------------------------------

    public CrmTemplateFragment() {
        // Required empty public constructor
    }

    /**
     * Shows or hides the spinner and locks both record rows while busy. It then invalidates the
     * options menu so onPrepareOptionsMenu re-checks the merge item. Requires the views from
     * onCreateView and an attached activity.
     */
    private void setBusy(boolean busy) {
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
        whoRow.setEnabled(!busy);
        whatRow.setEnabled(!busy);

        getActivity().supportInvalidateOptionsMenu();
    }

    // ################################################################################################
    // Fragment life cycle
    // ################################################################################################

    // Handle menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Merging first saves the current, possibly merged template in the database, then passes
        // it with the chosen ids to the host.
        boolean handled = true;

        int itemId = item.getItemId();
        if (itemId == R.id.menu_merge_template) {
            // Save the template to the database
            CrmDatabaseManager dbManager = CrmDatabaseManager.getInstance(getContext());
            dbManager.updateTemplate(template);

            // Notify listener
            listener.onMergeTemplate(template, whoId, whatId);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Enable/disable menu items based on state
        boolean canMerge = (progress.getVisibility() != View.VISIBLE);

        menu.findItem(R.id.menu_merge_template).setEnabled(canMerge);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_template);
    }

    // Save state
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the merged template and both record choices so a recreated fragment can restore
        // them in onCreate instead of using the arguments.
        outState.putString(SAVED_TEMPLATE, template.toString());
        outState.putString(SAVED_WHO_ID, whoId);
        outState.putString(SAVED_WHAT_ID, whatId);
        outState.putString(SAVED_WHAT_NAME, whatName);
        outState.putString(SAVED_WHO_NAME, whoName);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs again when the activity is recreated, so a restored fragment re-requests the merge
        // and the record details using its restored ids. Record details only fill in labels and
        // names through onRecordReceived.
        super.onActivityCreated(savedInstanceState);

        // Request the merged template and the related records
        setBusy(true);

        CrmServiceTask.requestEmailTemplate(getContext(), template.getTemplateId(), whoId, whatId);

        if (whoId != null) {
            CrmServiceTask.requestRecordDetails(getContext(), whoId);
        }
        if (whatId != null) {
            CrmServiceTask.requestRecordDetails(getContext(), whatId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK is handled, so cancelling the search leaves the choice unchanged. A null
        // id means the user cleared the choice. An unchanged id does nothing and sends no merge
        // request.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FOR_RESULT_WHO:
                    String newId = data.getStringExtra("resultRecordId");
                    if (newId == null) {
                        // Selection cleared
                        whoLabel.setText(R.string.who_label_default);
                        whoValue.setText(null);
                        whoId = null;
                        whoName = null;

                        // Set busy before requesting so the merge item stays disabled until
                        // onTemplateReceived answers.
                        setBusy(true);

                        CrmServiceTask.requestEmailTemplate(getContext(), template.getTemplateId(), whoId, whatId);
                    } else if (!newId.equals(whoId)) {
                        // Label and name come from the search result, so no record-details request
                        // is needed.
                        String recordLabel = data.getStringExtra("resultRecordLabel");
                        String recordName = data.getStringExtra("resultRecordName");

                        whoLabel.setText(recordLabel);
                        whoValue.setText(recordName);
                        whoId = newId;
                        whoName = recordName;

                        setBusy(true);

                        CrmServiceTask.requestEmailTemplate(getContext(), template.getTemplateId(), whoId, whatId);
                    }
                    break;

                case FOR_RESULT_WHAT:
                    newId = data.getStringExtra("resultRecordId");
                    if (newId == null) {
                        // Selection cleared
                        whatLabel.setText(R.string.what_label_default);
                        whatValue.setText(null);
                        whatId = null;
                        whatName = null;

                        setBusy(true);

                        CrmServiceTask.requestEmailTemplate(getContext(), template.getTemplateId(), whoId,
                                whatId);
                    } else if (!newId.equals(whatId)) {
                        String recordLabel = data.getStringExtra("resultRecordLabel");
                        String recordName = data.getStringExtra("resultRecordName");

                        whatLabel.setText(recordLabel);
                        whatValue.setText(recordName);
                        whatId = newId;
                        whatName = recordName;

                        setBusy(true);

                        CrmServiceTask.requestEmailTemplate(getContext(), template.getTemplateId(), whoId, whatId);
                    }
                    break;
            }
        }
    }

    // ================================================================================================
    // Callbacks
    // ================================================================================================

    @Override
    public void onClick(View v) {
        // Both rows open CrmSearchActivity with the current choice. The who search passes "person"
        // as its record type and uses as default the type resolved from whoId, or the template's
        // who type when that resolves to null. The what search passes the template's what type.
        int id = v.getId();
        if (id == R.id.who) {
            String who = ObjectNameResolver.resolve(whoId);
            if (who == null) {
                who = template.getWhoType();
            }
            Intent whoIntent = new Intent(getContext(), CrmSearchActivity.class);
            whoIntent.putExtra("extraIsShowing", true);
            whoIntent.putExtra("extraRecordId", whoId);
            whoIntent.putExtra("extraRecordName", whoName);
            whoIntent.putExtra("extraSearchDefaultRecordType",
                    who);
            whoIntent.putExtra("extraSearchRecordType", "person");
            whoIntent.putExtra("extraReturnSelection", true);
            startActivityForResult(whoIntent, FOR_RESULT_WHO);
        } else if (id == R.id.what) {
            Intent whatIntent = new Intent(getContext(), CrmSearchActivity.class);
            whatIntent.putExtra("extraIsShowing", true);
            whatIntent.putExtra("extraRecordId", whatId);
            whatIntent.putExtra("extraRecordName", whatName);
            whatIntent.putExtra("extraSearchRecordType", template.getWhatType());
            whatIntent.putExtra("extraReturnSelection", true);
            startActivityForResult(whatIntent, FOR_RESULT_WHAT);
        }
    }

    @Override
    public void onRecordReceived(int status, Record record) {
        // Matches the record to a row by id; replies for any other id are ignored.
        if (canShowError(status) && record != null) {
            String id = record.getRecordId();
            if (id.equals(whoId)) {
                whoName = record.getName();
                whoLabel.setText(record.getLabel());
                whoValue.setText(whoName);
            } else if (id.equals(whatId)) {
                // A what record whose type differs from the template's what type clears whatId, so
                // later merges go without it. The row text is left unchanged.
                if (record.getType().equals(template.getWhatType())) {
                    logDebug("- set what: label=" + record.getLabel() + ", name=" + record.getName());
                    whatName = record.getName();
                    whatLabel.setText(record.getLabel());
                    whatValue.setText(whatName);
                } else {
                    logDebug("- clear what id");
                    whatId = null;
                }
            }
        }
    }

    // Handle email template details
    @Override
    public void onTemplateReceived(int status, Template mergedTemplate) {

        // Busy is cleared for every reply, including failed ones and replies for another template.
        // Only a merge of the same template id replaces the current template; a reply for a
        // different id is dropped.
        setBusy(false);

        if (canShowError(status) && mergedTemplate != null) {

            String templateId = mergedTemplate.getTemplateId();
            if (templateId.equals(template.getTemplateId())) {
                template = mergedTemplate;

                // Show preview
                previewWeb.loadUrl("about:blank");
                previewWeb.loadDataWithBaseURL(null, template.getBody(), "text/html", mergedTemplate.getEncoding(), null);
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify the host activity implements the callback interface
        try {
            // onOptionsItemSelected uses listener without a null check, so this cast must succeed.
            listener = (OnMergeTemplateListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement OnMergeTemplateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments. Names are restored only from saved state;
        // on a first start they appear once onRecordReceived fills them.
        if (savedInstanceState != null) {
            // Restore state
            template = Template.fromJson(savedInstanceState.getString(SAVED_TEMPLATE));

            whoId = savedInstanceState.getString(SAVED_WHO_ID);
            whatId = savedInstanceState.getString(SAVED_WHAT_ID);

            whatName = savedInstanceState.getString(SAVED_WHAT_NAME);
            whoName = savedInstanceState.getString(SAVED_WHO_NAME);
        } else {
            Bundle args = getArguments();
            template = Template.fromJson(args.getString(ARG_TEMPLATE));

            whoId = args.getString(ARG_WHO_ID);
            whatId = args.getString(ARG_WHAT_ID);
        }

        // Needed for onCreateOptionsMenu to run and the merge item to appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.crm_template, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_crm_template, container, false);

        // Section headers
        View recordsHeader = setupHeading(view, R.id.recordsHeader, R.string.template_records_header);
        setupHeading(view, R.id.previewHeader, R.string.template_preview_header);

        // Info fields
        boolean showWho = ((template.getWhoType() != null) && !template.getWhoType().isEmpty());
        boolean showWhat = ((template.getWhatType() != null) && !template.getWhatType().isEmpty());

        whoRow = setupSettingFieldNoText(view, R.id.who, R.string.who_label_default, true);
        whoLabel = (TextView) whoRow.findViewById(R.id.sectionFieldLabelText);
        whoValue = (TextView) whoRow.findViewById(R.id.sectionFieldEditText);
        whoValue.setHint(null);
        if (!showWho) {
            whoRow.setVisibility(View.GONE);
        }

        // Add 'what' field if needed
        whatRow = setupSettingFieldNoText(view, R.id.what, R.string.what_label_default, !showWho);
        whatLabel = (TextView) whatRow.findViewById(R.id.sectionFieldLabelText);
        whatValue = (TextView) whatRow.findViewById(R.id.sectionFieldEditText);
        whatValue.setHint(null);
        if (!showWhat) {
            whatRow.setVisibility(View.GONE);
        }

        // Adjust header label if no fields are shown
        if (!showWho && !showWhat) {
            TextView recHdrTxt = (TextView) recordsHeader.findViewById(R.id.sectionHeaderTextView);
            recHdrTxt.setText(R.string.template_no_records);
        }

        previewWeb = (WebView) view.findViewById(R.id.preview);
        progress = view.findViewById(R.id.progress);

        // Both rows share this fragment's onClick, which tells them apart by view id.
        whoRow.setOnClickListener(this);
        whatRow.setOnClickListener(this);

        return view;
    }
}
