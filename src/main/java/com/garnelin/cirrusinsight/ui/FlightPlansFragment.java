/*
 * Hosts a two-tab pager: the first tab shows either an action items list or an errors list, and
 * the second shows one analytics view chosen from a toolbar dropdown. onCreate restores or
 * defaults the state fields, onCreateView builds the views and the dropdown, and onActivityCreated
 * calls initTabs to create the tabs and the inner adapter. Child fragments report counts back
 * through listener callbacks that relabel the first tab. Option screens are started with request
 * codes, and their results come back through onActivityResult, which swaps the analytics fragment
 * or reloads it for a new day period. The outer fragment and its adapter share tabPositions,
 * currentFragment, analyticsDropdownIndex and numberOfDays.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.ui.widget.CirrusViewPager;
import com.google.android.material.tabs.TabLayout;

import unnamed.DaysFilterOptions;
import unnamed.OptionGroup;

public class FlightPlansFragment extends CrmErrorFragment
        implements CrmHelper.CrmEventListener, TabLayout.OnTabSelectedListener,
        ActionItemsFragment.ActionItemsCountListener,
        FlightPlanErrorsFragment.OnErrorCountListener, OutcomesAnalyticsFragment.OutcomeListener {

    /**
     * The body is empty, so every log call in this class has no visible effect.
     */
    private static void log(String msg) {
    }

    /**
     * A fragment listener implemented by the parent activity.
     */
    public interface FlightPlansListener {
        /**
         * Called after a tab is selected and once at the end of initTabs, so the activity can
         * update what it shows.
         */
        void refresh();
    }

    private static final String TAG = FlightPlansFragment.class.getSimpleName();

    /**
     * Titles for the analytics dropdown options.
     */
    private static final SparseIntArray DROPDOWN_TITLES = new SparseIntArray();

    static {
        // The keys 0 to 4 match the cases of createFragment and the order of options built in
        // openAnalyticsOptions; updateTitle looks a title up by analyticsDropdownIndex.
        DROPDOWN_TITLES.append(0, R.string.fp_outcome_analytics);
        DROPDOWN_TITLES.append(1, R.string.fp_outcome_leaders);
        DROPDOWN_TITLES.append(2, R.string.fp_activity_leaders);
        DROPDOWN_TITLES.append(3, R.string.fp_email_details);
        DROPDOWN_TITLES.append(4, R.string.fp_call_details);
    }

    public static FlightPlansFragment newInstance() {
        return new FlightPlansFragment();
    }

    /**
     * Each request code tells onActivityResult which screen returned, so the result extras are
     * read the right way.
     */
    private static final int REQ_ANALYTICS_OPTIONS = 1;

    private static final int REQ_DAYS = 2;

    private static final int REQ_SHOW_OUTCOME = 3;

    private View loadingView;

    private FlightPlansListener listener;
    private TabLayout tabLayout;
    private CirrusViewPager viewPager;
    private FlightPlansPagerAdapter pagerAdapter;
    private FlightPlanAnalyticsFragment currentFragment;

    private Preferences preferences;
    private Handler handler;

    /**
     * Converts between a selection index in the period list and a number of days, in both
     * directions.
     */
    private DaysFilterOptions daysFilterOptions;

    private boolean loading;

    /**
     * Page value for the first tab (0 action items, 1 errors), kept here while no adapter exists:
     * before initTabs and after onDestroyView.
     */
    private int showErrors;
    /**
     * -1 means no tab has been chosen yet; initTabs then picks one. The value also decides menu
     * filter visibility.
     */
    private int selectedTab;
    private int numberOfDays;

    /**
     * Item counts indexed by page value: 0 is action items, 1 is errors. It is saved and restored
     * across recreation.
     */
    private int[] itemCounts;
    private int analyticsDropdownIndex;

    private View dropdownView;
    private TextView titleView;

    /**
     * Built on the first call to openAnalyticsOptions and reused after that.
     */
    private OptionGroup[] filterOptions;

    /**
     * Shows the pager page of the selected tab.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int tabPosition = tab.getPosition();
        log("onTabSelected: position = " + tabPosition);
        // Stored before the other steps so that onPrepareOptionsMenu, which runs after the menu is
        // invalidated below, sees the new tab.
        selectedTab = tabPosition;
        viewPager.setCurrentItem(tab.getPosition());
        listener.refresh();
        // The analytics dropdown belongs to the toolbar only while the second tab is selected.
        setToolbarDropdownVisible(tabPosition == 1);
        // Forces onPrepareOptionsMenu to run again so the filter item is shown or hidden for the
        // new tab.
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        // tabPositions is null until initTabs has run.
        if (tabPositions != null) {
            log("onTabUnselected: position = " + tab.getPosition());
        }
    }

    /**
     * Show the selected outcome in {@link FlightPlansOutcomeDetailsActivity}.
     */
    @Override
    public void onOutcomeSelected(int outcomeCrmId, String name) {
        Intent activityIntent = new Intent(getContext(), FlightPlansOutcomeDetailsActivity.class);
        activityIntent.putExtra("extraOutcomeId", outcomeCrmId);
        activityIntent.putExtra("extraOutcomeName", name);
        // Passes the current period so the details screen starts with the same range; a changed
        // period returns through REQ_SHOW_OUTCOME.
        activityIntent.putExtra("extraNumberOfDays", numberOfDays);
        startActivityForResult(activityIntent, REQ_SHOW_OUTCOME);
    }

    @Override
    public void onErrorCountChanged(int count) {
        log("onFlightPlansErrorCountUpdated: count = " + count);
        // Page index 1 is the errors page. The count is stored and the first tab is relabeled with
        // the errors label.
        setItemCount(1, count);
    }

    @Override
    public void onCountChanged(int count) {
        log("onActionItemCountUpdated: count = " + count);
        // Page index 0 is the action items page, so the first tab gets the action items label with
        // this count.
        setItemCount(0, count);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");

        initTabs();
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        // Cancelled results are ignored, and so is the data of any request code not listed.
        if (result == Activity.RESULT_OK) {
            switch(request) {
            case REQ_ANALYTICS_OPTIONS:
                // A missing extra falls back to index 0, the outcomes analytics view.
                int optionIndex = data.getIntExtra("resultSelectionIndex", 0);

                // If a new fragment is selected, refresh the content.
                if (analyticsDropdownIndex != optionIndex) {
                    analyticsDropdownIndex = optionIndex;
                    // The fragment swap runs later from the handler queue, not inside
                    // onActivityResult. It is skipped when isResumed() is false, and
                    // analyticsDropdownIndex already holds the new value either way.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed()) {
                                // The old fragment is removed at once with commitNow, so it is
                                // gone before the adapter is told the data changed.
                                getChildFragmentManager().beginTransaction().remove(currentFragment).commitNow();
                                currentFragment = createFragment(analyticsDropdownIndex);
                                updateTitle(analyticsDropdownIndex);
                                // The removed fragment is no longer currentFragment, so
                                // getItemPosition returns POSITION_NONE for it. The pager then
                                // destroys that page and calls getItem, which returns the newly
                                // created currentFragment.
                                pagerAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
                break;

            case REQ_DAYS:
                optionIndex = data.getIntExtra("resultSelectionIndex", 0);
                // Converts the chosen list index into a day count; the current value is compared
                // against it so that selecting the same period again does nothing.
                int daysFilter = daysFilterOptions.getValue(optionIndex);

                // If a new reporting period is selected, refresh the fragment.
                if (daysFilter != numberOfDays) {
                    numberOfDays = daysFilter;
                    // Only the analytics fragment depends on the period, so only that fragment
                    // reloads.
                    currentFragment.reloadWithDays(numberOfDays);
                }
                break;

            case REQ_SHOW_OUTCOME:
                // Defaulting to the current value means a missing extra counts as no change.
                daysFilter = data.getIntExtra("resultNumberOfDays", numberOfDays);

                if (daysFilter != numberOfDays) {
                    numberOfDays = daysFilter;
                    currentFragment.reloadWithDays(daysFilter);
                }
                break;
            }
        }
    }

    /**
     * Switches the action items tab to the errors page.
     */
    public void showErrors() {
        log("showErrors");
        // POS_ERRORS is passed as the page value 1. It only takes effect while the pager is on the
        // first tab; otherwise nothing changes.
        updatePageSelection(POS_ERRORS);
    }

    /**
     * Snoozes the items of the action items page.
     */
    public void snoozeActionItems(long time, boolean absolute) {
        // Skipped until initTabs has built tabPositions.
        if (tabPositions != null) {
            int position = viewPager.getCurrentItem();
            // Acts only while the first tab is the current page, since only then is its fragment
            // expected to be in place.
            if (position == tabPositions[POS_ACTION_ITEMS]) {
                @SuppressWarnings("unchecked")
                ActionItemsFragment frag = (ActionItemsFragment)getFragmentAt(POS_ACTION_ITEMS);
                if (frag != null) {
                    log("snooze: position = " + position);
                    frag.scheduleUpdate(time, absolute);
                }
            }
        }
    }

    /**
     * Saves the selected {@link Outcome} on the errors page.
     */
    public void saveOutcome(int flightPlanCrmId, Outcome outcome, long completionDate,
            String notes) {
        if (tabPositions != null) {
            int position = viewPager.getCurrentItem();
            // Like snoozeActionItems, this runs only while the first tab is the current page.
            if (position == tabPositions[POS_ACTION_ITEMS]) {
                @SuppressWarnings("unchecked")
                FlightPlanErrorsFragment frag = (FlightPlanErrorsFragment)getFragmentAt(POS_ACTION_ITEMS);
                if (frag != null) {
                    frag.stopFlight(flightPlanCrmId, outcome, completionDate, notes);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Check if the days option filter is selected.
        boolean showingTeamAnalytics = selectedTab == 1;
        if (showingTeamAnalytics) {
            switch(item.getItemId()) {
            case R.id.menu_filter:
                // Sends the period labels and the index of the current period, so the list opens
                // with the current choice marked; the answer returns under REQ_DAYS.
                Intent intent = new Intent(getActivity(), SimpleOptionsActivity.class);
                intent.putExtra("extraTitle",
                        getString(R.string.fp_analytics_filter));
                intent.putExtra("extraStringArray",
                        getResources().getStringArray(daysFilterOptions.getLabelsArrayId()));
                intent.putExtra("extraSelectionIndex",
                        daysFilterOptions.getIndex(numberOfDays));
                startActivityForResult(intent, REQ_DAYS);
                return true;

            default:
                break;
            }
        }

        // Returning false leaves the item for other handlers, including every item while the first
        // tab is selected.
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Set filter visibility based on page selection.
        boolean showingTeamAnalytics = selectedTab == 1;
        // The item comes from R.menu.crm_filtered_list, inflated in onCreateOptionsMenu.
        MenuItem filter = menu.findItem(R.id.menu_filter);
        filter.setEnabled(showingTeamAnalytics).setVisible(showingTeamAnalytics);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState");

        // While the adapter exists its errorsShown is the live value; after onDestroyView it is
        // null and showErrors holds the copy taken there.
        outState.putInt("savedShowErrors",
                (pagerAdapter != null) ? pagerAdapter.getErrorsShown() : showErrors);
        outState.putInt("savedLastSelectedTab", selectedTab);
        // All five keys written here are read back in onCreate.
        outState.putIntArray("savedItemCounts", itemCounts);
        outState.putInt("savedAnalyticsDropdownIndex", analyticsDropdownIndex);
        outState.putInt("savedNumberOfDays", numberOfDays);
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
    }

    @Override
    public void onDestroyView() {
        // The dropdown lives in the activity's toolbar, which outlives this view, so it must be
        // detached here.
        setToolbarDropdownVisible(false);
        if (pagerAdapter != null) {
            // The page value is copied before the adapter is dropped, so onSaveInstanceState and a
            // later initTabs can use it.
            showErrors = pagerAdapter.getErrorsShown();
            // A null adapter makes the next initTabs build the tabs and the adapter again for the
            // new views.
            pagerAdapter = null;
        }
        super.onDestroyView();
    }

    /**
     * Stores the received {@link Preferences} and hides the loading overlay.
     */
    @Override
    public void onPreferencesReceived(int status, Preferences prefs) {
        log("onPreferencesReceived: status = " + status);
        preferences = prefs;
        // setLoadingIndicator changes visibility only when loading is currently true.
        setLoadingIndicator(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach");

        try {
            // The host activity must implement FlightPlansListener. Otherwise the cast fails and
            // is rethrown with a message naming the interface.
            listener = (FlightPlansListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    FlightPlansListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate: savedInstanceState=" + (savedInstanceState != null));

        if (savedInstanceState != null) {
            // A missing key falls back to the action items page.
            showErrors = savedInstanceState.getInt("savedShowErrors", POS_ACTION_ITEMS);
            selectedTab = savedInstanceState.getInt("savedLastSelectedTab");
            itemCounts = savedInstanceState.getIntArray("savedItemCounts");
            analyticsDropdownIndex = savedInstanceState.getInt("savedAnalyticsDropdownIndex");
            numberOfDays = savedInstanceState.getInt("savedNumberOfDays");
        } else {
            showErrors = POS_ACTION_ITEMS;
            // -1 tells initTabs that no tab has been chosen yet.
            selectedTab = -1;
            numberOfDays = 30;
            // Two slots, one for action items and one for errors.
            itemCounts = new int[] {0, 0};
        }

        // Created on the thread that runs onCreate; the result handler in onActivityResult posts
        // work to it.
        handler = new Handler();

        daysFilterOptions = new DaysFilterOptions(1);

        // Without this call, onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected
        // are not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.crm_filtered_list, menu);
        tintMenuIcons(menu);
    }

    /**
     * Maps a tab type (POS_ACTION_ITEMS or POS_ANALYTICS) to its pager position, where -1 means
     * that tab is absent. It is null until initTabs runs.
     */
    private int[] tabPositions;

    private static final int POS_ACTION_ITEMS = 0;
    /**
     * POS_ANALYTICS indexes tabPositions, while POS_ERRORS is a page value for errorsShown and
     * itemCounts. Both equal 1, but they index different things.
     */
    private static final int POS_ANALYTICS = 1;
    private static final int POS_ERRORS = 1;

    /**
     * Pager adapter for the action items or errors page and the analytics page.
     */
    public class FlightPlansPagerAdapter extends FragmentPagerAdapter
        {
        /**
         * Number of entries in tabPositions that are not negative; initTabs fills in both entries,
         * so this is 2.
         */
        private int pageCount;
        /**
         * The same array object as the outer tabPositions, not a copy.
         */
        private int[] tabPositions;
        /**
         * Despite the name, this holds the fragment tag of each instantiated page, indexed by
         * pager position.
         */
        private String[] titles;
        /**
         * Page value for the first tab: 0 action items, 1 errors. It starts at 0 until
         * setErrorPage changes it.
         */
        private int errorsShown;

        public FlightPlansPagerAdapter(FragmentManager fm, int[] tabPositions) {
            super(fm);

            pageCount = 0;
            // Example: tabPositions {0, 1} counts both entries, giving 2 pages; {0, -1} would give
            // 1.
            for (int i = 0; i < tabPositions.length; ++i) {
                if (tabPositions[i] >= 0) {
                    ++pageCount;
                }
            }

            this.tabPositions = tabPositions;
            titles = new String[pageCount];
        }

        @Override
        public Fragment getItem(int position) {
            CrmErrorFragment frag = null;

            // The first page gets a fresh fragment for the current page value, with this fragment
            // registered for its count callbacks.
            if (position == tabPositions[POS_ACTION_ITEMS]) {
                if (errorsShown == POS_ERRORS) {
                    frag = FlightPlanErrorsFragment.newInstance();
                    ((FlightPlanErrorsFragment)frag).setErrorCountListener(FlightPlansFragment.this);
                } else {
                    frag = ActionItemsFragment.newInstance("default");
                    ((ActionItemsFragment)frag).setCountListener(FlightPlansFragment.this);
                }
            } else if (position == tabPositions[POS_ANALYTICS]) {
                // currentFragment is reused when set, so a fragment swapped in by onActivityResult
                // is the one returned here.
                if (currentFragment == null) {
                    currentFragment = createFragment(analyticsDropdownIndex);
                    updateTitle(analyticsDropdownIndex);
                }
                frag = currentFragment;
            }

            // Any position that matches neither tab returns null.
            return frag;
        }

        public boolean setErrorPage(int pageIndex)
        {
            boolean changed;
            if (pageIndex != errorsShown) {
                errorsShown = pageIndex;
                // Notifying makes the pager ask getItemPosition and getItemId again, so the first
                // page is replaced with the other list.
                notifyDataSetChanged();
                changed = true;
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        public long getItemId(int position)
        {
            long id;
            if (position == tabPositions[POS_ACTION_ITEMS]) {
                // FragmentPagerAdapter builds its fragment tag from this id and reattaches any
                // fragment it finds under that tag. The default id for position 0 is 0, so the
                // errors page gets id 2 to receive its own tag instead of reviving the action
                // items fragment.
                id = (errorsShown == POS_ERRORS) ? 2 : super.getItemId(position);
            } else {
                id = super.getItemId(position);
            }
            return id;
        }

        @Override
        public int getCount()
        {
            return pageCount;
        }

        public int getErrorsShown()
        {
            return errorsShown;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // On every notifyDataSetChanged, every page except the current analytics fragment is
            // recreated. This includes page 0 and an analytics fragment that was swapped out.
            return (object == currentFragment) ?
                    POSITION_UNCHANGED : POSITION_NONE;
        }

        /**
         * Overridden to save the fragment tag.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            log("instantiateItem: position=" + position);
            // Super returns an existing fragment found by tag when there is one, and calls getItem
            // only when there is none.
            Fragment frag = (Fragment)super.instantiateItem(container, position);
            // titles has pageCount slots, so a position past it is only logged.
            if (position < titles.length) {
                titles[position] = frag.getTag();

                // Save the initial currentFragment loaded by the ViewPager.
                if (currentFragment == null) {
                    // After state restoration, the pager finds the analytics fragment by tag
                    // without calling getItem, so this is where currentFragment gets set.
                    if (position == tabPositions[POS_ANALYTICS] &&
                            (frag instanceof FlightPlanAnalyticsFragment)) {
                        currentFragment = (FlightPlanAnalyticsFragment)frag;
                    }
                }
            } else {
                log("instantiateItem for invalid position = " + position);
            }
            return frag;
        }

        public String getFragmentTag(int pageIndex)
        {
            String title;
            // Positions outside the array, or pages never instantiated, yield null.
            if (pageIndex >= 0 && pageIndex < titles.length) {
                title = titles[pageIndex];
            } else {
                title = null;
            }

            return title;
        }
    }

    private void openAnalyticsOptions() {
        // Simple selection dialog for Flight Plan analytics options.
        if (filterOptions == null) {
            // Two groups: outcomes with one option, and team performance with four; listed in
            // order, they match DROPDOWN_TITLES keys 0 to 4.
            filterOptions = new OptionGroup[2];
            String[] availableOptions = { getString(R.string.fp_outcome_analytics) };
            filterOptions[0] = new OptionGroup(getString(R.string.fp_outcomes),
                    availableOptions);
            availableOptions = new String[] { getString(R.string.fp_outcome_leaders),
                    getString(R.string.fp_activity_leaders), getString(R.string.fp_email_details),
                    getString(R.string.fp_call_details) };
            filterOptions[1] = new OptionGroup(getString(R.string.fp_team_performance),
                    availableOptions);
        }

        Intent intent = new Intent(getContext(), SimpleOptionsActivity.class);
        intent.putExtra("extraTitle", getString(R.string.title_fp_analytics));
        intent.putExtra("extraOptionsArray", filterOptions);
        intent.putExtra("extraCloseOption", 1);
        startActivityForResult(intent, REQ_ANALYTICS_OPTIONS);
    }

    /**
     * Updates the valid tab page shown by the adapter.
     *
     * @param errorsOn - 1: show the errors page, 0: show the action items
     * page
     * @return true if the page changed
     */
    private boolean updatePageSelection(int errorsOn)
    {
        boolean changed = false;

        if (tabPositions != null) {
            // Page changes apply only while the first tab is current; on any other tab the method
            // returns false.
            int position = viewPager.getCurrentItem();
            if (position == tabPositions[POS_ACTION_ITEMS]) {
                // The adapter is null after onDestroyView; setErrorPage returns false when the
                // page value is already the requested one.
                if ((pagerAdapter != null) && pagerAdapter.setErrorPage(errorsOn)) {
                    updateTabLabel(position, errorsOn);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Sets the item count for the specified position.
     *
     * @param position - the page position of the list
     * @param count - the item count
     */
    private void setItemCount(int position, int count)
    {
        // position must be 0 or 1 because itemCounts has two slots.
        itemCounts[position] = count;
        // The callers are child fragments created by the adapter, which exists only after initTabs
        // has filled tabPositions.
        updateTabLabel(tabPositions[POS_ACTION_ITEMS], position);
    }

    /**
     * Sets the tab label.
     *
     * @param tabPosition - the tab position
     * @param pageIndex - the page index, action items or errors
     */
    private void updateTabLabel(int tabPosition, int pageIndex)
    {
        // getTabAt returns null for an index outside the tab list, and the label is then left
        // alone.
        TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);
        if (tab != null) {
            String label = getTabLabel(pageIndex);
            tab.setText(label);
        }
    }

    /**
     * Tints the tab icon with the tab text colors.
     *
     * @param tab - the Tab to set
     */
    private void tintTabIcon(TabLayout.Tab tab)
    {
        Drawable icon = tab.getIcon();
        if (icon != null) {
            // The icon is wrapped so the tint can be applied through DrawableCompat. Using the tab
            // text colors makes the icon follow the selected and unselected text colors.
            icon = DrawableCompat.wrap(icon);
            DrawableCompat.setTintList(icon, tabLayout.getTabTextColors());
            tab.setIcon(icon);
        }
    }

    /**
     * Returns the fragment instance based on {@link #tabPositions}.
     */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T getFragmentAt(int typePosition)
    {
        T frag = null;

        // Returns null when tabs are not built yet, the type index is out of range, the tab is
        // absent or its page has no saved tag.
        if ((tabPositions != null) && (typePosition >= 0 && typePosition < tabPositions.length)) {
            int pageIndex = tabPositions[typePosition];
            if (pageIndex >= 0) {
                String tag = pagerAdapter.getFragmentTag(pageIndex);
                if (tag != null) {
                    frag = (T)getChildFragmentManager().findFragmentByTag(tag);
                }
            }
        }

        return frag;
    }

    private FlightPlanAnalyticsFragment createFragment(int index) {
        FlightPlanAnalyticsFragment fragment = null;
        switch (index) {
        case 0: {
            // Only the outcomes view gets this fragment as its listener, which is how
            // onOutcomeSelected gets called.
            OutcomesAnalyticsFragment f = OutcomesAnalyticsFragment.newInstance(numberOfDays);
            f.setListener(this);
            fragment = f;
            break;
        }
        case 1:
            fragment = FlightPlanAnalyticsFragment.newInstanceForMetric(
                    "leaders_outcome", numberOfDays);
            break;

        case 2:
            fragment = FlightPlanAnalyticsFragment.newInstanceForMetric(
                    "leaders_activity", numberOfDays);
            break;

        case 3:
            // Example: index 3 builds the activity leaders metric limited to "email" events for
            // numberOfDays days; an index outside 0 to 4 returns null.
            fragment = FlightPlanAnalyticsFragment.newInstanceWithEvents(
                    "leaders_activity", "email",
                    numberOfDays);
            break;

        case 4:
            fragment = FlightPlanAnalyticsFragment.newInstanceWithEvents(
                    "leaders_activity", "call",
                    numberOfDays);
            break;
        }

        return fragment;
    }

    /**
     * Returns a tab label for the action items or the errors page based on the
     * item count.
     *
     * @param position - the page index
     * @return the label
     */
    private String getTabLabel(int position)
    {
        String label;
        // An index past the array counts as zero.
        int count = (position < itemCounts.length) ? itemCounts[position] : 0;

        // Example: page value 1 with a count of 3 gives the tab_errors_with_count string formatted
        // with 3; with a count of 0 it gives plain tab_errors.
        if (position == POS_ERRORS) {
            if (count > 0) {
                label = getString(R.string.tab_errors_with_count, count);
            } else {
                label = getString(R.string.tab_errors);
            }
        } else {
            if (count > 0) {
                label = getString(R.string.tab_action_items_with_count, count);
            } else {
                label = getString(R.string.tab_action_items);
            }
        }

        log("getTabLabel: " + label + ", pageIndex = " + position);
        return label;
    }

    /**
     * Shows or hides the loading overlay.
     *
     * @param state - true: overlay visible, false: not visible
     */
    private void setLoadingIndicator(boolean state)
    {
        log("setLoadingIndicator: " + state);

        // Visibility is only touched when the state actually changes.
        if (loading != state) {
            loading = state;

            if (loading) {
                viewPager.setVisibility(View.GONE);
                loadingView.setVisibility(View.VISIBLE);
            } else {
                viewPager.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the tabs and the pager adapter if they don't exist yet.
     */
    private void initTabs()
    {
        log("initTabs");

        // Skipped while an adapter exists; after onDestroyView the adapter is null, so the tabs
        // are built again for the new views.
        if (pagerAdapter == null) {
            tabPositions = new int[2];

            tabPositions[POS_ACTION_ITEMS] = 0;
            // The label follows the restored page value, so a restored errors page starts with the
            // errors label.
            String label = getTabLabel(showErrors);
            TabLayout.Tab tab = tabLayout.newTab()
                    .setIcon(R.drawable.ic_thunder_20dp)
                    .setText(label);
            tintTabIcon(tab);
            tabLayout.addTab(tab);

            // Add the analytics tab.
            tabPositions[POS_ANALYTICS] = 1;
            tab = tabLayout.newTab()
                    .setIcon(R.drawable.ic_graph_20dp)
                    .setText(R.string.tab_analytics);
            tintTabIcon(tab);
            tabLayout.addTab(tab);

            // Init the ViewPager.
            pagerAdapter = new FlightPlansPagerAdapter(getChildFragmentManager(), tabPositions);
            // The page value is set before setAdapter, so the pager's first getItem call builds
            // the right list.
            pagerAdapter.setErrorPage(showErrors);
            viewPager.setAdapter(pagerAdapter);

            // Hide the tabs if we only have 1, otherwise add the on select listener and restore
            // the selected page.
            if (pagerAdapter.getCount() <= 1) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setOnTabSelectedListener(this);
            }

            // Example: on a fresh start, selectedTab is -1 and becomes tabPositions[0], which is
            // 0; the second check only matters when that tab is absent.
            if (selectedTab == -1) {
                selectedTab = tabPositions[POS_ACTION_ITEMS];
                if (selectedTab == -1) {
                    selectedTab = tabPositions[POS_ANALYTICS];
                }
            }
            viewPager.setCurrentItem(selectedTab);
            TabLayout.Tab selectedTabRef = tabLayout.getTabAt(selectedTab);
            // The first tab added was already selected by TabLayout before the listener was set,
            // so selecting it again only reaches onTabReselected. Only selecting tab 1 runs
            // onTabSelected, which is why refresh is also called below.
            selectedTabRef.select();

            // Ensures that the pager is showing the correct data.
            listener.refresh();
        }
    }

    public boolean onBackPressed() {
        log("onBackPressed");
        // Returns true only if the first tab was showing errors and switched back to action items,
        // so the caller can otherwise handle back itself.
        boolean handled = updatePageSelection(POS_ACTION_ITEMS);
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        log("onCreateView");

        View view = inflater.inflate(R.layout.fragment_flight_plans, container, false);

        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = view.findViewById(R.id.pager);
        // Keeps the tab indicator in step when the pager page changes in code.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Pages change only through tab selection, which keeps selectedTab and the toolbar
        // dropdown in step.
        viewPager.setSwipeEnabled(false);

        loadingView = view.findViewById(R.id.spinner);

        // Setup Toolbar dropdown.
        dropdownView = LayoutInflater.from(getContext()).inflate(
                R.layout.toolbar_title_dropdown, getBaseActivity().getToolbar(), false);
        titleView = dropdownView.findViewById(R.id.title);
        dropdownView.findViewById(R.id.subtitle).setVisibility(View.GONE);
        dropdownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAnalyticsOptions();
            }
        });
        // Shows the title for a dropdown index restored in onCreate.
        updateTitle(analyticsDropdownIndex);

        return view;
    }

    private void updateTitle(int titleIndex) {
        // SparseIntArray.get returns 0 for a key that is not present.
        titleView.setText(DROPDOWN_TITLES.get(titleIndex));
    }

    private void setToolbarDropdownVisible(final boolean visible) {
        if (dropdownView != null) {
            // Whether the view is attached is judged from its parent, so it is never added twice;
            // adding a view that already has a parent throws.
            boolean isAttached = (dropdownView.getParent() != null);
            if (isAttached != visible) {
                if (visible) {
                    // The action bar title is hidden while the dropdown shows its own title, and
                    // shown again when the dropdown is removed.
                    getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getBaseActivity().getToolbar().addView(dropdownView);
                } else {
                    getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(true);
                    getBaseActivity().getToolbar().removeView(dropdownView);
                }
            }
        }
    }
}
