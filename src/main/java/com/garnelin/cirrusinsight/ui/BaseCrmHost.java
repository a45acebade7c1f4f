/*
 * Searches the CRM for person records matching a stored query and offers buttons to create a lead
 * or a contact. newInstance stores the query and a searchOnly flag as arguments, and onCreate
 * reads them together with the create-records permission; onCreateView uses both to decide which
 * buttons are shown and wired. onStart shows the spinner and starts the search, and
 * onSearchComplete hides it and shows either the results panel or the no-records panel. Button
 * taps pass a record type to the host activity, which onAttach requires to implement Callback, or
 * ask for the permission when it is not ON.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Search;

/**
 * The base class containing shared functionality for the various options
 * the user can 'Create Record' with
 *
 */
public class BaseCrmHost extends CrmSearchFragment
		implements
			View.OnClickListener {
	public static final String TAG = BaseCrmHost.class.getSimpleName();

	/**
	 * Set in onAttach to the host activity.
	 */
	protected Callback listener;

	protected boolean searchOnly;

	protected String query;

	private Plan.PermissionValue permissionValue;

	protected View noRecordsView;

	protected View recordsFoundView;

	protected TextView recordsFoundTitle;

	/**
	 * Arguments are read back in onCreate under the same keys.
	 */
	public static BaseCrmHost newInstance(String query, boolean searchOnly) {
		BaseCrmHost fragment = new BaseCrmHost();
		Bundle args = new Bundle();
		args.putString("query", query);
		args.putBoolean("searchOnly", searchOnly);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Loading hides both panels so results from an earlier search do not stay visible; ending the
	 * load only hides the spinner and leaves onSearchComplete to pick a panel.
	 */
	private void setLoading(boolean loading) {
		if (loading) {
			noRecordsView.setVisibility(View.GONE);
			recordsFoundView.setVisibility(View.GONE);
			progressSpinner.setVisibility(View.VISIBLE);
		} else {
			progressSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		logEvent("onStart: mQuery = " + query);

		// A search is started on every onStart() call with the stored query, which may be null.
		setLoading(true);
		startSearch(query, "person");
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected int getPageSize() {
		// In search-only mode the page size is 0 instead of the superclass value.
		return searchOnly ? 0 : super.getPageSize();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		logEvent("onActivityCreated");
	}

	@Override
	public void onClick(View v) {
		// Only ON leads to creating a record; every other permission value asks for the permission
		// instead.
		if (permissionValue == Plan.PermissionValue.ON) {
			String recordType = null;
			switch(v.getId()) {
				case R.id.crmCreateLeadButton:
					recordType = "lead";
					break;
				case R.id.crmCreateContactButton:
					recordType = "contact";
					break;
			}
			// Views other than the two create buttons leave recordType null, so nothing happens.
			if(recordType != null) {
				if(listener != null) {
					listener.onRecordTypeChosen(recordType);
				}
			}
		} else {
			requestPermission(Plan.Permission.CREATE_RECORDS);
		}
	}

	@Override
	public void onSearchComplete(int status, Search search) {
		setLoading(false);

		if(canShowError(status)) {
			// Results whose query differs from the stored one, or any result while the stored
			// query is null, are dropped; then neither panel is shown and only the spinner is
			// hidden.
			if (search != null
					&& query != null
					&& query.equals(search.getQuery())) {
				if (applySearchResults(search)) {
					// The title formats the query and the result count from the search.
					recordsFoundTitle.setText(getString(R.string.crm_create_records,
							query, Integer.valueOf(search.getCount())));
					recordsFoundView.setVisibility(View.VISIBLE);
				} else {
					logEvent("onSearchComplete: no records");
					noRecordsView.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// When canShowError rejects the status, nothing is shown and the status is only
			// logged.
			logEvent("onSearchComplete: status = " + status);
		}
	}

	public interface Callback {
		void onRecordTypeChosen(String recordType);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		/*
		 * Verify the host activity implements the callback interface
         */
		try {
			// A host that does not implement Callback fails at attach time with a message naming
			// the host and the interface.
			listener = (Callback)context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement " + Callback.class.getSimpleName());
		}
	}

	/**
	 * Sets the button's background drawable and puts the label string in its R.id.label child.
	 */
	protected void setupCreateButton(View view, int res, int label) {
		view.setBackgroundResource(res);
		TextView text = (TextView)view.findViewById(R.id.label);
		text.setText(label);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must have been set, as newInstance does; without them getArguments() is
		// null and this line throws.
		query = getArguments().getString("query");
		searchOnly = getArguments().getBoolean("searchOnly");

		// The permission is read once per creation, so a change made later is not seen until the
		// fragment is created again.
		permissionValue =
				CrmHelper.getPermissionValue(getContext(),
						Plan.Permission.CREATE_RECORDS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		logEvent("onCreateView");
		View v = inflater.inflate(
				R.layout.fragment_crm_create_record,
				container,
				false);

		View button;

		noRecordsView = v.findViewById(R.id.crmCreateNoRecordsFound);
		button = noRecordsView.findViewById(R.id.crmCreateLeadButton);
		View noRecordsContactButton =
				noRecordsView.findViewById(R.id.crmCreateContactButton);
		// The no-records buttons are wired only when not search-only and the permission is not
		// OFF; otherwise both are hidden.
		if (searchOnly == false && permissionValue != Plan.PermissionValue.OFF) {
			button.setOnClickListener(this);
			setupCreateButton(button,
					R.drawable.background_create_lead,
					R.string.crm_create_lead);
			noRecordsContactButton.setOnClickListener(this);
			setupCreateButton(noRecordsContactButton,
					R.drawable.background_create_contact,
					R.string.crm_create_contact);
		} else {
			button.setVisibility(View.GONE);
			noRecordsContactButton.setVisibility(View.GONE);
		}

		recordsFoundView = v.findViewById(R.id.crmCreateRecordsFound);
		recordsFoundTitle =
				(TextView)recordsFoundView.findViewById(R.id.crmCreateRecordsFoundTitle);
		View footer = recordsFoundView.findViewById(R.id.crmCreateFooter);
		// Search-only hides the footer and its explanatory text; otherwise the footer buttons are
		// wired whatever the permission, and onClick asks for it when needed.
		if (searchOnly == true) {
			View text =
					recordsFoundView.findViewById(R.id.crmCreateRecordsFoundText);
			text.setVisibility(View.GONE);
			footer.setVisibility(View.GONE);
		} else {
			button = footer.findViewById(R.id.crmCreateLeadButton);
			button.setOnClickListener(this);
			setupCreateButton(button,
					R.drawable.background_create_lead,
					R.string.crm_create_lead);

			button = footer.findViewById(R.id.crmCreateContactButton);
			button.setOnClickListener(this);
			setupCreateButton(button,
					R.drawable.background_create_contact,
					R.string.crm_create_contact);
		}

		// These inherited fields are set here, and setLoading uses progressSpinner, so it depends
		// on onCreateView having run before onStart.
		resultsList = (RecyclerView)v.findViewById(R.id.crmCreateRecords);
		resultsList.setHasFixedSize(false);
		progressSpinner = (ProgressBar)v.findViewById(R.id.crmCreateProgress);
		return v;
	}
}
