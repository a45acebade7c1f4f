/*
 * Shows one related list of a parent record in a CrmListFragment. When the record is stored
 * locally, its name is the title and the list label is the subtitle. The floating button creates
 * records related to that parent: if CREATE_RECORDS is ON it counts the fragment's create options
 * plus an optional log call entry. Two or more choices open FabCreateRecordActivity under 1001,
 * and a single choice starts directly. Records created under 1002 are opened on RESULT_OK. Tapping
 * a row opens that record with this record as its parent.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.TypedLabel;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RelatedListRecord;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import unnamed.FabAnimator;

public class CrmListActivity extends NavDrawerActivity implements CrmListFragment.OnCrmListListener, View.OnClickListener {

    private static final String LOG_TAG = CrmListActivity.class.getSimpleName();
    private FloatingActionButton floatingActionButton;
    private FabMenuHandler fabHandler;
    private String listLabel;
    private String listName;
    private String listObject;
    private String recordId;
    private String recordName;
    /**
     * Kept so onFabClick can read the create options; after recreation this is whatever fragment
     * sits in R.id.container.
     */
    private CrmListFragment listFragment;
    private Plan.PermissionValue createPermission;

    public static void start(Context context, String label, String name,
                             String objectType, String recordId) {
        Intent intent = new Intent(context, CrmListActivity.class);
        intent.putExtra("extraListLabel", label);
        intent.putExtra("extraListName", name);
        intent.putExtra("extraListObject", objectType);
        intent.putExtra("extraRecordId", recordId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_drawer);

        setDrawerIndicatorEnabled(false);

        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        floatingActionButton.setOnClickListener(this);

        listLabel = getIntent().getStringExtra("extraListLabel");
        listName = getIntent().getStringExtra("extraListName");
        listObject = getIntent().getStringExtra("extraListObject");
        recordId = getIntent().getStringExtra("extraRecordId");

        log("onCreate: mListName = " + listName + ", mRecordId = " + recordId);

        // A local database lookup; if the record is not stored, recordName stays null and
        // updateTitle shows only the label.
        Record record = CrmDatabaseManager.getInstance(this).getRecord(recordId);
        if (record != null) {
            recordName = record.getName();
        }

        updateTitle();

        // The fragment manager restores the fragment after recreation, so a new one is created and
        // added only on first launch.
        if (savedInstanceState != null) {
            listFragment = (CrmListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.container);
        } else {
            listFragment = CrmListFragment.newInstance(listName, listObject, recordId, listLabel);
            addFragment(listFragment, "CrmListFragment");
        }

        createPermission = CrmHelper.getPermissionValue(this, Plan.Permission.CREATE_RECORDS);
        // With OFF the button is hidden at once, without animation; onCreateOptionsChanged can
        // still show or hide it later.
        if (createPermission == Plan.PermissionValue.OFF) {
            FabAnimator.hideFabImmediately(floatingActionButton);
        }

        fabHandler = new FabMenuHandler();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view == floatingActionButton) {
            onFabClick();
        }
    }

    @Override
    public void onCreateOptionsChanged(String type, boolean enable) {
        // The list fragment reports whether create options exist for this list, and the button
        // follows with an animation.
        if (enable) {
            FabAnimator.showFab(floatingActionButton);
        } else {
            FabAnimator.hideFab(floatingActionButton);
        }
    }

    @Override
    public void onListItemSelected(String label, String name, String objectType) {
    }

    @Override
    public void onRecordItemSelected(String listName, RelatedListRecord record) {
        log("onCrmRecordSelected: listName = " + listName + ", recordType = "
                + record.getType() + ", recordId = " + record.getRecordId() + ", value = "
                + record.getValue());
        // This screen's recordId is passed as the parent of the opened record.
        CrmParentActivity.openRecordWithParent(this, record.getType(),
                record.getRecordId(), record.getValue(), recordId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 and 1002 are handled here without calling super; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 1001:
                fabHandler.dispatchResult(this, resultCode, data);
                break;
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    CrmParentActivity.openRecord(this, data.getStringExtra("keyRecordType"),
                            data.getStringExtra("keyRecordId"), data.getStringExtra("keyRecordName"));
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openTaskRecord() {
        // Starts a "task" record related to this screen's record, with no name, email or message
        // body.
        CrmRecordActivity.startWithMessage(CrmListActivity.this, "task",
                null, null, recordId, null);
    }

    private void onFabClick() {
        if (listFragment != null) {
            // Only ON allows creation; any other value shows the upsell for CREATE_RECORDS.
            if (createPermission == Plan.PermissionValue.ON) {
                ArrayList<TypedLabel> items = listFragment.getCreateOptions();

                // The log call entry counts as one more choice. For example, two create options
                // plus log call give 3 and open the menu. No options plus log call give 1 and
                // start a task. One option without log call starts that type. Zero choices do
                // nothing.
                int itemCount = items.size();
                boolean openActivityEnabled = listFragment.isOpenActivity();

                if (openActivityEnabled) {
                    itemCount++;
                }
                if (itemCount > 1) {
                    Intent intent = new Intent(this, FabCreateRecordActivity.class);
                    // The menu gets the log call flag and the fragment's create options, and
                    // reports the choice back through request 1001.
                    intent.putExtra("extraEnableLogCall", openActivityEnabled);
                    intent.putParcelableArrayListExtra("extraContextRecordItems", items);
                    startActivityForResult(intent, 1001);
                    overridePendingTransition(0, 0);
                } else if (itemCount == 1) {
                    if (openActivityEnabled) {
                        openTaskRecord();
                    } else {
                        CrmRecordActivity.startForResult(this, items.get(0).getType(),
                                null, null, recordId, 1002);
                    }
                }
            } else {
                showUpsell(Plan.Permission.CREATE_RECORDS);
            }
        }
    }

    /**
     * Receives the menu choice from dispatchResult; every record it starts is related to this
     * screen's recordId.
     */
    private class FabMenuHandler extends FabCreateRecordActivity.FabCreateRecordCallbacks {
        @Override
        public void onRecordTypeChosen(String type) {
            CrmRecordActivity.startForResult(CrmListActivity.this, type, null, null, recordId, 1002);
        }

        @Override
        public void onLogCall() {
            openTaskRecord();
        }

        @Override
        public void onPermissionDenied(Plan.Permission permission) {
            showUpsell(permission);
        }
    }

    /**
     * If the record is named R and the list is labelled L, the title is R and the subtitle is L;
     * without a record name, only L appears as the title.
     */
    private void updateTitle() {
        if (recordName != null) {
            setTitle(recordName);
            setSubtitle(listLabel);
        } else {
            setTitle(listLabel);
        }
    }

    protected void addFragment(Fragment fragment, String tag) {
        log("addFragment: tag = " + tag);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, tag)
                .commit();
    }

    /**
     * The body is empty, so log calls output nothing.
     */
    private static void log(String msg) {
    }
}
