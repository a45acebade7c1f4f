package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.FlightError;

import java.util.List;

import unnamed.FlightErrorAdapter;

/**
 * Has two modes. Given a FlightError, it shows it. Given a person and plan ID, it requests
 * validation, then either saves at once or shows the errors or warnings returned.
 */
public class ValidateFlightPlanFragment
		extends CrmErrorFragment implements CompoundButton.OnCheckedChangeListener {
    private final static String TAG =
    		ValidateFlightPlanFragment.class.getSimpleName();

	private FlightError flightError;
	private int flightPlanId;
	private String personId;

	private RecyclerView errorList;
	private ImageView iconView;
	private TextView headingView;
	private TextView instructionsView;
	private TextView nameView;
	private TextView titleView;
	private View progressView;
	private CompoundButton confirmCheckBox;

	private ValidateFlightPlanFragment.OnFlightPlanValidatedListener listener;

	public interface OnFlightPlanValidatedListener {
		public void savePlan(String personId, int flightPlanId);
	}

	/**
	 * Shows list of errors or warnings and tint the icon.
	 * @param flightError Flight error details
	 */
	private void showErrors(FlightError flightError) {
		// Hide progress bar
		progressView.setVisibility(View.GONE);

		// Any non-null errors list, even an empty one, counts as errors. A null list means only
		// warnings are shown.
		boolean isError = flightError.getErrors() != null;

		// Set action bar title
		setTitleResource(isError
				? R.string.title_flight_plan_validation_error
						: R.string.title_flight_plan_validation_warning);

		// Color icon
		tintIcon(isError
				? R.color.error
						: R.color.warning);

		// Show error message
		int headingId = isError
				? R.string.validation_error
						: R.string.validation_warning;
		headingView.setText(headingId);

		// Show instructions and validation checkbox
		int showInstructions = isError ? View.GONE : View.VISIBLE;
		// Warnings can be accepted through the checkbox. For errors, the instructions and checkbox
		// are hidden, so there is nothing to confirm.
		instructionsView.setVisibility(showInstructions);
		confirmCheckBox.setVisibility(showInstructions);

		// Show record info
		nameView.setText(flightError.getRecordName());
		// Leads show their company. Every other record type shows its account.
		if ("lead".equals(flightError.getRecordType())) {
			titleView.setText(flightError.getRecordCompany());
		} else {
			titleView.setText(flightError.getRecordAccount());
		}

		// Show list of errors or warnings
		List<FlightError.Info> infoList = isError
				? flightError.getErrors() : flightError.getWarnings();
		FlightErrorAdapter flightErrorAdapter =
				new FlightErrorAdapter(getContext(), infoList, isError);
		errorList.setAdapter(flightErrorAdapter);
	}

	/**
	 * @return True if this view is in validation state (no errors found)
	 */
	private boolean hasNoErrors() {
		// Also false while flightError is null, so Save stays hidden until a warnings-only result
		// arrives.
		return flightError != null && flightError.getErrors() == null;
	}

	/**
	 * Use this to display error details returned by a flight error prompt.
	 * 
	 * @param flightError
	 * @return An initialized instance of ValidateFlightPlanFragment
	 */
	public static ValidateFlightPlanFragment newInstance(FlightError flightError) {
		ValidateFlightPlanFragment instance = new ValidateFlightPlanFragment();
		Bundle args = new Bundle();
		args.putParcelable("argFlightError", flightError);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Use this to request flight plan validation from the CRM prior to saving
	 * the plan.
	 * 
	 * @param personId CRM ID of the contact or lead owning the flight plan
	 * @param flightPlanId Flight plan entry ID
	 * @return An initialized instance of ValidateFlightPlanFragment
	 */
	public static ValidateFlightPlanFragment newInstance(String personId,
			int flightPlanId) {
		ValidateFlightPlanFragment instance = new ValidateFlightPlanFragment();
		Bundle args = new Bundle();
		args.putString("argPersonId", personId);
		args.putInt("argFlightPlanId", flightPlanId);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Colors the error/warning icon a specified color.
	 * @param colorId Color resource ID
	 */
	private void tintIcon(int colorId) {
		iconView.setColorFilter(ContextCompat.getColor(getContext(), colorId));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
	      case R.id.menu_save: {
	        listener.savePlan(personId, flightPlanId);
	        return true;
	      }
	      default: {
	        return false;
	      }
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		boolean confirmationChecked = confirmCheckBox.isChecked();
		// Save is visible only for warnings-only results, and enabled only once the confirmation
		// box is checked.
		menu.findItem(R.id.menu_save)
			.setEnabled(confirmationChecked).setVisible(hasNoErrors());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the validation result goes into the saved state.
		if (flightError != null) {
			outState.putParcelable("savedFlightError", flightError);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onFlightValidated(int status, String recordId,
			int flightPlanId, FlightError flightError) {
		// Ignores results for any other record or flight plan.
		if (recordId.equals(personId) && flightPlanId == this.flightPlanId) {
			if (canShowError(status)) {
				this.flightError = flightError;
				// A successful status with no FlightError means validation passed, and the plan is
				// saved without asking for confirmation.
				if (flightError == null) {
					// Validation success
					listener.savePlan(recordId, flightPlanId);
				} else {
					// Errors or warnings found
					showErrors(flightError);
				}
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// The host must implement OnFlightPlanValidatedListener. A wrong host fails here with
			// a readable message.
			listener = (ValidateFlightPlanFragment.OnFlightPlanValidatedListener)
					context;
		} catch (ClassCastException castException) {
			throw new ClassCastException(
					context.toString() + " must implement OnFlightPlanValidatedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation, the saved result is restored, or validation is requested again if no
		// result had arrived yet.
		if (savedInstanceState != null) {
			// Retrieve flight error details
			flightError =
					savedInstanceState.getParcelable("savedFlightError");
			Bundle args = getArguments();
			personId = args.getString("argPersonId");
			flightPlanId = args.getInt("argFlightPlanId");
			if (flightError == null) {
				// Restart flight plan validation request
				CrmServiceTask.requestPersonFlightPlan(getContext(),
						personId, flightPlanId);
				setTitleResource(R.string.title_validating);
			}
		} else {
			// Retrieve starting args
			Bundle args = getArguments();
			flightError =
					(FlightError) args.getParcelable("argFlightError");
			// No FlightError argument means the person/plan newInstance was used, so validation is
			// requested now.
			if (flightError == null) {
				// Start flight plan validation request
				personId = args.getString("argPersonId");
				flightPlanId = args.getInt("argFlightPlanId");
				CrmServiceTask.requestPersonFlightPlan(getContext(),
						personId, flightPlanId);
				setTitleResource(R.string.title_validating);
			}
		}

		// This fragment has an options menu
		setHasOptionsMenu(true);
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.save, menu);
		tintMenuIcons(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_validate_flight_plan, container, false);

		// Populate layout
		iconView = (ImageView) view.findViewById(R.id.icon);
		headingView = (TextView) view.findViewById(R.id.heading);
		instructionsView = (TextView) view.findViewById(R.id.instructions);
		nameView = (TextView) view.findViewById(R.id.name);
		titleView = (TextView) view.findViewById(R.id.title);
		confirmCheckBox = (CompoundButton) view.findViewById(R.id.compound);
		errorList = (RecyclerView) view.findViewById(R.id.recyclerView);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
		errorList.setLayoutManager(layoutManager);
		progressView = view.findViewById(R.id.progress);

		confirmCheckBox.setOnCheckedChangeListener(this);

		// Load flight error details if provided
        if (flightError != null) {
            showErrors(flightError);
        }

		return view;
	}
}
