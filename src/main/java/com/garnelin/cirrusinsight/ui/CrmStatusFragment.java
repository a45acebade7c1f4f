package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Search;

/**
 * This subclass of {@link Fragment} displays the status of a search for a query in the
 * CRM system.
 */
public class CrmStatusFragment extends CrmErrorFragment
        implements View.OnClickListener {

    private static final String TAG = CrmStatusFragment.class.getSimpleName();

    /**
     * Assigned in onAttach from the attached context, which must implement CrmStatusCallback.
     */
    protected CrmStatusCallback callback;

    private String query;

    private View resultsView, searchSpinner;
    private TextView personNameText, createPromptText, viewResultsButton;

    /**
     * Create an instance of {@link CrmStatusFragment}.
     *
     * @param query the CRM search query being used to locate records
     *
     * @return an instance of {@link CrmStatusFragment}
     */
    public static CrmStatusFragment newInstance(String query) {
        CrmStatusFragment fragment = new CrmStatusFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Update the displayed UI to indicate the loading of CRM records.
     *
     * @param loading indicates whether or not the loading indicator for the records being fetched
     *                should be shown
     */
    private void setLoading(boolean loading) {
        // Passing false hides only the spinner. The results view stays hidden until
        // onSearchComplete finds records.
        if (loading) {
            resultsView.setVisibility(View.GONE);
            searchSpinner.setVisibility(View.VISIBLE);
        }
        else {
            searchSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The search reruns on every onStart, so the result count is refreshed each time.
        log("onStart: mQuery = " + query);
        // Check if there are records matching the query.
        runSearch();
    }

    /**
     * Sets the background on the button and the prompt on its child with id label.
     */
    protected void styleCreateButton(View button, int background, int prompt) {
        button.setBackgroundResource(background);
        TextView label = (TextView) button.findViewById(R.id.label);
        label.setText(prompt);
    }

    protected void log(String message) {
        Log.d(TAG, message);
    }

    /**
     * Results arrive later through onSearchComplete. Until then, only the spinner is visible.
     */
    public void runSearch() {
        // Kick off the prefetch of CRM records.
        setLoading(true);
        String[] queries = new String[]{query};
        CrmServiceTask.requestSearchQueries(getActivity(), queries,
                "person", 1,
                0, null, null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.createLeadButton:
                callback.onRecordTypeChosen("lead");
                break;

            case R.id.createContactButton:
                callback.onRecordTypeChosen("contact");
                break;

            case R.id.viewResultsButton:
                callback.onViewResults(query);
                break;

            default:
                break;
        }
    }

    @Override
    public void onSearchComplete(int status, Search search) {
        // The spinner is hidden whatever the status.
        setLoading(false);
        if (canShowError(status)) {
            // Only a completion for this fragment's query updates the UI. A null search, a null
            // query or another query is ignored.
            if (search != null && query != null && query.equals(search.getQuery())) {
                int numRecords = search.getCount();

                // If at least one record for this contact exists in the CRM system then prompt
                // the user to choose an option for the records.
                if (numRecords > 0) {
                    // A query of abc is shown as "abc" with the quotes.
                    String nameInQuotes = String.format("\"%s\"", query);
                    personNameText.setText(nameInQuotes);

                    String resultsTitle = getResources().getQuantityString(
                            R.plurals.crm_create_view_results_format, numRecords, numRecords);
                    viewResultsButton.setText(resultsTitle);
                    createPromptText.setText(R.string.crm_create_new_record_prompt);
                    resultsView.setVisibility(View.VISIBLE);
                }
                else {
                    // There were no records returned from the query so do nothing.
                    log("onSearchComplete: no records");
                }
            }
        }
        else {
            log("onSearchComplete: status = " + status);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            callback = (CrmStatusCallback) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + CrmStatusCallback.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
        // The query comes from the arguments set in newInstance. It is null if that key is
        // missing.
        query = getArguments().getString("query");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_ attributes on the root view are not applied.
        View view = inflater.inflate(R.layout.fragment_crm_status, null);

        resultsView = view.findViewById(R.id.crmRecordResults);
        personNameText = (TextView) view.findViewById(R.id.personName);
        viewResultsButton = (TextView) view.findViewById(R.id.viewResultsButton);
        viewResultsButton.setOnClickListener(this);
        createPromptText = (TextView) view.findViewById(R.id.createPrompt);

        searchSpinner = view.findViewById(R.id.crmSearchSpinner);
        View leadButton = view.findViewById(R.id.createLeadButton);
        leadButton.setOnClickListener(this);
        styleCreateButton(leadButton, R.drawable.background_create_lead, R.string.lead);
        View contactButton = view.findViewById(R.id.createContactButton);
        contactButton.setOnClickListener(this);
        styleCreateButton(contactButton, R.drawable.background_create_contact, R.string.contact);
        // The container is made visible as soon as this view is created.
        if (container != null) {
            container.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * This defines the interface that the containing activity must implement to handle callbacks
     * originating from this fragment.
     */
    public interface CrmStatusCallback extends BaseCrmHost.Callback {
        /**
         * Notify the host that the user would like to view the CRM records that match a query.
         *
         * @param query the query string used to perform the search
         */
        void onViewResults(String query);
    }
}
