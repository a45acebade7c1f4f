package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Outcome;

/**
 * Lets the user choose the outcome that ends a flight and returns it as resultSelectedOutcome,
 * with resultSelectedStartDate (now) and resultNotes.
 */
public class FlightPlansOutcomeActivity extends BaseActivity
        implements OptionsListFragment.OnOptionSelectedListener {

    private static final String TAG_OUTCOMES = "fragmentTagOutcomes";

    public static void start(Activity activity, int requestCode) {
        startForResult(activity, requestCode);
    }

    public static void startForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, FlightPlansOutcomeActivity.class),
                requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        setTitle(R.string.title_flight_plan_outcome);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, OutcomesFragment.newInstance(), TAG_OUTCOMES)
                    .commit();
        }
    }

    @Override
    public void onOptionSelected(int index) {
        OutcomesFragment fragment = (OutcomesFragment) findFragment(TAG_OUTCOMES);
        Outcome outcome = fragment != null ? fragment.getSelectedOutcome(index) : null;
        if (outcome != null) {
            Intent data = new Intent();
            data.putExtra("resultSelectedOutcome", outcome);
            data.putExtra("resultSelectedStartDate", System.currentTimeMillis());
            data.putExtra("resultNotes", (String) null);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
