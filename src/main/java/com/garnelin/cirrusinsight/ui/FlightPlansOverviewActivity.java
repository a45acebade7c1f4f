package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.crm.database.Step;

/**
 * Shows the steps and outcomes of the flight plan extraFlightPlanId; a chosen step or outcome
 * opens its details.
 */
public class FlightPlansOverviewActivity extends BaseActivity
        implements FlightPlanOverviewFragment.FlightPlanOverviewListener {

    public static void start(Activity activity, int flightPlanId, String flightPlanName) {
        Intent intent = new Intent(activity, FlightPlansOverviewActivity.class);
        intent.putExtra("extraFlightPlanId", flightPlanId);
        intent.putExtra("extraFlightPlanName", flightPlanName);
        activity.startActivity(intent);
    }

    private void showDetails(StepDetailFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setTitle(getIntent().getStringExtra("extraFlightPlanName"));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, FlightPlanOverviewFragment.newInstance(
                            getIntent().getIntExtra("extraFlightPlanId", -1), null, null,
                            false, false, false))
                    .commit();
        }
    }

    @Override
    public void onStepChosen(@NonNull Step step) {
        showDetails(StepDetailFragment.newInstance(step));
    }

    @Override
    public void onOutcomeChosen(@NonNull Outcome outcome) {
        showDetails(StepDetailFragment.newInstance(outcome));
    }

    @Override
    public void onRecipientClicked() {
    }

    @Override
    public void onRecordClicked() {
    }
}
