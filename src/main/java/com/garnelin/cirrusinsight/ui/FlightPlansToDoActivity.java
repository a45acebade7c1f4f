package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ActionItem;

import unnamed.FlightActions;

/**
 * The to-do step of the action item extraActionItem: its instructions and the notes the user
 * writes; save logs the to-do as done and moves the flight on.
 */
public class FlightPlansToDoActivity extends BaseActivity
        implements FlightPlanToDoFragment.Callbacks {

    private static final String TAG_TO_DO = "fragmentTagToDo";

    private boolean saveEnabled;

    public static void start(Activity activity, ActionItem actionItem) {
        Intent intent = new Intent(activity, FlightPlansToDoActivity.class);
        intent.putExtra("extraActionItem", actionItem);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);

        ActionItem item = getIntent().getParcelableExtra("extraActionItem");
        setTitle(item.getPersonName());
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FlightPlanToDoFragment.newInstance(item.getFlightPlanId(),
                            item.getFlightId(), item.getStepId(), item.getPersonId(),
                            item.getWhatId()), TAG_TO_DO)
                    .commit();
        }
    }

    @Override
    public void setSaveEnabled(boolean enabled) {
        saveEnabled = enabled;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_save).setEnabled(saveEnabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            FlightPlanToDoFragment fragment = (FlightPlanToDoFragment) findFragment(TAG_TO_DO);
            FlightActions.logTaskDone(this, "action items", fragment.createLogFlightInfo());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
