package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigRecordType;
import com.garnelin.cirrusinsight.crm.database.ConfigRelatedList;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan.Permission;
import com.garnelin.cirrusinsight.crm.database.Plan.PermissionValue;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PhoneCallHelper;

/**
 * RecordTabsFragment
 *
 * Dynamically creates tabs for configured CRM records. The different tab/section fields depends
 * on the CRM, record type and configuration.
 */
public class RecordTabsFragment extends CrmErrorFragment implements
        CrmHelper.CrmEventListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = RecordTabsFragment.class.getSimpleName();

    /**
     * Activity must implement this interface to receive events.
     */
    public interface RecordTabsCallbacks {

        /**
         * Called when a CRM record was loaded.
         *
         * @param record the record
         */
        void onRecordLoaded(Record record);

        /**
         * Called when tabs finish being updated to allow host to update action bar.
         */
        void onContentUpdated();

        /**
         * Called when the email lookup reports more than one person for the record's address.
         */
        void onDuplicatesFound(String email, int count);
    }

    public class RecordTabAdapter extends FragmentPagerAdapter {

        // List of fixed tab positions
        protected int[] tabPositions;
        protected String[] titles;
        protected int tabCount;
        protected String recordType;
        protected String recordId;

        public RecordTabAdapter(FragmentManager fm, int[] tabPositions) {

            super(fm);
            this.tabCount = 0;
            // Only non-negative entries are real tabs. For {-1, 0, 1, -1} the count is 2.
            for (int i = 0; i < tabPositions.length; ++i) {
                if (tabPositions[i] >= 0)
                    tabCount++;
            }

            this.tabPositions = tabPositions;
            // Sized to the visible tab count and indexed by pager position.
            this.titles = new String[tabCount];
        }

        public RecordTabAdapter(FragmentManager fm, int[] tabPositions,
                String recordId, String recordType) {
            this(fm, tabPositions);
            this.recordId = recordId;
            this.recordType = recordType;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            logDebug("instantiateItem: position=" + position);

            // Save fragment tags; need them to access the fragment
            Fragment f = (Fragment)super.instantiateItem(container, position);
            // Records the tag FragmentPagerAdapter gave the page, so getTabFragment can find the
            // live fragment through the child FragmentManager.
            if (position < titles.length)
                titles[position] = f.getTag();
            else
                logDebug("instantiateItem for invalid position = " + position);
            return f;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {

            Fragment f = null;

            // The pager position is compared against each slot. A -1 slot never matches, because
            // pager positions start at 0.
            if (position == tabPositions[0]) {

                // Create the appropriate snapshot fragment
                if (fullSnapshotPermission == PermissionValue.ON) {

                    // Full snapshot window
                    f = CrmSnapshotFragment.newInstance(recordId);
                } else {

                    // Placeholder
                    f = new Fragment();
                }
            } else if (position == tabPositions[1]) {

                f = RecordFormFragment.newInstance(0, recordType, recordId, null);
            } else if (position == tabPositions[2]) {

                f = CrmListFragment.newInstance(
                        "RelatedList", null, getRecordId(), "");
            } else if (position == tabPositions[3]) {

                if (inboxAppsPermission == PermissionValue.ON) {
                    // record is set only by loadRecord. When tabs were built through
                    // initTabsForLayout, it may still be null here.
                    f = InboxAppsFragment.newInstance(
                            RecordTabsFragment.this.accountId, record, dbMessageId);
                } else {
                    // Placeholder
                    f = new Fragment();
                }
            }
            return f;
        }

        public int[] getTabPositions() { return tabPositions; }
        public String getTitle(int position) {
            return (position >= 0 && position < titles.length) ? titles[position] : null;
        }
    }

    protected RecordTabsCallbacks callbacks;

    // Record this fragment was created with
    private String recordType;
    private String recordId;

    protected ViewPager viewPager;
    protected RecordTabAdapter tabAdapter;
    protected TabLayout tabLayout;

    protected View loadingIndicator;
    private boolean loading;

    // List of fixed tab positions
    protected int[] tabPositions;

    // Management of tab permissions
    protected PermissionValue fullSnapshotPermission;
    protected PermissionValue relatedListsPermission;
    protected PermissionValue inboxAppsPermission;

    // Saves position of last valid tab selected
    protected int lastSelectedTab;

    // Optional values for Inbox apps
    private long accountId;
    private long dbMessageId;

    // Cached record; set when it is loaded
    private Record record;

    // True if the record has any phone numbers
    private boolean hasPhoneNumbers;

    // True if there are any active inbox apps for the user/record type
    private boolean hasInboxApps;

    /**
     * @return true for a record type that is a contact, lead or account
     */
    private boolean isContactLeadOrAccount(String recordType) {

        return isContactOrLead(recordType) || "account".equalsIgnoreCase(recordType);
    }

    /**
     * @return true for a record type that is a contact or lead
     */
    private boolean isContactOrLead(String recordType) {

        return "contact".equalsIgnoreCase(recordType) ||
               "lead".equalsIgnoreCase(recordType);
    }

    /**
     * @return true if this record type supports snapshots
     */
    private boolean isSnapshotSupported(String recordType) {

        return isContactOrLead(recordType) ||
               "account".equalsIgnoreCase(recordType);
    }

    /**
     * Uses a configuration for the current record type to show the detail tab and/or update tabs.
     *
     * @param configItem new configuration to use
     *
     * @return true if configuration applied successfully
     */
    private boolean applyConfig(ConfigItem configItem) {

        boolean configApplied = false;

        if (configItem != null) {

            logDebug("loadConfig: configItem object = " + configItem.getObject());

            // Make sure the configuration is complete
            if (configItem.getChecksum() != null) {

                // Make sure this is for the same object
                if (recordType != null &&
                    recordType.equalsIgnoreCase(configItem.getObject())) {

                    // This counts as success once the config matches, even if the record itself
                    // still has to be fetched. onRecordReceived then finishes the setup.
                    configApplied = true;

                    // Try to load the record from the database first
                    if (!loadRecord(CrmDatabaseManager.getInstance(getActivity()).getRecord(recordId))) {
                        // The spinner stays up until onRecordReceived clears it.
                        setLoadingIndicator(true);
                        CrmServiceTask.requestRecordDetails(getActivity(), recordId);
                    }
                }
            } else {
                logDebug("loadConfig - no checksum");
            }
        }

        return  configApplied;
    }

    /**
     * Updates the record.
     *
     * @param record the record
     *
     * @return true if the record was loaded
     */
    private boolean loadRecord(Record record) {

        boolean recordLoaded = false;

        if (record != null) {

            logDebug("loadRecord: recordId = " + record.getRecordId());

            // Only use the record this fragment was created for
            if (this.recordId != null &&
                this.recordId.equalsIgnoreCase(record.getRecordId())) {

                // The host is told before this.record is set. During onRecordLoaded, getRecord()
                // still returns the earlier value, which is null on a first load.
                recordLoaded = true;
                callbacks.onRecordLoaded(record);
                this.record = record;

                // Cache result for showing 'call' prompt when using dialer
                this.hasPhoneNumbers = hasPhoneNumbers(this.record);

                // Create tabs and make initial page visible; do this in the parent view
                initTabs(record.getType(), getRelatedLists(record));

                // Get prepared with email addresses for composing
                loadEmailData(this.record);
            }
        }

        return recordLoaded;
    }

    /**
     * Creates a new instance for the given record.
     *
     * @return The fragment instance
     */
    public static RecordTabsFragment newInstance(
            String recordType, String recordId, long accountId, long dbMessageId) {

        // The bundle keys here must match the ones read in onCreate.
        RecordTabsFragment args = new RecordTabsFragment();
        Bundle b = new Bundle();
        b.putString("recordType", recordType);
        b.putString("recordId", recordId);
        b.putLong("accountId", accountId);
        b.putLong("dbMessageId", dbMessageId);
        args.setArguments(b);
        return args;
    }

    /**
     * Loads email data for messaging.
     *
     * @param record the record
     */
    private void loadEmailData(Record record) {

        // Get prepared with email addresses for composing
        if (record != null && isContactOrLead(record.getType())) {

            String emailAddress = record.getFieldValue("Email");
            if(emailAddress!=null) {
                // Only one address is looked up. Duplicate results come back through
                // onPeopleLookup.
                String[] emailAddresses = new String[] { emailAddress };  // Just 1 for now
                CrmServiceTask.requestEmailLookup(getActivity(), emailAddresses);
            }
        }
    }

    /**
     * Gets the related list configuration for viewing.
     *
     * @param record the record
     *
     * @return related lists; empty if none are available
     */
    private List<ConfigRelatedList> getRelatedLists(Record record) {

        // When no layout is cached but a record type ID exists, this returns empty and only asks
        // for the describe. The related lists tab is then left out of the one-time tab build.
        List<ConfigRelatedList> relatedLists = null;

        if (record != null) {

            // Find the layout for this record type and ID
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(getActivity());
            ConfigLayout layout = db.getConfigLayout(record);

            // Apply related list member for configuration
            if (layout != null) {

                logDebug("get related list for layout = " + layout.getLayoutId());

                relatedLists = db.getConfigRelatedList(layout);
            } else {

                // There might not be a layout, but need to know what the record type ID is
                String recordTypeId = record.getFieldValue("RecordTypeId");
                if (recordTypeId != null) {

                    logDebug("no layout for record type ID = " + recordTypeId);

                    // Request layouts for one record type of this object
                    CrmServiceTask.requestObjectDescribe(
                            getActivity(), record.getType(), recordTypeId);
                } else {

                    logDebug("no record type ID");

                    // Use any available  master layout
                    relatedLists = getRelatedListsForRecordType(record.getType());
                }
            }
        } else {
            logDebug("getConfigRelatedLists: no record");
        }

        // Never returns null, so callers can check size() directly.
        if (relatedLists == null)
            relatedLists = new ArrayList<ConfigRelatedList>();

        return relatedLists;
    }

    /**
     * Gets the related list configuration of the master layout for a record type.
     *
     * @return related lists or null if no master layout
     */
    private List<ConfigRelatedList> getRelatedListsForRecordType(String recordType) {

        List<ConfigRelatedList> relatedLists = null;

        // Find any master layout for the record type we are viewing
        CrmDatabaseManager db = CrmDatabaseManager.getInstance(getActivity());
        // Only the first master layout found is used. If none is master, the result is null.
        List<ConfigRecordType> recordTypes = db.getConfigRecordTypes(recordType, true);
        for (ConfigRecordType rt : recordTypes) {
            if (rt.isMaster()) {
                ConfigLayout layout = db.getConfigLayout(recordType, rt.getLayoutId());
                relatedLists = db.getConfigRelatedList(layout);
                break;
            }
        }

        return relatedLists;
    }

    /**
     * Determines if we can create a specific type of record.
     *
     * @param objType the object type
     */
    private TypedLabel getCreateOption(String objType) {

        TypedLabel typedLabel = null;

        // Make sure this user is allow to create records
        PermissionValue pv = CrmHelper.getPermissionValue(
                getActivity(), Permission.CREATE_RECORDS);

        // Both ON and UPSELL allow a create option. Only OFF blocks it.
        if (pv != PermissionValue.OFF) {

            CrmDatabaseManager db = CrmDatabaseManager.getInstance(getActivity());
            ConfigItem config = db.getConfig(objType);
            if (config != null && config.isCreateable()) {
                typedLabel = new TypedLabel(objType, config.getLabel());
            }
        }
        return typedLabel;
    }

    /**
     * Determines if the contact, lead or account has any phone numbers.
     */
    private boolean hasPhoneNumbers(Record record) {

        boolean hasPhoneNumber = false;

        if (record != null && isContactLeadOrAccount(record.getType())) {

            // Get the phone number fields from the config
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(getActivity());
            ConfigLayout layout = db.getConfigLayout(record);
            List<ConfigSectionField> fields =
                    db.getConfigSectionFields(layout, "phone", true);
            for (ConfigSectionField csf : fields) {

                // Ignore fax fields
                String fieldName = csf.getName();
                // The fax check is case-insensitive and matches anywhere in the field name. A
                // value that is present, even if empty, counts as a number.
                if (fieldName != null && !fieldName.toLowerCase().contains("fax")) {

                    // See if there is a number
                    String value = record.getFieldValue(fieldName);
                    if (value != null) {

                        hasPhoneNumber = true;
                        break;
                    }
                }
            }
        }

        return hasPhoneNumber;
    }

    /**
     * Uses a new layout for the current record type to update the layout tab.
     *
     * @param newLayout new layout to use
     */
    private void initTabsForLayout(ConfigLayout newLayout) {

        // Create tabs according to the layout and make initial page visible
        // Do this in the parent view
        CrmDatabaseManager dbm = CrmDatabaseManager.getInstance(getActivity());
        List<ConfigRelatedList> relatedLists = dbm.getConfigRelatedList(newLayout);
        initTabs(recordType, relatedLists);
    }

    /**
     * Sets up the tab view and adapter.
     *
     * @param recordTypeId the record type
     * @param relatedLists the related list for setting up list tabs
     */
    private void initTabs(String recordTypeId, List<ConfigRelatedList> relatedLists) {

        logDebug("initTabs");

        // Tabs are built only once per adapter. Later calls return without changing anything, so
        // whatever hasInboxApps and the related lists hold on the first call decides the tab set.
        if (tabAdapter == null) {

            // Each slot holds the pager position of one fixed tab, or -1 when that tab is left
            // out: 0 snapshot, 1 details, 2 related lists, 3 inbox apps. Tabs are added in this
            // order, so pager positions and TabLayout indices line up. For example, with no
            // snapshot but with related lists and apps the array is {-1, 0, 1, 2}.
            tabPositions = new int[4];
            int tabIndex = 0, tabCount = 0;

            // The mini-dashboard may not be viewable, depending if premium
            if (fullSnapshotPermission != PermissionValue.OFF &&
                    isSnapshotSupported(recordTypeId)) {

                tabPositions[0] = tabCount;
                addTab(R.drawable.ic_snapshot_18dp, R.string.crm_tab_snapshot);
                tabIndex++;
            } else {
                tabPositions[0] = -1;
            }

            // Always include the details tab
            tabPositions[1] = tabIndex;
            addTab(R.drawable.ic_details_18dp, R.string.crm_tab_details);
            tabIndex++;

            // Include related lists, if available
            if (relatedListsPermission != PermissionValue.OFF &&
                    relatedLists != null && relatedLists.size() > 0) {
                tabPositions[2] = tabIndex;
                addTab(R.drawable.ic_related_lists_18dp, R.string.crm_tab_related_lists);
                tabIndex++;
            } else {
                tabPositions[2] = -1;
            }

            // Add tab if has apps
            if (hasInboxApps) {
                tabPositions[3] = tabIndex;
                addTab(R.drawable.ic_inbox_apps_18dp, R.string.crm_tab_apps);
            } else {
                tabPositions[3] = -1;
            }

            // Create a view for each tab and attach an adapter
            tabAdapter = new RecordTabAdapter(getChildFragmentManager(), tabPositions,
                    recordId, recordTypeId);
            viewPager.setAdapter(tabAdapter);

            // If there is only one tab we can just hide it
            if (tabAdapter.getCount() <= 1)
                tabLayout.setVisibility(View.GONE);
            else
                tabLayout.setOnTabSelectedListener(this);

            // When re-creating, use the last selected tab
            // If there is no last selected tab, it is -1
            if (lastSelectedTab == -1) {
                // A value restored from saved state is a pager position and is used as is. -1
                // means nothing was saved yet, so a default is chosen.
                lastSelectedTab = tabPositions[0];  // get a valid position

                // If the snapshot view is not fully viewable, use the details tab
                if (lastSelectedTab == -1 ||
                        fullSnapshotPermission != PermissionValue.ON) {
                    lastSelectedTab = tabPositions[1];
                }
            }
            viewPager.setCurrentItem(lastSelectedTab);
            // The listener was attached just above, so a selection change made here goes through
            // onTabSelected.
            tabLayout.getTabAt(lastSelectedTab).select();

            // Allow host to process change
            callbacks.onContentUpdated();
        }
    }

    /**
     * @return true if the flight log button can be shown
     */
    public boolean canLogFlight() {

        // True on the snapshot or details tab only, and only when a shown phone field has a value
        // and a call can be placed.
        return isTabSelected(0, 1) && hasPhoneNumbers &&
                PhoneCallHelper.canPlaceCall(getContext());
    }

    /**
     * @return true if an email action can be shown
     */
    public boolean isEmailActionAvailable() {

        return isTabSelected(0, 1) && getEmailAddress() != null;
    }

    /**
     * Determines if any one of the specified tabs are selected.
     *
     * @param tabIndexes tab indexes
     */
    protected boolean isTabSelected(int ...tabIndexes) {

        boolean result = false;

        // Before tabs are built, tabPositions is null and every query returns false.
        if (tabIndexes != null && tabPositions != null) {

            int currentItem = viewPager.getCurrentItem();
            for (int index : tabIndexes) {
                // Indexes outside 0..3 are skipped. A -1 slot never equals a pager position.
                if (index >= 0 && index < tabPositions.length &&
                    currentItem == tabPositions[index]) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @return true if the details tab is selected
     */
    public boolean isDetailsTabSelected() {

        int pos = viewPager.getCurrentItem();
        // getItem builds a new fragment instead of looking up the attached one. Only the type of
        // the result is used.
        Fragment frag = (tabAdapter != null) ? tabAdapter.getItem(pos) : null;
        return frag != null && frag instanceof RecordFormFragment;
    }

    /**
     * @return true if we have either create options, a phone call can be placed or an email
     * action is available
     */
    public boolean hasActions() {

        return getCreateOptions().size() > 0 || canLogFlight() || isEmailActionAvailable();
    }

    /**
     * @return true if the related list tab is selected and its list has an open activity
     */
    public boolean isRelatedListTabSelected() {

        boolean isOpen = false;
        if (isTabSelected(2)) {

            CrmListFragment listFragment = (CrmListFragment)getTabFragment(2);
            if (listFragment != null)
                isOpen = listFragment.isOpenActivity();
        }

        return isOpen;
    }

    /**
     * @return true if the snapshot tab is selected
     */
    public boolean isSnapshotTabSelected() {

        return isTabSelected(0);
    }

    /**
     * Updates the related list on the list tab.
     *
     * @param listName the name of the list
     * @param parentRecordId record ID of parent
     * @param listObject object type for related list
     * @param parentRecordLabel text label for parent record
     *
     * @return true if refreshing list
     */
    public boolean loadRelatedList(String listName, String parentRecordId,
            String listObject, String parentRecordLabel) {

        if (tabPositions != null) {
            CrmListFragment listFragment = (CrmListFragment)getTabFragment(2);
            if (listFragment != null) {

                logDebug("loadList: listName = " + listName);
                return listFragment.updateListIfChanged(
                        listName, parentRecordId, listObject, parentRecordLabel);
            }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        logDebug("onSaveInstanceState");

        // These keys must match the ones read back in onCreate.
        savedInstanceState.putInt("savedLastSelectedTab", lastSelectedTab);
        savedInstanceState.putBoolean("savedHasPhoneNumbers", hasPhoneNumbers);
    }

    /**
     * Handles back button while using this fragment.
     *
     * @return true if back pressed handled
     */
    public boolean handleBackPressed() {

        boolean handled = false;

        logDebug("onBackPressed");

        // When in the list viewing activity, reset the list fragment back
        if (tabPositions != null && viewPager.getCurrentItem() == tabPositions[2]) {
            handled = loadRelatedList(
                    "RelatedList",
                    getRecordId(),
                    null,
                    getRecord() != null ? getRecord().getLabel() : "");

            // If we got other list, allow host to process change
            if (handled)
                callbacks.onContentUpdated();
        }

        return handled;
    }

    @Override
    public void onStart() {
        super.onStart();
        logDebug("onStart");
    }

    /**
     * Shows or hides the loading spinner in place of the pager.
     *
     * @param loading true to show the spinner
     */
    protected void setLoadingIndicator(boolean loading) {

        logDebug("setLoadingIndicator: " + loading);

        // Show spinner while waiting for results
        if (this.loading != loading) {
            this.loading = loading;
            if (loading) {
                viewPager.setVisibility(View.GONE);
                loadingIndicator.setVisibility(View.VISIBLE);
            } else {
                viewPager.setVisibility(View.VISIBLE);
                loadingIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops a flight.
     *
     * @param flightId flight to stop
     * @param outcome 'stopped' outcome
     * @param stopDate date/time flight was stopped
     * @param notes notes to save
     */
    public void stopFlight(int flightId, Outcome outcome, long stopDate, String notes) {

        logDebug("stopFlight: flightId = " + flightId);
        // Does nothing until tabs are built.
        if (tabPositions != null) {
            CrmSnapshotFragment snapshot = (CrmSnapshotFragment)getTabFragment(0);
            if (snapshot != null)
                snapshot.startFlight(flightId, outcome, stopDate, notes);
        }
    }

    /**
     * If the host activity determines that details changed for the current record, it can call this
     * method to refresh the tab list contents.
     *
     * @param recordId record to update
     */
    public void updateRecord(String recordId) {

        // Make sure the details are for the record being shown by this fragment
        if (recordId != null &&
                recordId.equalsIgnoreCase(this.recordId)) {

            if (tabPositions != null) {

                logDebug("updateRecord: recordId = " + recordId);

                CrmSnapshotFragment snapshot = (CrmSnapshotFragment) getTabFragment(0);
                if (snapshot != null)
                    snapshot.loadRecordById(recordId);

                RecordFormFragment detail = (RecordFormFragment) getTabFragment(1);
                if (detail != null)
                    detail.loadRecord(recordId);
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();

        logDebug("onTabSelected: position = " + position);

        // Some tabs require a premium account
        // Keep track of last selected position
        if (position == tabPositions[0] &&
            fullSnapshotPermission == PermissionValue.UPSELL) {

            // Restore the other tab
            TabLayout.Tab lastSelectedViaTab = tabLayout.getTabAt(lastSelectedTab);
            if (lastSelectedViaTab != null)
                lastSelectedViaTab.select();
            viewPager.setCurrentItem(lastSelectedTab);

            // Prompt for upgrade
            requestPermission(Permission.FULL_SNAPSHOT);
        } else if (position == tabPositions[2] &&
                   relatedListsPermission == PermissionValue.UPSELL) {

            // Restore the other tab
            TabLayout.Tab lastSelectedViaTab = tabLayout.getTabAt(lastSelectedTab);
            if (lastSelectedViaTab != null)
                lastSelectedViaTab.select();
            viewPager.setCurrentItem(lastSelectedTab);

            // Prompt for upgrade
            requestPermission(Permission.RELATED_LISTS);
        } else if (position == tabPositions[3] &&
                   inboxAppsPermission == PermissionValue.UPSELL) {

            // Restore the other tab
            TabLayout.Tab lastSelectedViaTab = tabLayout.getTabAt(lastSelectedTab);
            if (lastSelectedViaTab != null)
                lastSelectedViaTab.select();
            viewPager.setCurrentItem(lastSelectedTab);

            // Prompt for upgrade
            requestPermission(Permission.INBOX_APPS);
        } else {

            lastSelectedTab = position;

            // Use the new position
            viewPager.setCurrentItem(position);

            // Allow host to process change
            callbacks.onContentUpdated();
        }
    }


    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

        if (tabPositions != null) {

            int position = tab.getPosition();
            logDebug("onTabUnselected: position = " + position);

            // We might have been on a related list tab, need to reset the list fragment
            if (position == tabPositions[2]) {
                loadRelatedList(
                        "RelatedList",
                        getRecordId(),
                        null,
                        getRecord() != null ? getRecord().getLabel() : "");
            }
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Adds the specified tab to the end of the list.
     *
     * @param iconResId ID of icon resource
     * @param labelResId ID of string resource
     */
    protected void addTab(int iconResId, int labelResId) {

        TabLayout.Tab tab = tabLayout.newTab().setIcon(iconResId).setText(labelResId);
        // The icon is tinted before the tab is added, so it never shows untinted.
        tintTabIcon(tab);
        tabLayout.addTab(tab);
    }

    /**
     * Sets the tint of the tab icons.
     */
    protected void tintTabIcon(TabLayout.Tab tab) {

        Drawable icon = tab.getIcon();
        if (icon != null) {

            // Wrap the drawable for tinting
            icon = DrawableCompat.wrap(icon);
            // The icons take the same color state list as the tab text, so selected and unselected
            // icons follow the text colors.
            DrawableCompat.setTintList(icon, tabLayout.getTabTextColors());
            tab.setIcon(icon);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        logDebug("onActivityCreated");

        // See if this account has any active inbox apps; we need to first check with user
        // permissions and then with preferences
        if (inboxAppsPermission != PermissionValue.OFF) {

            // Get preferences for this user
            setLoadingIndicator(true);
            CrmServiceTask.requestAccountSetup(getContext());

        } else {

            // Won't show tab
            hasInboxApps = false;

            // No valid preferences - so proceed with configuration
            if (!applyConfig(
                    CrmDatabaseManager.getInstance(getActivity()).getConfig(recordType))) {

                // Configuration not found - so request
                setLoadingIndicator(true);
                CrmServiceTask.requestObjectFields(getActivity(), recordType);
            }
        }
    }

    /**
     * @return JSONObject account for current record or null if n/a
     */
    public JSONObject getAccountJson() {

        JSONObject account = null;

        if (record != null && isContactOrLead(record.getType())) {
            String accountJsonString = record.getFieldValue("Account");
            if (accountJsonString != null) {
                try {
                    account = new JSONObject(accountJsonString);
                } catch (JSONException e) {
                    // Malformed JSON is logged and null is returned, as if there were no account.
                    e.printStackTrace();
                }
            }
        }

        return account;
    }

    /**************************************************************************
     * Implements CrmEventListener
     **************************************************************************/

    @Override
    public void onConfigReceived(int statusCode, ConfigItem configItem) {

        setLoadingIndicator(false);

        logDebug("onConfigReceived: status = " + statusCode);

        // Make sure the request succeeded while we were pending
        if (canShowError(statusCode) && isTabAdapterEmpty()) {

            // Configuration available - so update the tabs
            applyConfig(configItem);

        }
    }

    @Override
    public void onLayoutReceived(int statusCode, String recordType, ConfigLayout configLayout) {

        logDebug("onLayoutReceived: status = " + statusCode);

        setLoadingIndicator(false);

        // Make sure the request succeeded and we don't already have tabs
        // Specific layout (by record type ID) may have been requested
        if (canShowError(statusCode) && this.isTabAdapterEmpty()) {

            // Use the requested layout
            initTabsForLayout(configLayout);

        } else {
            logDebug("onLayoutReceived: status = " + statusCode);
        }
    }

    @Override
    public void onPeopleLookup(int statusCode, List<Person> people) {

        logDebug("onPeopleLookup: status = " + statusCode);
        if (canShowError(statusCode)) {
            // Only the first result is checked for duplicates.
            if (!people.isEmpty()) {
                Person person = people.get(0);
                if (person.getCount() > 1)
                    callbacks.onDuplicatesFound(person.getEmail(), person.getCount());
            }
        }
    }

    @Override
    public void onPreferencesReceived(int statusCode, Preferences prefs) {

        logDebug("onPreferencesReceived: status = " + statusCode);

        // Don't care about return status; we will handle the case of app preferences not available
        // by defaulting to the non-inbox apps case
        if (prefs != null)
            hasInboxApps = !prefs.getInboxApps(recordType).isEmpty();
        setLoadingIndicator(false);
        // Preferences that arrive after the tabs are built only update hasInboxApps. They do not
        // rebuild the tab set.
        if (isTabAdapterEmpty()) {
            if (!applyConfig(CrmDatabaseManager.getInstance(getActivity()).getConfig(recordType))) {
                setLoadingIndicator(true);
                CrmServiceTask.requestObjectFields(getActivity(), recordType);
            }
        }
    }

    @Override
    public void onRecordReceived(int statusCode, Record record) {

        logDebug("onRecordReceived: status = " + statusCode);

        setLoadingIndicator(false);

        // Make sure the request succeeded and we don't already have tabs
        if (canShowError(statusCode) && this.isTabAdapterEmpty()) {

            // Use the record
            loadRecord(record);

        } else {
            logDebug("onRecordReceived: status = " + statusCode);
        }
    }

    /**************************************************************************
     *
     **************************************************************************/

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        logDebug("onAttach");

        // Assign callback listener which should be implemented by the parent activity
        try {
            // The host activity must implement the callbacks. Otherwise the fragment fails at
            // attach time with a message naming the interface.
            callbacks = (RecordTabsCallbacks) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement " + RecordTabsCallbacks.class.getSimpleName());
        }
    }

    /**
     * @return list of types and labels for records that can be created for the current tab
     */
    public ArrayList<TypedLabel> getCreateOptions() {

        ArrayList<TypedLabel> options = new ArrayList<>();

        if (tabPositions != null) {

            int selectedTab = viewPager.getCurrentItem();
            // The apps tab offers no create options.
            if (selectedTab == tabPositions[0]) {

                // Can create a task
                TypedLabel option = getCreateOption("task");
                if (option != null)
                    options.add(option);

            } else if (selectedTab == tabPositions[1]) {

                // Can create the current record type
                TypedLabel option = getCreateOption(recordType);
                if (option != null)
                    options.add(option);

            } else if (selectedTab == tabPositions[2]) {

                CrmListFragment listFragment = (CrmListFragment)getTabFragment(2);
                if (listFragment != null)
                    options.addAll(listFragment.getCreateOptions());
            }
        }

        return options;
    }

    /**
     * @return primary e-mail address or null if n/a
     */
    public String getEmailAddress() {

        String email = null;

        if(record != null && isContactOrLead(record.getType())) {

            email = record.getFieldValue("Email");
        }

        return email;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        logDebug("onCreate: savedInstanceState=" + (savedInstanceState != null));

        // Get object information from bundle
        Bundle b = getArguments();
        // Missing arguments become empty strings. Record type checks elsewhere ignore case, but
        // the switch in onCreateView does not.
        this.recordType = b.getString("recordType", "");
        this.recordId = b.getString("recordId", "");

        // If called from an inbox app, we use an optional account ID argument
        this.accountId = b.getLong("accountId", -1);

        // Optional message ID for inbox apps
        this.dbMessageId = b.getLong("dbMessageId", -1);

        // Get cached data when re-creating
        if (savedInstanceState != null) {
            CrmDatabaseManager db = CrmDatabaseManager.getInstance(getActivity());
            // On re-creation the record comes from the local database. It is null if it was never
            // stored there.
            this.record = db.getRecord(this.recordId);
            // getInt gives 0 when the key is missing, which selects the first pager position.
            this.lastSelectedTab = savedInstanceState.getInt("savedLastSelectedTab");
            this.hasPhoneNumbers = savedInstanceState.getBoolean("savedHasPhoneNumbers");
        } else {
            this.lastSelectedTab = -1;
        }

        // Get permissions for tab contents
        this.fullSnapshotPermission =
                CrmHelper.getPermissionValue(getContext(), Permission.FULL_SNAPSHOT);
        this.relatedListsPermission =
                CrmHelper.getPermissionValue(getContext(), Permission.RELATED_LISTS);
        this.inboxAppsPermission =
                CrmHelper.getPermissionValue(getContext(), Permission.INBOX_APPS);

    }

    /**
     * Gets the fragment associated with the specified tab if available.
     *
     * @param index position of tab
     *
     * @return fragment or null of n/a
     */
    protected <T extends Fragment> T getTabFragment(int index) {

        T fragment = null;

        if (tabPositions != null &&
            index >= 0 && index < tabPositions.length) {

            int position = tabPositions[index];
            if (position >= 0) {
                // The stored value is a fragment tag, not a display title. It stays null until the
                // pager has instantiated that page, so callers get null before then.
                String tag = tabAdapter.getTitle(position);
                if (tag != null) {
                    Fragment f = getChildFragmentManager().findFragmentByTag(tag);
                    if (f != null)
                        fragment = (T)f;
                }
            }
        }

        return fragment;
    }

    /**
     * @return full details of the current record or null if n/a
     */
    public Record getRecord() {
        return record;
    }

    /**
     * @return ID of the current record
     */
    public String getRecordId() { return recordId; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        logDebug("onCreateView");

        // Inflate the layout
        View view = inflater.inflate(R.layout.fragment_crm_person, container, false);

        // Dynamically add our tab content
        tabLayout = view.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        // Select the background for the record type being viewed
        if (recordType != null) {
            // The switch is case-sensitive. Any other type keeps the layout's default background.
            switch (recordType) {
                case "lead":
                    tabLayout.setBackgroundColor(
                            ContextCompat.getColor(getActivity(), R.color.action_bar_crm_lead));
                    break;
                case "contact":
                    tabLayout.setBackgroundColor(
                            ContextCompat.getColor(getActivity(), R.color.action_bar_crm_contact));
                    break;
            }
        }

        // Keep the tabs in sync when the page is changed
        viewPager = view.findViewById(R.id.pager);
        // Swiping the pager moves the tab indicator. Tab taps reach the pager through
        // onTabSelected.
        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Show a spinner while the contents are loaded
        loadingIndicator = view.findViewById(R.id.crmPersonSpinner);

        return view;
    }

    /**
     * @return true if the tab adapter has an empty number of tabs
     */
    protected boolean isTabAdapterEmpty() {

        // Treats an adapter that is not yet built the same as one with no tabs.
        return  tabAdapter == null || tabAdapter.getCount() == 0;
    }

    protected static void logDebug(String message) {
    }
}
