/*
 * Shows a list of ActionItemsFilter entries in a RecyclerView, in either a top-level mode or a
 * child mode. Top-level mode is used when no filters are passed in: it deletes the "default"
 * stored filter and waits for onActionItemsFiltersReceived to supply the list. Child mode uses the
 * filters passed to newInstance. The mode and the parent id choose the adapter, the menu items,
 * the clear button and the title, and a tap on a filter is forwarded to the host's Callback. At
 * top level the save item sends the filters to CrmServiceTask.saveFilters. The filters, the mode,
 * the search type and the search query survive recreation through the saved state.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ActionItemsFilter;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionFilterAdapter;
import androidx.core.view.MenuItemCompat;
import unnamed.FilterTreeAdapter;

public class FlightPlansActionFiltersFragment extends CrmErrorFragment implements
    View.OnClickListener, ActionFilterAdapter.OnFilterClickListener, SearchView.OnQueryTextListener {

  private static final String TAG = FlightPlansActionFiltersFragment.class.getSimpleName();

  /**
   * Keys for the saved instance state; the ARG_ keys below are for the arguments bundle built by
   * newInstance.
   */
  private static final String KEY_FILTERS = "savedFilters";
  private static final String KEY_IS_TOP_LEVEL = "savedIsTopLevel";
  private static final String KEY_SEARCH_TYPE = "savedSearchType";
  private static final String KEY_SEARCH_QUERY = "savedSearchQuery";

  private static final String ARG_PARENT_FILTER_ID = "argParentFilterId";
  private static final String ARG_PARENT_FILTER_NAME = "argParentFilterName";
  private static final String ARG_FILTERS = "argFilters";

  /**
   * When it equals "flightplan", this fragment uses FilterTreeAdapter, shows the search menu item
   * and clears the title.
   */
  private String parentFilterId;
  /**
   * Stays null at top level until filters arrive. The adapters receive either this list or a
   * sublist holding the same objects, so selection changes made through them are visible here.
   */
  private List<ActionItemsFilter> filters;
  private boolean isTopLevel;
  /**
   * Holds a restored value only until setupSearchView applies it to the menu view and resets it to
   * null.
   */
  private String savedSearchType;
  /**
   * Restored query text: showFilters applies it to the adapter, then setupSearchView puts it into
   * the SearchView and clears it.
   */
  private String savedSearchQuery;
  private View progressView;
  private RecyclerView recyclerView;
  private ActionFilterAdapter adapter;
  private TextView clearButton;
  private TextView searchTypeView;
  private SearchView searchView;
  private Callback callback;

  private void clearAllSelections() {
    // At top level the adapter shows a filtered copy of the list, but it holds these same filter
    // objects, so clearing here also clears what is displayed.
    for (ActionItemsFilter filter : filters) {
      filter.clearSelections();
    }

    // Every row is redrawn, because any of them may have had selections removed.
    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
  }

  /**
   * Builds a new adapter each time it runs. It is called from onCreateView when filters are
   * already known and from onActionItemsFiltersReceived when they arrive.
   */
  private void showFilters(List<ActionItemsFilter> filters) {
    progressView.setVisibility(View.GONE);

    if (isTopLevel) {
      // Skip filters that have no nodes.
      List<ActionItemsFilter> filteredList = new ArrayList<>();
      // For example, three filters where one has an empty node list leave two rows in the
      // top-level list.
      for (ActionItemsFilter filter : filters) {
        if (!filter.getNodes().isEmpty()) {
          filteredList.add(filter);
        }
      }
      adapter = new ActionFilterAdapter(filteredList);
    }
    else if ("flightplan".equals(parentFilterId)) {
      // Only child lists under "flightplan" use the tree adapter. Because it is stored in the
      // ActionFilterAdapter field, it must be a subtype of that adapter.
      adapter = new FilterTreeAdapter(filters);
    }
    else {
      adapter = new ActionFilterAdapter(filters);
    }

    // Top level picks one filter at a time to drill into; child lists allow several selections.
    adapter.setMultiSelectEnabled(!isTopLevel);
    adapter.setListener(this);
    recyclerView.setAdapter(adapter);

    // showFilters runs in onCreateView before the options menu is prepared, so a restored query
    // filters the new adapter before setupSearchView consumes it.
    if (savedSearchQuery != null) {
      adapter.filter(savedSearchQuery);
    }

    if (isTopLevel) {
      clearButton.setText(R.string.filters_clear_all);
      clearButton.setVisibility(View.VISIBLE);
    }
    else {
      // Child lists need at least one entry: the last filter is read as the parent, and its type
      // "remove" decides whether a clear button labelled with the parent name appears.
      ActionItemsFilter parentFilter = filters.get(filters.size() - 1);

      if ("remove".equals(parentFilter.getType())) {
        String parentFilterName = getArguments().getString(ARG_PARENT_FILTER_NAME);
        clearButton.setText(getString(R.string.filters_clear, parentFilterName));
        clearButton.setVisibility(View.VISIBLE);
      }
      else {
        clearButton.setVisibility(View.GONE);
      }
    }
  }

  private void setupSearchView(MenuItem searchItem) {
    View searchActionView = MenuItemCompat.getActionView(searchItem);
    searchTypeView = (TextView) searchActionView.findViewById(R.id.crmRecordDropdown);
    searchTypeView.setOnClickListener(this);
    searchTypeView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
        R.drawable.ic_arrow_down_12dp_white, 0);

    // The restored type is applied only once; later menu preparations fall back to the "all"
    // label.
    if (savedSearchType != null) {
      searchTypeView.setText(savedSearchType);
      savedSearchType = null;
    }
    else {
      searchTypeView.setText(R.string.filter_type_all);
    }

    searchView = (SearchView) searchActionView.findViewById(R.id.crmSearchView);
    searchView.setQueryHint(getString(R.string.filters_search_hint));
    // Keep the search view expanded
    searchView.setIconifiedByDefault(false);
    searchView.setOnQueryTextListener(this);

    if (savedSearchQuery != null) {
      searchView.setQuery(savedSearchQuery, false);
      savedSearchQuery = null;
    }

    int hPadding = (int) getResources().getDimension(R.dimen.small_padding);
    // These ids are looked up inside the SearchView's own layout, and each adjustment is skipped
    // when its view is not found.
    final LinearLayout searchBox = (LinearLayout) searchView.findViewById(R.id.search_edit_frame);

    if (searchBox != null) {
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) searchBox.getLayoutParams();
      lp.leftMargin = 0;
      lp.rightMargin = 0;
    }

    final EditText searchText = (EditText) searchView.findViewById(R.id.search_src_text);

    if (searchText != null) {
      // getDimension returns pixels, so the size is set in pixel units to avoid scaling it a
      // second time.
      searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.search_text_size));
      ViewGroup.LayoutParams lp = searchText.getLayoutParams();
      lp.height = (int) getResources().getDimension(R.dimen.crm_search_view_height);
      searchText.setLayoutParams(lp);
      searchText.setPadding(hPadding, 0, hPadding, 0);
    }
  }

  public static FlightPlansActionFiltersFragment newInstance(
      String startingFilterId,
      String startingFilterName,
      List<ActionItemsFilter> defaultFilters
  ) {
    FlightPlansActionFiltersFragment fragment = new FlightPlansActionFiltersFragment();
    Bundle args = new Bundle();

    args.putString(ARG_PARENT_FILTER_ID, startingFilterId);
    args.putString(ARG_PARENT_FILTER_NAME, startingFilterName);

    // When defaultFilters is null, ARG_FILTERS is left out, and onCreate treats that as the
    // top-level mode.
    if (defaultFilters != null) {
      // The list is copied because putParcelableArrayList accepts only an ArrayList.
      ArrayList<ActionItemsFilter> filtersArrayList = new ArrayList<>(defaultFilters);
      args.putParcelableArrayList(ARG_FILTERS, filtersArrayList);
    }

    fragment.setArguments(args);
    return fragment;
  }

  public static FlightPlansActionFiltersFragment newTopLevelInstance() {
    return newInstance(null, null, null);
  }

  private void saveFilters() {
    // The progress view stays visible until onActionItemsFiltersUpdated hides it or finishes the
    // activity.
    progressView.setVisibility(View.VISIBLE);
    CrmServiceTask.saveFilters(
        getContext(),
        "default",
        filters);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_save:
        saveFilters();
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem saveMenuItem = menu.findItem(R.id.menu_save);
    MenuItem searchMenuItem = menu.findItem(R.id.menu_search);

    // Top level offers only save; child lists offer only search, and only under "flightplan".
    if (isTopLevel) {
      saveMenuItem.setVisible(true).setEnabled(true);
      searchMenuItem.setVisible(false).setEnabled(false);
    }
    else {
      saveMenuItem.setVisible(false).setEnabled(false);

      if ("flightplan".equals(parentFilterId)) {
        searchMenuItem.setVisible(true).setEnabled(true);
        // The search view is set up again each time the menu is prepared.
        setupSearchView(searchMenuItem);
      }
      else {
        searchMenuItem.setVisible(false).setEnabled(false);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putBoolean(KEY_IS_TOP_LEVEL, isTopLevel);

    // An ArrayList is stored as it is and any other list is copied. When filters is still null,
    // nothing is stored, so after recreation onCreateView shows the progress view again.
    if (filters instanceof ArrayList) {
      outState.putParcelableArrayList(KEY_FILTERS, (ArrayList) filters);
    }
    else if (filters != null) {
      outState.putParcelableArrayList(KEY_FILTERS, new ArrayList<>(filters));
    }

    // Both views are set only after setupSearchView has run, that is, for "flightplan" child
    // lists.
    if (searchTypeView != null) {
      outState.putString(KEY_SEARCH_TYPE, searchTypeView.getText().toString());
    }

    if (searchView != null) {
      outState.putString(KEY_SEARCH_QUERY, searchView.getQuery().toString());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    String parentFilterName = getArguments().getString(ARG_PARENT_FILTER_NAME);

    // A missing name becomes an empty string, so the title format still gets an argument.
    if (parentFilterName == null) {
      parentFilterName = "";
    }

    if ("flightplan".equals(parentFilterId)) {
      setTitle(null);
    }
    else {
      setTitle(getString(R.string.title_filter_by, parentFilterName));
    }
  }

  @Override
  public void onFilterClicked(ActionItemsFilter filter) {
    callback.onFilterSelected(filter);
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    adapter.filter(newText);
    // Jumps back to the top so the first match is visible after the list shrinks.
    recyclerView.scrollToPosition(0);
    return true;
  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    // searchText is already applied by the adapter as the user types.
    return true;
  }

  @Override
  public void onActionItemsFiltersReceived(
      int status,
      String planId,
      List<ActionItemsFilter> filters
  ) {
    // Nothing is shown unless canShowError accepts the status; planId is not used.
    if (!canShowError(status)) {
      return;
    }

    // Replaces any earlier list, so later clears, saves and saved state all use the received
    // filters.
    this.filters = filters;
    showFilters(filters);
  }

  @Override
  public void onActionItemsFiltersUpdated(int status, String planId) {
    // When canShowError accepts the status, the host activity finishes; otherwise only the
    // progress view is hidden.
    if (canShowError(status)) {
      getActivity().finish();
    }
    else if (progressView != null) {
      progressView.setVisibility(View.GONE);
    }
  }

  @Override
  public void onClick(View v) {
    // Both the clear button and the search-type view register this listener; only the clear button
    // clears all selections.
    if (v.getId() == R.id.clear) {
      clearAllSelections();
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    try {
      callback = (Callback) context;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement FlightPlansActionFiltersFragment.Callback");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();
    // The parent id always comes from the arguments, even when the rest of the state is restored.
    parentFilterId = args.getString(ARG_PARENT_FILTER_ID);

    // Saved state takes priority over the arguments, so a recreated fragment keeps its loaded
    // filters and mode.
    if (savedInstanceState != null) {
      filters = savedInstanceState.getParcelableArrayList(KEY_FILTERS);
      isTopLevel = savedInstanceState.getBoolean(KEY_IS_TOP_LEVEL);
      savedSearchType = savedInstanceState.getString(KEY_SEARCH_TYPE);
      savedSearchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
    }
    else {
      filters = args.getParcelableArrayList(ARG_FILTERS);

      // Missing filters mark the top level. The stored "default" filter is deleted, and the list
      // is expected to arrive later through onActionItemsFiltersReceived.
      if (filters == null) {
        isTopLevel = true;
        CrmServiceTask.deleteFilter(getContext(), "default");
      }
    }
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.flight_plans_action_filters, menu);
    tintMenuIcons(menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_flight_plans_action_filters, container, false);

    recyclerView = (RecyclerView) root.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));

    clearButton = (TextView) root.findViewById(R.id.clear);
    clearButton.setOnClickListener(this);

    progressView = root.findViewById(R.id.progress);

    // Filters from the arguments or from saved state are shown at once; otherwise the progress
    // view covers the wait.
    if (filters != null) {
      showFilters(filters);
    }
    else {
      progressView.setVisibility(View.VISIBLE);
    }

    return root;
  }

  /**
   * The host activity must implement this interface, which onAttach checks; it receives each
   * tapped filter.
   */
  public interface Callback {

    void onFilterSelected(ActionItemsFilter filter);

  }
}
