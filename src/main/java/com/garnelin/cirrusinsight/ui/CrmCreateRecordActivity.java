/*
 * Searches or creates CRM records for an email address taken from the intent. It hosts either a
 * search-only BaseCrmHost or a SnapshotTabsFragment. Three static starters set the extras: search
 * only, plain create, and create that returns the selection. With "extraReturnSelection" set, a
 * chosen record goes back to the caller as type, id and name with RESULT_OK instead of being
 * opened. A result on request 1002 is forwarded to the caller and this screen finishes. Many of
 * the listener callbacks here have empty bodies.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Person;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.RelatedListRecord;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;

public class CrmCreateRecordActivity extends CrmRecordActivity implements
        CrmStatusFragment.CrmStatusCallback, PersonTabsFragment.PersonSelectionListener,
        RecordTabsFragment.RecordTabsCallbacks, CrmSnapshotFragment.Listener,
        CrmListFragment.OnCrmListListener {

    private static final String LOG_TAG = CrmCreateRecordActivity.class.getSimpleName();
    private String email;
    private String name;
    private String messageBody;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        applyTheme(2);

        Intent intent = getIntent();
        email = intent.getStringExtra("extraEmail");
        name = intent.getStringExtra("extraName");
        messageBody = intent.getStringExtra("extraMessageBody");

        // Without a display name the address is used, both as the search query and when a record
        // type is chosen.
        if (name == null) {
            name = email;
        }

        log("onCreate: mEmail = " + email + ", mName = " + name);
        setTitle(email);

        // Only on first creation; after recreation the fragment manager restores the hosted
        // fragment, so adding one here would duplicate it.
        if (savedInstanceState == null) {
            boolean searchOnly = intent.getBooleanExtra("extraSearchOnly", false);
            if (searchOnly) {
                addSearchFragment(BaseCrmHost.newInstance(name, searchOnly),
                        BaseCrmHost.TAG);
            } else {
                addSearchFragment(SnapshotTabsFragment.newInstance(name, email),
                        "CiCreateRecordFragment");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult: " + "requestCode=" + requestCode + ", resultCode=" + resultCode);

        // The result of request 1002 goes back unchanged to this activity's caller, with the same
        // result code and data, and this screen closes.
        if (requestCode == 1002) {
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // onViewResults sets the title to the query, so after popping the title goes back to the
        // address.
        setTitle(email);
    }

    @Override
    public void onViewResults(String query) {
        // Replaces the current content with a search-only host for the typed query; the back stack
        // handling is left to replaceFragment.
        replaceFragment(BaseCrmHost.newInstance(query, true), "CrmCreateRecordFragment");
        setTitle(query);
    }

    @Override
    public void onDuplicatesFound(String email, int count) {
    }

    @Override
    public void onRecordLoaded(Record record) {
    }

    @Override
    public void onCreateOptionsChanged(String type, boolean enable) {
    }

    @Override
    public void startFlightForRecord(Record record) {
    }

    @Override
    public void openFlight(int flightId) {
    }

    @Override
    public void openRelatedList(String label, String name, String objectType) {
    }

    @Override
    public void onListItemSelected(String label, String name, String objectType) {
    }

    @Override
    public void onRecordItemSelected(String listName, RelatedListRecord record) {
    }

    @Override
    public void onContentUpdated() {
    }

    @Override
    public void openTrackedEmails(String recordId) {
        Plan.Permission permission = Plan.Permission.EMAIL_TRACKING;
        // There are three outcomes: ON opens tracking for the record, OFF does nothing, and any
        // other value shows the upsell.
        if (CrmHelper.isPermissionOn(this, permission)) {
            Intent intent = new Intent(this, EmailTrackingActivity.class);
            intent.putExtra("extraUserRecordId", recordId);
            startActivity(intent);
        } else if (!CrmHelper.isPermissionOff(this, permission)) {
            showUpsell(permission);
        }
    }

    @Override
    public void onFlightPlanSelected(int id, String name) {
    }

    @Override
    public void onRecordSelected(String type, String recordId, String recordName, String recordLabel) {
        // The result keys match those that CrmListActivity and ContactActivity read in
        // onActivityResult.
        if (getIntent().getBooleanExtra("extraReturnSelection", false)) {
            Intent intent = new Intent();
            intent.putExtra("keyRecordType", type);
            intent.putExtra("keyRecordId", recordId);
            intent.putExtra("keyRecordName", recordName);
            setResult(Activity.RESULT_OK, intent);
        } else {
            CrmParentActivity.openRecord(this, type, recordId, recordName);
        }
        // Both branches finish, so the search screen leaves the stack whether the record is
        // returned or opened.
        finish();
    }

    @Override
    public void onPersonFound(Person person) {
    }

    @Override
    public void onRecordTypeChosen(String type) {
        // The original name, address and message body are carried over to the record screen, with
        // no related record id.
        CrmRecordActivity.startWithMessage(this, type, name, email, null, messageBody);
    }

    @Override
    public void openCommHistory(String email) {
        // Nothing happens for a null address or when there are no mail accounts, because the
        // history screen lists mail from those accounts.
        if (email != null && DatabaseManager.getInstance(this).hasEmailAccounts()) {
            Intent intent = new Intent(this, ContactActivity.class);
            intent.putExtra("extraEmail", email);
            startActivity(intent);
        }
    }

    /**
     * The body is empty, so log calls build their strings but nothing is written.
     */
    private static void log(String msg) {
    }

    public static void startSearchOnly(Context context, String email) {
        Intent intent = new Intent(context, CrmCreateRecordActivity.class);
        intent.putExtra("extraEmail", email);
        intent.putExtra("extraSearchOnly", true);
        context.startActivity(intent);
    }

    public static void start(Context context, String name, String
            email, String messageBody) {
        Intent intent = new Intent(context, CrmCreateRecordActivity.class);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", email);
        intent.putExtra("extraMessageBody", messageBody);
        context.startActivity(intent);
    }

    /**
     * Sets "extraReturnSelection", so onRecordSelected hands the choice back to the caller's
     * onActivityResult under requestCode.
     */
    public static void startCreateForResult(Activity activity, String name, String email,
                                            String messageBody, int requestCode) {
        Intent intent = new Intent(activity, CrmCreateRecordActivity.class);
        intent.putExtra("extraName", name);
        intent.putExtra("extraEmail", email);
        intent.putExtra("extraMessageBody", messageBody);
        intent.putExtra("extraReturnSelection", true);
        activity.startActivityForResult(intent, requestCode);
    }
}
