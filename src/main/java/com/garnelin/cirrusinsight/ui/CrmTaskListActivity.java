/*
 * Shows the CRM task list inside the navigation-drawer screen and lets the user change which tasks
 * it lists. The filter is stored as an index into a fixed array of filter keys. The index starts
 * at 2 on first creation, survives recreation through the saved-state bundle, and changes only
 * through the result of an options screen opened from the filter menu item. When the index
 * changes, its key is pushed to the task list fragment in the container. A floating add button
 * starts task creation, and the record that was created is then opened. Selecting a task in the
 * list opens it for viewing.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import unnamed.FabAnimator;

public class CrmTaskListActivity extends NavDrawerActivity 
        implements CrmTaskListFragment.OnCrmTaskSelectedListener,
        View.OnClickListener {
    private static final String LOG_TAG = CrmTaskListActivity.class.getSimpleName();

    /**
     * Keys handed to CrmTaskListFragment. The options screen returns a position in
     * R.array.my_tasks_options_array, and that position is used directly as an index here, so the
     * two arrays must list their entries in the same order. The default index 2 selects
     * "today_overdue".
     */
    private static final String[] filterKeys = {
        "overdue",
        "today",
        "today_overdue",
        "tomorrow",
        "next_7_days",
        "next_7_days_overdue",
        "recently_completed"
    };
    private static final String KEY_SAVED_FILTER_INDEX = "savedFilterIndex";

    /**
     * Index into filterKeys. It is set to 2 on a fresh start, read back from the bundle on
     * recreation, and otherwise changed only in onActivityResult.
     */
    private int selectedFilterIndex;

    private FloatingActionButton addButton;
    /**
     * Read once in onCreate, so a change of plan takes effect only when the activity is recreated.
     * OFF hides the add button. ON lets a click create a task. Any other value keeps the button
     * but answers a click with an upsell.
     */
    private Plan.PermissionValue createPermission;

    /**
     * Request codes that onActivityResult uses to tell the two results apart; any other code is
     * passed to super.
     */
    private static final int RESULT_SIMPLE_OPTIONS = 1001;
    private static final int CREATE_TASK = 1002;

    /**
     * With seven keys, the indexes 0 to 6 pass; 7 and -1 fail.
     */
    public boolean isValidFilterIndex(int filterIndex) {
        return 0 <= filterIndex && filterIndex < filterKeys.length;
    }

    private void showFilterOptions() {
        final Intent options = new Intent(this, SimpleOptionsActivity.class);
        // Set up the options:
        options.putExtra("extraTitle", getString(R.string.title_task_filters));
        options.putExtra("extraHeader", getString(R.string.my_tasks_filter_header));
        options.putExtra("extraStringArray", getResources().getStringArray(R.array.my_tasks_options_array));
        // The current index is sent so the options screen can mark it. The user's choice returns
        // in onActivityResult under RESULT_SIMPLE_OPTIONS.
        options.putExtra("extraSelectionIndex", selectedFilterIndex);
        // Launch the options:
        startActivityForResult(options, RESULT_SIMPLE_OPTIONS);
    }

    protected void addFragment(final Fragment fragment, final String fragmentTag) {
        logMessage("addFragment: tag = " + fragmentTag);
        // A retained fragment keeps its instance when the activity is recreated. onCreate relies
        // on this and adds the fragment only when there is no saved state.
        fragment.setRetainInstance(true);
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, fragmentTag).commit();
    }

    protected Fragment findFragmentByTag(final String fragmentTag) {
        // Only the fragment currently in the container is checked, so a tagged fragment that is
        // not on top is not found. Tags are compared ignoring case, and a null tag always gives
        // null.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean matchingFragment = fragment != null && fragmentTag != null && fragmentTag.equalsIgnoreCase(fragment.getTag());
        return matchingFragment ? fragment : null;
    }

    protected boolean hasFragment(final String fragmentTag) {
        return findFragmentByTag(fragmentTag) != null;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case RESULT_SIMPLE_OPTIONS:
                if (resultCode == RESULT_OK) {
                    // A missing extra falls back to 2, the same default as onCreate. The new index
                    // is applied only if it differs from the current one and is in range. For
                    // example, choosing 4 while 2 is selected sends "next_7_days".
                    final int filterIndex = data.getIntExtra("resultSelectionIndex", 2);
                    if (filterIndex != selectedFilterIndex && isValidFilterIndex(filterIndex)) {
                        selectedFilterIndex = filterIndex;
                        // The index is stored even when the list fragment is not in the container;
                        // in that case no filter is pushed.
                        final CrmTaskListFragment taskListFragment = (CrmTaskListFragment) findFragmentByTag(CrmTaskListFragment.TAG);
                        if (taskListFragment != null) {
                            final String filter = filterKeys[selectedFilterIndex];
                            taskListFragment.setFilter(filter);
                        }
                    } else {
                        logMessage("invalid filter index = " + filterIndex);
                    }
                }
                break;
            case CREATE_TASK:
                if (resultCode == RESULT_OK) {
                    final String recordType = data.getStringExtra("keyRecordType");
                    final String recordId = data.getStringExtra("keyRecordId");
                    final String recordName = data.getStringExtra("keyRecordName");

                    // Opens the record just created, using the type, id and name that the record
                    // screen returned.
                    CrmParentActivity.openRecord(this, recordType, recordId, recordName);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Checked after super has handled back. If the list is on top again, the navigation icon
        // resource is reset to 0 and the tasks title comes back.
        if (hasFragment(CrmTaskListFragment.TAG)) {
            setNavigationIconRes(0);
            setTitle(R.string.title_tasks);
        }
    }

    @Override
    public void onClick(final View view) {
        // Only clicks on the add button are handled. The listener is registered only when the
        // permission is not OFF.
        if (addButton.getId() == view.getId()) {
            if (createPermission == Plan.PermissionValue.ON) {
                CrmRecordActivity.startForResult(this, "task", null, null, null, CREATE_TASK);
            } else {
                showUpsell(Plan.Permission.CREATE_RECORDS);
            }
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logMessage("onCreate");

        setContentView(R.layout.activity_drawer);
        setDrawerIndicatorEnabled(true);
        setTitle(R.string.title_tasks);

        createPermission = CrmHelper.getPermissionValue(this, Plan.Permission.CREATE_RECORDS);
        addButton = (FloatingActionButton) findViewById(R.id.floating_action_button);

        if (createPermission != Plan.PermissionValue.OFF) {
            addButton.setOnClickListener(this);
        } else {
            FabAnimator.hideFabImmediately(addButton);
        }

        // On a fresh start the list fragment is added with the default filter. On recreation the
        // retained fragment is already in the container, so only the index is restored.
        if (savedInstanceState == null) {
            // Add the task list as the initial fragment:
            selectedFilterIndex = 2;
            final CrmTaskListFragment taskListFragment = CrmTaskListFragment.newInstance(filterKeys[selectedFilterIndex]);
            addFragment(taskListFragment, CrmTaskListFragment.TAG);
        } else {
            selectedFilterIndex = savedInstanceState.getInt(KEY_SAVED_FILTER_INDEX);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.crm_filtered_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Stays true only for the filter item; every other item is decided by super, which
        // includes the drawer toggle.
        boolean eventConsumed = true;

        switch (item.getItemId()) {
        case R.id.menu_filter:
            showFilterOptions();
            break;
        default:
            eventConsumed = super.onOptionsItemSelected(item);
            break;
        }

        return eventConsumed;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        logMessage("onPrepareOptionsMenu");
        final int size = menu.size(); 
        for (int i = 0; i < size; i++) {
            final MenuItem item = menu.getItem(i);
            switch (item.getItemId()) {
            case R.id.menu_filter:
                // The filter item is shown only while the task list fragment is the one in the
                // container.
                final boolean visible = hasFragment(CrmTaskListFragment.TAG);
                item.setVisible(visible);
                break;
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore the filter after recreation.
        outState.putInt(KEY_SAVED_FILTER_INDEX, selectedFilterIndex);
    }

    @Override
    public void onRecordSelected(final String recordId) {
        // Opens the tapped task for viewing under the "task" record type.
        CrmRecordActivity.startView(this, "task", recordId);
    }

    private static void logMessage(final String message) {}
}
