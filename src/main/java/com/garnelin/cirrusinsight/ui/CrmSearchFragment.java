/*
 * Runs CRM searches for a query within one record category and lists the results by category,
 * loading further pages as the user scrolls near the end. startSearch and loadNextPage send
 * requests through CrmServiceTask and set searchPending. onSearchComplete considers only the first
 * answer after a request, and only if its status passes canShowError and its query matches the
 * typed one; applySearchResults then feeds it to the SearchResultsAdapter one category at a time.
 * A category with no locally stored config is parked in pendingResults until onConfigReceived
 * delivers it. The host activity must implement Callbacks, and buildSearchResults separately turns
 * Person objects into a Search.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Search;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.KeyboardHelper;
import unnamed.LocaleResolver;
import unnamed.SearchResultsAdapter;

public class CrmSearchFragment extends CrmErrorFragment
        implements SearchResultsAdapter.ResultListener {
    private static final String TAG = CrmSearchFragment.class.getSimpleName();

    public interface Callbacks {

        /**
         * Call this method to notify that a search category has been chosen.
         * @param recordType the record type chosen.
         */
        void onRecordTypeChosen(String recordType);

        /**
         * Call this method to notify the presenter that a record in a search
         * results list has been chosen.
         * @param type the type of the chosen record
         * @param id the id of the chosen record
         * @param name the name of the chosen record
         * @param label the label of the chosen record
         */
        void onRecordSelected(String type, String id, String name, String label);
    }

    protected RecyclerView resultsList;
    protected ProgressBar progressSpinner;
    private TextView emptyText;
    /**
     * Id of the record already selected; it is passed to the adapter with each result set.
     */
    private String recordId;
    /**
     * Shown as the current-selection header when the adapter is first created.
     */
    private String recordName;
    protected String recordType;
    /**
     * Checksum of the last applied result set; null lets the next result set be added whatever its
     * checksum.
     */
    private String checksum;
    /**
     * Results restored from the arguments, which clearResults reapplies.
     */
    private Search currentSearch;
    private CrmSearchFragment.Callbacks callbacks;
    /**
     * Result sets waiting for their category's config, keyed by category name; created in
     * onCreate.
     */
    private Map<String, Search.Result> pendingResults;
    /**
     * True from sending a request until the next onSearchComplete; answers arriving while it is
     * false are ignored.
     */
    private boolean searchPending;
    protected String query;
    /**
     * Page of the newest request: startSearch sets it to 1, loadNextPage increments it, and
     * applySearchResults rejects results for any other page. It is 0 until startSearch runs.
     */
    private int page;
    protected SearchResultsAdapter adapter;
    /**
     * Only downward scrolls (dy > 0) are checked, so scrolling back up never asks for another
     * page; a downward scroll that brings the last visible row near the adapter's end does.
     */
    private RecyclerView.OnScrollListener scrollListener =
            new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (dy > 0) {
                        int index = layoutManager.findLastVisibleItemPosition();
                        if (adapter.isNearEnd(index)) {
                            loadNextPage();
                        }
                    }
                }
            };

    /**
     * Builds the JSON layout of a search answer: a total count and, per category, the shared
     * column list, the records as lists of field/value pairs, and the category's own count. For
     * example, two persons with record types "lead" and null and isSalesforce true give count 2,
     * one lead record, and one notinsf record whose Id is that person's email. Returns null if
     * building the JSON throws JSONException.
     */
    public static Search buildSearchResults(Collection<Person> persons, boolean isSalesforce) {
        try {
            // The top-level count includes every person, also those that land in no category: a
            // null record type without Salesforce, or a type other than contact or lead.
            int count = persons.size();
            JSONObject jSearch = new JSONObject();
            jSearch.put("count", count);
            JSONObject jCategories = new JSONObject();
            jSearch.put("results", jCategories);
            JSONObject jLeads = new JSONObject();
            JSONObject jContacts = new JSONObject();
            JSONObject jNotInCrm = new JSONObject();
            jCategories.put("lead", jLeads);
            jCategories.put("contact", jContacts);
            // Set the field definitions in the record result set.
            JSONArray jSearchColumns = new JSONArray();
            // One column array object is shared by every category, so the three columns put into
            // it below appear in each.
            jLeads.put("columns", jSearchColumns);
            jContacts.put("columns", jSearchColumns);

            JSONObject jFirstColumn = new JSONObject();
            jFirstColumn.put("label", "ID");
            jFirstColumn.put("name", "Id");
            jFirstColumn.put("nameField", false);
            jFirstColumn.put("type", "id");
            jFirstColumn.put("hidden", true);

            JSONObject jMiddleColumn = new JSONObject();
            jMiddleColumn.put("label", "Full Name");
            jMiddleColumn.put("name", "Name");
            jMiddleColumn.put("nameField", true);
            jMiddleColumn.put("type", "string");
            jMiddleColumn.put("hidden", false);

            JSONObject jLastColumn = new JSONObject();
            jLastColumn.put("label", "Email");
            jLastColumn.put("name", "Email");
            jLastColumn.put("nameField", false);
            jLastColumn.put("type", "string");
            jLastColumn.put("hidden", false);

            jSearchColumns.put(jFirstColumn);
            jSearchColumns.put(jMiddleColumn);
            jSearchColumns.put(jLastColumn);
            JSONArray jLeadFields = new JSONArray();
            JSONArray jContactFields = new JSONArray();
            JSONArray jNotInCrmFields = new JSONArray();
            jLeads.put("records", jLeadFields);
            jContacts.put("records", jContactFields);
            for (Person person : persons) {
                // Create and configure a personal info record.
                String recordType = person.getRecordType();
                JSONObject jRecord = new JSONObject();
                JSONArray jRecordFields = new JSONArray();
                jRecord.put("columns", jRecordFields);
                // Without Salesforce a person with no record type is skipped, as is any person
                // whose type is neither "contact" nor "lead".
                if ( recordType == null ) {
                    if ( isSalesforce ) {
                        // Persons without a CRM record use their email as id.
                        jNotInCrmFields.put(jRecord);
                        JSONObject jId = new JSONObject();
                        jId.put("fieldNameOrPath", "Id");
                        jId.put("value", person.getEmail());
                        jRecordFields.put(jId);
                        JSONObject jName = new JSONObject();
                        jName.put("fieldNameOrPath", "Name");
                        jName.put("value", person.getName());
                        jRecordFields.put(jName);
                        JSONObject jEmail = new JSONObject();
                        jEmail.put("fieldNameOrPath", "Email");
                        jEmail.put("value", person.getEmail());
                        jRecordFields.put(jEmail);
                    }
                }
                else if (recordType.equals("contact")) {
                    jContactFields.put(jRecord);
                    JSONObject jId = new JSONObject();
                    jId.put("fieldNameOrPath", "Id");
                    jId.put("value", person.getRecordId());
                    jRecordFields.put(jId);
                    JSONObject jName = new JSONObject();
                    jName.put("fieldNameOrPath", "Name");
                    jName.put("value", person.getName());
                    jRecordFields.put(jName);
                    JSONObject jEmail = new JSONObject();
                    jEmail.put("fieldNameOrPath", "Email");
                    jEmail.put("value", person.getEmail());
                    jRecordFields.put(jEmail);
                }
                else if (recordType.equals("lead")) {
                    jLeadFields.put(jRecord);
                    JSONObject jId = new JSONObject();
                    jId.put("fieldNameOrPath", "Id");
                    jId.put("value", person.getRecordId());
                    jRecordFields.put(jId);
                    JSONObject jName = new JSONObject();
                    jName.put("fieldNameOrPath", "Name");
                    jName.put("value", person.getName());
                    jRecordFields.put(jName);
                    JSONObject jEmail = new JSONObject();
                    jEmail.put("fieldNameOrPath", "Email");
                    jEmail.put("value", person.getEmail());
                    jRecordFields.put(jEmail);
                }
            }
            jLeads.put("count", jLeadFields.length());
            jContacts.put("count", jContactFields.length());
            // The notinsf category is only attached for Salesforce; otherwise jNotInCrm and its
            // records are discarded.
            if ( isSalesforce ) {
                jCategories.put("notinsf", jNotInCrm);
                jNotInCrm.put("columns", jSearchColumns);
                jNotInCrm.put("records", jNotInCrmFields);
                jNotInCrm.put("count", jNotInCrmFields.length());
            }
            return new Search(jSearch.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The initial results travel as the Search's string form and are turned back into a Search in
     * onActivityCreated.
     */
    public static CrmSearchFragment newInstance(String id, String name, Search initialResults) {
        CrmSearchFragment fragment = new CrmSearchFragment();
        Bundle args = new Bundle();
        args.putString("argRecordId", id);
        args.putString("argRecordName", name);
        if (initialResults != null) {
            args.putString( "argInitialResults", initialResults.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No-op here; the lifecycle methods below call it with an event name so a subclass can
     * override it to record them.
     */
    @SuppressWarnings("EmptyMethod")
    protected void logEvent(String event) {}

    @Override
    public void onPause() {
        super.onPause();
        logEvent("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        logEvent("onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        logEvent("onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        logEvent("onStop");
    }

    /**
     * Clearing the checksum lets applySearchResults add the restored results again even though
     * their checksum is unchanged. Nothing is reapplied when no results were restored from the
     * arguments.
     */
    public void clearResults() {
        checksum = null;
        adapter.setLoading(false);
        if ( currentSearch != null) {
            // Reapply existing search results or display an empty message.
            emptyText.setVisibility(applySearchResults(currentSearch) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Does nothing until startSearch has set a record type. Otherwise it requests the following
     * page of the same query; applySearchResults later accepts the answer only if its page equals
     * the incremented page.
     */
    public void loadNextPage() {
        if ( recordType != null ) {
            page++;
            String[] queries = new String[]{query};
            int pageSize = getPageSize();
            CrmServiceTask.requestSearchQueries(getActivity(), queries, recordType, page, pageSize, null, null);
            searchPending = true;
        }
    }

    /**
     * Returns a fixed label for "notinsf", or the plural label from the locally stored config.
     * When that config is missing it asks the CRM service for the object's fields and returns
     * null, which makes applySearchResults park the category until onConfigReceived.
     */
    protected String getRecordTypeLabel(String category) {
        if ( category != null) {
            if (category.equals("notinsf")) {
                return getString(R.string.record_label_none);
            }
            ConfigItem configItem = CrmDatabaseManager.getInstance(getActivity()).getConfig(category);
            if ( configItem != null ) {
                return configItem.getLabelPlural();
            }
            CrmServiceTask.requestObjectFields(getActivity(), category);
        }
        return null;
    }

    /**
     * Custom record types request 5 results per page; any other type passes 0.
     */
    protected int getPageSize() {
        return Search.isCustom(recordType) ? 5 : 0;
    }

    protected boolean isQueryMatch(Search search) {
        // If the current query is null consider it a mismatch for anything.
        if ( search != null
                && search.getQuery() != null
                && query != null ) {
            // The returned query may carry HTML entities, so it is decoded before comparing. For
            // example, "a&amp;b" matches the typed "a&b".
            String decodedEntities = Html.fromHtml(search.getQuery()).toString();
            return query.equals(decodedEntities);
        }
        return false;
    }

    /**
     * The adapter is built only once, so its header and any results already added survive a
     * recreated view; the layout manager and scroll listener are attached to each new
     * RecyclerView.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        logEvent("onActivityCreated");

        // Create a linear layout manager for our recycler view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        resultsList.setLayoutManager(layoutManager);

        // Create the search results adapter.
        if (adapter == null) {
            logEvent("create adapter");
            // The adapter's locale comes from the stored account info, with Locale.US when no
            // account info exists.
            Locale locale;
            AccountInfo info = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
            if (info != null) {
                locale = LocaleResolver.resolveLocale(info.getLocale());
            }
            else {
                locale = Locale.US;
            }
            adapter = new SearchResultsAdapter(getActivity(), locale);
            adapter.setListener(this);
            // Display the header for the selected record.
            if ( recordName != null && !recordName.isEmpty() ) {
                adapter.addHeaderItem(getString(R.string.search_current_selection), recordName);
            }
        }
        resultsList.setAdapter(adapter);

        // Get notification when the scrolling list approaches the end.
        resultsList.addOnScrollListener(scrollListener);

        // applySearchResults compares the restored Search's page with the page field, which is
        // still 0 here unless a search has already run.
        String previousResults = getArguments().getString("argInitialResults");
        if (previousResults != null) {
            // Restore the previous set of search results by type.
            currentSearch = new Search(previousResults);
            applySearchResults(currentSearch);
        }
    }

    /**
     * Completes result sets parked by applySearchResults; the config's object name is the category
     * key. remove means each parked set is added once, and configs for categories with nothing
     * parked are ignored.
     */
    @Override
    public void onConfigReceived(int status, ConfigItem configItem) {
        if ( canShowError(status) && configItem != null) {
            Search.Result result = pendingResults.remove(configItem.getObject());
            if (result != null) {
                adapter.addResults(configItem.getLabelPlural(), configItem.getObject(), result,
                        recordId, Search.isCustom(recordType));
            }
        }
    }

    /**
     * The spinner is hidden for every answer, including ones ignored because no request is
     * pending.
     */
    @Override
    public void onSearchComplete(int status, Search search) {
        progressSpinner.setVisibility(View.INVISIBLE);
        if (searchPending) {
            searchPending = false;
            if (canShowError(status) && isQueryMatch(search)) {
                // applySearchResults returns false for a null Search, a zero count, or a page
                // other than the one last requested.
                if (applySearchResults(search)) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    if (adapter.getItemCount() == 0) {
                        // Downloaded empty result set.
                        emptyText.setVisibility(View.VISIBLE);
                    } else {
                        // Nothing new for this page; stop waiting for more results.
                        if (adapter.hasMoreResults()) {
                            adapter.setHasMoreResults(false);
                        }
                    }
                }
            } else {
                // Failed or stale search; display the empty message if nothing is shown.
                if (adapter.getItemCount() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onNewRecordRequested() {
        // Reports an empty selection to the host, with blank type, id, name and label.
        callbacks.onRecordSelected("", "", "", "");
    }

    /**
     * A null category leaves the state unchanged. Otherwise the keyboard is hidden and query,
     * record type and checksum are reset before page 1 is requested, so the next answer is added
     * even if its checksum matches the previous one.
     */
    public void startSearch(String queryString, String category) {
        if ( category != null ) {
            KeyboardHelper.hideKeyboard(getActivity(), getView());
            // Reset paging for the new search.
            page = 1;
            query = queryString;
            recordType = category;
            checksum = null;
            progressSpinner.setVisibility(View.VISIBLE);
            adapter.setLoading(false);
            String[] queries = new String[]{query};
            int pageSize = getPageSize();
            CrmServiceTask.requestSearchQueries(getActivity(), queries, recordType, page, pageSize, null, null);
            searchPending = true;
        }
    }

    /**
     * Fails at attach time, with a ClassCastException naming the host, when the host does not
     * implement Callbacks.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + Callbacks.class.getSimpleName());
        }
    }

    /**
     * Accepts a Search only when its count is positive and its page is the one last requested.
     * Categories are added only when the checksum differs from the last applied one, yet the
     * method still returns true for a repeat. Example: with page 2 and checksum "x", a page-2
     * Search with checksum "x" adds nothing and returns true; with checksum "y" its categories are
     * added and checksum becomes "y".
     */
    protected boolean applySearchResults( Search search ) {
        boolean freshResults = false;
        if ( search != null
                && search.getCount() > 0
                && page == search.getPage() ) {
            String newChecksum = search.getChecksum();
            if (checksum == null || !checksum.equals(newChecksum)) {
                // Process search results a category at a time.
                Map<String, Search.Result> results = search.getResults();
                for (String category : results.keySet()) {
                    Search.Result categoryResult = results.get(category);
                    String title = getRecordTypeLabel(category);
                    if (title != null) {
                        adapter.addResults(title, category, categoryResult,
                                recordId, Search.isCustom(recordType));
                    } else {
                        // Defer until fields received from CRM
                        pendingResults.put(category, categoryResult);
                    }
                }
            }
            freshResults = true;
            checksum = newChecksum;
        }
        return freshResults;
    }

    @Override
    public void onPersonSelected(String category, String id, String name, String label) {
        // Forwards a row tap from the adapter to the host unchanged.
        callbacks.onRecordSelected(category, id, name, label);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read here, before onActivityCreated uses recordName for the header;
        // pendingResults must exist before any results are applied.
        recordId = getArguments().getString("argRecordId");
        recordName = getArguments().getString("argRecordName");
        pendingResults = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        logEvent("onCreateView");
        // Inflate the layout
        View parent = inflater.inflate(R.layout.fragment_crm_search, container, false);
        resultsList = (RecyclerView) parent.findViewById(R.id.searchResultsList);
        progressSpinner = (ProgressBar) parent.findViewById(R.id.searchProgressSpinner);
        emptyText = (TextView) parent.findViewById(R.id.listEmpty);
        return parent;
    }

    @Override
    public void onRecordTypeSelected(String category) {
        // Tells the host about the category, then reruns the current query in that category from
        // page 1.
        callbacks.onRecordTypeChosen(category);
        startSearch(query, category);
    }
}
