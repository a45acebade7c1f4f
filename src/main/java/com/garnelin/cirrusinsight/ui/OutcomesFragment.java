/*
 * Shows CRM outcomes in two pager pages, positive and negative, split by each outcome's
 * indication, with a button to pick each page. onActivityCreated requests a full sync, and
 * onOutcomesReceived builds the tabs once. Building the tabs fills tabOutcomes and creates a pager
 * adapter whose pages are option lists of each tab's labels. tabIndices maps each tab to its pager
 * position and is shared by the button handler, the adapter and getSelectedOutcome, which turns a
 * row on the current page back into an Outcome. The selected pager position is kept in instance
 * state.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.ui.widget.CirrusViewPager;

import java.util.ArrayList;
import java.util.List;

import unnamed.OptionGroup;

public class OutcomesFragment extends CrmErrorFragment
        implements View.OnClickListener, CrmHelper.CrmEventListener {
    private static final String TAG = OutcomesFragment.class.getSimpleName();


    private Preferences preferences;
    /**
     * Outcome lists indexed by TAB_POSITIVE_INDEX and TAB_NEGATIVE_INDEX. It stays null until
     * initTabs runs, and its order matches the rows shown on each page.
     */
    private List<List<Outcome>> tabOutcomes;
    private boolean isLoading;
    /**
     * Pager position of the selected tab, or TAB_INDEX_UNINITIALIZED when no tab has been chosen
     * or restored.
     */
    private int selectedTab;

    private View loadingIndicator;
    private CirrusViewPager viewPager;
    private OutcomesPagerAdapter pagerAdapter;
    private TextView[] tabButtons;      // [0] = positive, [1] = negative
    /**
     * Null until initTabs runs, which getSelectedOutcome uses to tell that no tabs exist yet.
     */
    private int[] tabIndices;           // [0] = position of positive tab, [1] = negative

    public OutcomesFragment() {
        // Required empty public constructor
    }


    /**
     * Use this factory method to create a new instance of OutcomesFragment
     * @return An OutcomesFragment
     */
    public static OutcomesFragment newInstance() {
        return new OutcomesFragment();
    }


    /**
     * Matches the pager's current item against tabIndices to find the tab, then looks up the
     * position in that tab's list. Example: if the current item is 1, it matches tabIndices[1], so
     * position 2 returns the third negative outcome. Returns null before the tabs exist, for a
     * page that matches neither tab, or for a position out of range.
     */
    public Outcome getSelectedOutcome(int position) {
        if (tabIndices == null) {
            return null;
        }
        int viewPagerItem = viewPager.getCurrentItem();
        if (viewPagerItem == tabIndices[TAB_POSITIVE_INDEX]) {
            return getOutcomeInTab(position, TAB_POSITIVE_INDEX);
        } else if (viewPagerItem == tabIndices[TAB_NEGATIVE_INDEX]) {
            return getOutcomeInTab(position, TAB_NEGATIVE_INDEX);
        }
        return null;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate: savedInstanceState=" + (savedInstanceState != null));
        // A restored tab is kept. Otherwise selectedTab stays -1 until initTabs runs, and initTabs
        // then sets it to the positive tab.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt(BUNDLE_LAST_SELECTED_TAB);
        } else {
            selectedTab = TAB_INDEX_UNINITIALIZED;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        View view = inflater.inflate(R.layout.fragment_flight_plans_outcome, container, false);
        LinearLayout typePanel = (LinearLayout) view.findViewById(R.id.outcomeTypePanel);
        tabButtons = new TextView[TAB_COUNT];
        tabButtons[TAB_POSITIVE_INDEX] = (TextView) typePanel.findViewById(R.id.positiveOutcomeButton);
        tabButtons[TAB_NEGATIVE_INDEX] = (TextView) typePanel.findViewById(R.id.negativeOutcomeButton);

        viewPager = (CirrusViewPager) view.findViewById(R.id.pager);
        viewPager.setSwipeEnabled(false);
        loadingIndicator = view.findViewById(R.id.spinner);
        return view;
    }


    /**
     * Stores the selected pager position, which can be -1 if tabs were never built. onCreate reads
     * it back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        log("onSaveInstanceState");
        outState.putInt(BUNDLE_LAST_SELECTED_TAB, selectedTab);
    }


    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");
        // Only requests a sync; the tabs are built later, when onOutcomesReceived runs.
        CrmServiceTask.requestFullSync(getActivity());
    }


    @Override
    public void onClick(View view) {
        // Clicks from any other view are ignored. The buttons only get this listener inside
        // initTabs.
        switch (view.getId()) {
            case R.id.positiveOutcomeButton:
                selectTab(TAB_POSITIVE_INDEX);
                break;
            case R.id.negativeOutcomeButton:
                selectTab(TAB_NEGATIVE_INDEX);
                break;
        }
    }


    @Override
    public void onPreferencesReceived(int returnCode, Preferences preferences) {
        log("onPreferencesReceived: status = " + returnCode);
        this.preferences = preferences;
        setLoadingIndicator(false);
    }

    @Override
    public void onOutcomesReceived(int returnCode, List<Outcome> outcomes) {
        // Tabs are built only when canShowError accepts the return code. A rejected code leaves
        // the fragment without tabs.
        if (canShowError(returnCode)) {
            initTabs(outcomes);
        }
    }


    /**
     * Bounds checks return null instead of throwing, for both the tab index and the row position.
     */
    private Outcome getOutcomeInTab(int position, int tabIndex) {
        if (tabIndex < 0 || tabIndex >= tabOutcomes.size()) {
            return null;
        }
        List<Outcome> outcomes = tabOutcomes.get(tabIndex);
        if (position < 0 || position >= outcomes.size()) {
            return null;
        }
        return outcomes.get(position);
    }


    /**
     * Pager adapter with one page per non-negative entry in tabPositions. Each page is an options
     * list of one tab's outcome labels, built when the pager asks for it.
     */
    public class OutcomesPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private String[] titles;
        private int tabCount;
        private int[] tabPositions;

        private List<List<Outcome>> outcomes;


        /**
         * Counts the entries of tabPositions that are 0 or more, so {0, 1} gives 2 pages. It keeps
         * references to the caller's arrays, and titles gets one slot per page.
         */
        public OutcomesPagerAdapter(FragmentManager fm, int[] tabPositions, List<List<Outcome>> outcomes) {
            super(fm);
            tabCount = 0;
            for (int i : tabPositions) {
                if (i >= 0) {
                    tabCount++;
                }
            }
            this.tabPositions = tabPositions;
            this.outcomes = outcomes;
            titles = new String[tabCount];
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // A position matching neither stored tab position returns null.
            if (position == tabPositions[TAB_POSITIVE_INDEX]) {
                return OptionsListFragment.newInstance(getTabItems(TAB_POSITIVE_INDEX), -1, false);
            } else if (position == tabPositions[TAB_NEGATIVE_INDEX]) {
                return OptionsListFragment.newInstance(getTabItems(TAB_NEGATIVE_INDEX), -1, false);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            log("instantiateItem: position=" + position);
            Fragment fragment = (Fragment)super.instantiateItem(container, position);
            // Records each page fragment's tag under its position. A position past the array is
            // only logged.
            if (position < titles.length) {
                titles[position] = fragment.getTag();
            } else {
                log("instantiateItem for invalid position = " + position);;
            }
            return fragment;
        }

        /**
         * Builds one untitled group of the tab's labels in list order. This keeps row positions
         * aligned with tabOutcomes, so getSelectedOutcome maps a row back to the same outcome. An
         * unknown tab index returns null.
         */
        public OptionGroup[] getTabItems(int tabIndex) {
            if (tabIndex < 0 || tabIndex >= outcomes.size()) {
                return null;
            }
            // This local list shadows the field of the same name. Here this.outcomes holds all
            // tabs' lists, and outcomes holds the chosen tab's list.
            List<Outcome> outcomes = this.outcomes.get(tabIndex);
            int count = outcomes.size();
            String[] labels = new String[count];
            for (int i = 0; i < count; i++) {
                labels[i] = outcomes.get(i).getLabel();
            }
            return new OptionGroup[]{new OptionGroup(null, labels)};
        }
    }


    private void initTabs(List<Outcome> outcomes) {
        log("initTabs");
        // An existing adapter ends the call, so later outcome lists never rebuild the tabs.
        if (pagerAdapter != null) {
            return;
        }
        tabIndices = new int[TAB_COUNT];
        tabOutcomes = new ArrayList<>(TAB_COUNT);

        // Each tab's pager position equals its own index, so tabIndices becomes {0, 1}.
        tabIndices[TAB_POSITIVE_INDEX] = TAB_POSITIVE_INDEX;
        tabOutcomes.add(TAB_POSITIVE_INDEX, filterOutcomes(outcomes, "positive"));
        tabButtons[TAB_POSITIVE_INDEX].setOnClickListener(this);

        tabIndices[TAB_NEGATIVE_INDEX] = TAB_NEGATIVE_INDEX;
        tabOutcomes.add(TAB_NEGATIVE_INDEX, filterOutcomes(outcomes, "negative"));
        tabButtons[TAB_NEGATIVE_INDEX].setOnClickListener(this);

        pagerAdapter = new OutcomesPagerAdapter(getChildFragmentManager(), tabIndices, tabOutcomes);
        viewPager.setAdapter(pagerAdapter);
        // A restored selection is kept; otherwise the positive tab is shown first.
        if (selectedTab == TAB_INDEX_UNINITIALIZED) {
            selectedTab = tabIndices[TAB_POSITIVE_INDEX];
        }
        // This moves the pager without calling selectTab, so the button styles stay as the layout
        // sets them until a button is clicked.
        viewPager.setCurrentItem(selectedTab);
    }


    /**
     * Returns early when the state is unchanged. Otherwise it shows either the pager or the
     * spinner, and hides the other.
     */
    private void setLoadingIndicator(boolean isLoading) {
        log("setLoadingIndicator: " + isLoading);
        if (this.isLoading == isLoading) {
            return;
        }
        this.isLoading = isLoading;
        if (isLoading) {
            viewPager.setVisibility(View.GONE);
            loadingIndicator.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            loadingIndicator.setVisibility(View.GONE);
        }
    }


    /**
     * Keeps outcomes whose indication equals the filter, ignoring case, so an indication Positive
     * matches positive. An outcome with a null indication is skipped. A null filter gives an empty
     * list.
     */
    private List<Outcome> filterOutcomes(List<Outcome> outcomes, String indicationFilter) {
        List<Outcome> filtered = new ArrayList<>();
        if (indicationFilter == null) {
            return filtered;
        }
        for (Outcome outcome : outcomes) {
            if (indicationFilter.equalsIgnoreCase(outcome.getIndication())) {
                filtered.add(outcome);
            }
        }
        return filtered;
    }


    /**
     * Moves the pager to the tab's position, styles the chosen button as filled and the other as
     * outlined. The other tab is found by flipping between the two indices. It reads tabIndices,
     * so initTabs must have run first.
     */
    private void selectTab(int tab) {
        selectedTab = tabIndices[tab];
        viewPager.setCurrentItem(selectedTab);
        tabButtons[tab].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.solid_button_background_gray));
        tabButtons[tab].setTextColor(ContextCompat.getColor(getActivity(), R.color.primary_text_inverse));
        tab = (tab == TAB_POSITIVE_INDEX ? TAB_NEGATIVE_INDEX : TAB_POSITIVE_INDEX);
        tabButtons[tab].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.outlined_button_background_gray));
        tabButtons[tab].setTextColor(ContextCompat.getColor(getActivity(), R.color.button_text_gray));
    }


    private static final String BUNDLE_LAST_SELECTED_TAB = "savedLastSelectedTab";
    /**
     * These index constants are also used as array and list indices into tabButtons, tabIndices
     * and tabOutcomes.
     */
    private static final int TAB_POSITIVE_INDEX = 0;
    private static final int TAB_NEGATIVE_INDEX = 1;
    private static final int TAB_COUNT = 2;
    private static final int TAB_INDEX_UNINITIALIZED = -1;


    /**
     * The body is empty, so every log call in this class discards its message.
     */
    private static void log(String msg) {}
}
