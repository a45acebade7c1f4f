/*
 * Hosts a ValidateFlightPlanFragment for editing a flight plan that has validation errors, built
 * either from a FlightError or from a person id and plan id in the intent. When the fragment calls
 * savePlan, the activity returns RESULT_OK and closes. If the intent holds neither input, the
 * activity finishes at once without a fragment.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.FlightError;

/**
 * An Activity that allows editing of a FlightPlan that has one
 * or more CRM validation errors.
 */
public class ValidateFlightActivity extends BaseActivity
		implements
			ValidateFlightPlanFragment.OnFlightPlanValidatedListener {

	@Override
	public void savePlan(String personId, int flightPlanId) {
		/**
		 * Just close this activity and indicate success.
		 */
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);

		this.setHomeEnabled(true);
		/*
		 * Replace the up indicator with a close icon
		 */
		this.setNavigationIconRes(R.drawable.ic_close_20dp);
		// 1 matches the background type SimpleOptionsActivity uses when no extraTitleBackground is
		// given.
		applyTheme(1);

		FragmentManager fragmentManager = getSupportFragmentManager();
		if(fragmentManager.findFragmentById(R.id.container) == null) {
			Intent intent = getIntent();
			Fragment fragment = null;

			FlightError error = (FlightError)intent.getParcelableExtra(
					"extraFlightError");
			String id = intent.getStringExtra("extraPersonId");
			int planId = intent.getIntExtra("extraFlightPlanId",
					-1);
			// An error takes precedence; otherwise a plan id other than -1 is needed, and the
			// person id may still be null.
			if (error != null) {
				fragment = ValidateFlightPlanFragment.newInstance(error);
			} else if (planId != -1){
				fragment = ValidateFlightPlanFragment.newInstance(id, planId);
			}

			if (fragment != null) {
				fragmentManager.beginTransaction()
				.add(R.id.container, fragment)
				.commit();
			} else {
				// Finishing without setResult gives the caller a cancelled result.
				finish();
			}
		}
	}
}
