/*
 * Shows a person's details as tabs built from a CRM snapshot, and can look a person up by email on
 * behalf of the host activity. onCreate reads the name, email and CRM-user flag from the arguments
 * written by newInstance. onActivityCreated then asks CrmServiceTask for the contact, and
 * onSnapshotReceived builds the tab positions and the pager adapter once from the snapshot it
 * receives. The selected tab is remembered in lastSelectedTab so that setupTabs can reselect it.
 * The host activity must implement PersonSelectionListener, which receives the outcome of
 * lookupByEmail through onPeopleLookup.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains tabs for different types of details about a Person.
 */
public class PersonTabsFragment extends RecordTabsFragment implements
        CrmHelper.CrmEventListener,
        TabLayout.OnTabSelectedListener
{
    private static final String TAG = PersonTabsFragment.class.getSimpleName();

    public interface PersonSelectionListener {
        public void onPersonFound(Person person);
    }

    protected boolean isCrmUser;
    protected String personName;
    protected String personEmail;
    /**
     * Non-null while an email lookup is pending; onPeopleLookup ignores every response while it is
     * null.
     */
    protected String lookupEmail;
    protected PersonSelectionListener personListener;

    /**
     * Maps pager positions to tab content through the array from buildTabPositions, where index 0
     * holds the info tab's position and index 4 the company tab's.
     */
    public class PersonTabsPagerAdapter extends RecordTabsFragment.RecordTabAdapter {
        private String personName;
        private String personEmail;
        private int infoType;

        public PersonTabsPagerAdapter(androidx.fragment.app.FragmentManager fm,
                                      int[] tabPositions,
                                      String itemName,
                                      String itemId,
                                      int infoType) {
            super(fm, tabPositions);
            this.personName = itemName;
            // Holds the itemId argument; setupPagerForSnapshot passes the snapshot ID here, and it
            // is forwarded to both tab fragments.
            this.personEmail = itemId;
            this.infoType = infoType;
        }

        @Override
        public Fragment getItem(int position) {
            // A position matching neither slot returns null, and a slot left at -1 never matches
            // because pager positions are not negative.
            if (position == tabPositions[0]) {
                return CrmInfoFragment.newInstance(personName, personEmail,
                        infoType);
            } else if (position == tabPositions[4]) {
                return CompanyFragment.newInstance(personName, personEmail);
            }
            return null;
        }
    }

    public static PersonTabsFragment newInstance(String personName,
                                                  String personEmail,
                                                  boolean isCrmUser) {
        PersonTabsFragment tabsFragment = new PersonTabsFragment();
        Bundle args = new Bundle();
        args.putString("name", personName);
        args.putString("email", personEmail);
        args.putBoolean("isCrmUser", isCrmUser);
        tabsFragment.setArguments(args);
        return tabsFragment;
    }

    //------------------------------------------------------------------------
    // Helper methods
    //------------------------------------------------------------------------

    /**
     * Description the tabs needed based on available record information.
     * @param snapshot latest record snapshot
     * @return tab positions for each type supported
     */
    protected int[] buildTabPositions(Snapshot snapshot) {
        int tabCount = 0;
        int pagePosition = 0;
        // There are five slots, one per tab type, each holding that tab's pager position or -1
        // when the tab is not shown; slots 1 to 3 are always -1.
        int[] tabPositions = new int [5];

        // snapshot
        tabPositions[tabCount] = pagePosition++;
        addTab(R.drawable.ic_snapshot_18dp,
                R.string.crm_tab_snapshot);
        tabCount++;

        tabPositions[tabCount++] = -1;
        tabPositions[tabCount++] = -1;
        tabPositions[tabCount++] = -1;

        // company
        if (snapshot.isCompanyAvailable()) {
            tabPositions[tabCount] = pagePosition;
            addTab(R.drawable.ic_company_18dp,
                    R.string.crm_tab_company);
            tabCount++;
        } else {
            tabPositions[tabCount++] = -1;
        }

        return tabPositions;
    }

    protected void setupTabs() {
        if (tabAdapter != null) {
            // attached adapter to pager to display tabs
            viewPager.setAdapter(tabAdapter);

            // hide tabs if there is at most one to display
            if (tabAdapter.getCount() <= 1) {
                tabLayout.setVisibility(View.GONE);
            } else {
                tabLayout.setOnTabSelectedListener(this);
            }

            // select the previous tab if there was one
            if (lastSelectedTab == -1) {
                lastSelectedTab = tabPositions[0];
            }

            // select the tab and show its menu
            if (lastSelectedTab != -1) {
                viewPager.setCurrentItem(lastSelectedTab);
                tabLayout.getTabAt(lastSelectedTab).select();
            }

            callbacks.onContentUpdated();
        }
    }

    protected void setupPagerForSnapshot(Snapshot snapshot) {
        // This guard, together with the one in onSnapshotReceived, builds the pager only once per
        // fragment instance; later snapshots do not rebuild the tabs.
        if (tabAdapter == null) {
            tabPositions = buildTabPositions(snapshot);
            int infoType = 0;
            if (isCrmUser) {
                // The infoType is 2 for CRM users and 0 otherwise, and it is passed through to
                // CrmInfoFragment.
                infoType = 2;
            }
            tabAdapter = new PersonTabsPagerAdapter(getChildFragmentManager(), tabPositions,
                    personName, snapshot.getId(), infoType);
            setupTabs();
        }
    }

    //------------------------------------------------------------------------
    // TabLayout.OnTabSelectedListener
    //------------------------------------------------------------------------

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        logDebug("onTabSelected: position = " + position);
        // Stored so that setupTabs reselects this tab if the tabs are set up again.
        lastSelectedTab = position;
        viewPager.setCurrentItem(position);
        callbacks.onContentUpdated();
    }

    //------------------------------------------------------------------------
    // PersonTabsFragment
    //------------------------------------------------------------------------

    public void lookupByEmail(Context c, String email) {
        String message = getString(R.string.crm_sign_in_searching_for_email, email);
        setTabLoading(true, message);
        lookupEmail = email;
        CrmServiceTask.requestEmailLookup(c, new String[] { email });
    }

    //------------------------------------------------------------------------
    // RecordTabsFragment
    //------------------------------------------------------------------------

    @Override
    public boolean isSnapshotTabSelected() {
        return false;
    }

    protected void setTabLoading(boolean loading, String loadingText) {
        // Index 0 is where getItem places CrmInfoFragment; the null check skips the call when that
        // fragment is not available.
        CrmInfoFragment fragment = (CrmInfoFragment)getTabFragment(0);
        if (fragment != null) {
            fragment.setInfoLoading(loading, loadingText);
        }
    }

    //------------------------------------------------------------------------
    // Fragment lifecycle methods
    //------------------------------------------------------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logDebug("onActivityCreated");

        // The contact is requested only when no tabs have been built yet and an email was
        // supplied.
        if (isTabAdapterEmpty() && personEmail != null) {
            setLoadingIndicator(true);
            CrmServiceTask.requestContactName(getContext(), personName, personEmail);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        logDebug("onAttach");

        try {
            // Fails at attach time, with a message naming the missing interface, if the host does
            // not implement it.
            personListener = (PersonSelectionListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() +
                            " must implement " + PersonSelectionListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        logDebug("onCreate: savedInstanceState=" + (saved != null));

        // initialize UI
        Bundle args = getArguments();
        personName = args.getString("name");
        personEmail = args.getString("email");
        isCrmUser = args.getBoolean("isCrmUser");
    }

    @Override
    public ArrayList<TypedLabel> getCreateOptions() {
        return new ArrayList<>();
    }

    @Override
    public void onSnapshotReceived(int statusCode, Snapshot snapshot) {
        setLoadingIndicator(false);

        // The pager is built only when the status passes canShowError, a snapshot is present and
        // no tabs exist yet.
        if (canShowError(statusCode) && snapshot != null && isTabAdapterEmpty()) {
            setupPagerForSnapshot(snapshot);
        }
    }

    //------------------------------------------------------------------------
    // CrmHelper.CrmEventListener
    //------------------------------------------------------------------------

    @Override
    public void onPeopleLookup(int statusCode, List<Person> people) {
        if (lookupEmail != null) {
            logDebug("onPersonLookup: mPersonEmail = " + lookupEmail);
            // When isAdded() is false, the response is dropped and lookupEmail stays set.
            if (isAdded()) {
                if (statusCode == -1 && !people.isEmpty()) {
                    // A person is reported only when exactly one comes back and their email
                    // matches lookupEmail, ignoring case; several people or a different email
                    // report nothing and leave lookupEmail set.
                    if (people.size() == 1) {
                        Person person = people.get(0);
                        if (lookupEmail.equalsIgnoreCase(person.getEmail())) {
                            logDebug("onPersonLookup: found - email = " + person.getEmail());
                            lookupEmail = null;
                            personListener.onPersonFound(person);
                        } else {
                            logDebug("onPersonLookup: no match - email = " + person.getEmail());
                        }
                    } else {
                        logDebug("onPersonLookup: found "
                                + people.size() + " persons");
                    }
                } else {
                    logDebug("onPersonLookup: not found - status = " + statusCode);
                    // A status other than -1 or an empty list reports null to the listener, but
                    // lookupEmail is not cleared here, so a later response can still be reported.
                    personListener.onPersonFound(null);
                }
            }
        }
    }
}
