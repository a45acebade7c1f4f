/*
 * Lists the stored email accounts whose platform is in the allowed set as radio buttons, lets the
 * user pick one, and reports the choice to the host activity. onCreate reads the title and
 * platform list from the arguments, onCreateView builds the layout, and onActivityCreated fills
 * the list, in that order. Single selection is kept by hand in onCheckedChanged through
 * checkedButtonId. onSubmit first checks calendar-sync permission for "google" and "exchange"
 * accounts, then calls the listener that onAttach takes from the host.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.Platform;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.List;

public class AccountSelectionFragment extends CrmErrorFragment implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

	private static final String TAG = AccountSelectionFragment.class.getSimpleName();

	/**
	 * Id of the button that is currently checked, or -1 when none is; onSubmit reads it and
	 * onCheckedChanged updates it.
	 */
	private int checkedButtonId;

	private String title;
	private String[] validPlatforms;

	private ViewGroup accountGroup;
	private TextView warningText;
	private View spinnerView;

	private OnAccountSelectedListener listener;

	/**
	 * True while onCheckedChanged unchecks the previous button, so the nested callback that this
	 * uncheck fires returns at once instead of recursing.
	 */
	private boolean updatingSelection;

//--------------------------------------------------------------------------------------------------

	public interface OnAccountSelectedListener {
		void onAccountSelected(String platform, String email);

		void onAddAccountRequested();
	}

//--------------------------------------------------------------------------------------------------

	public static List<EmailAccount> getValidAccounts(Context context, String[] validPlatforms) {
		// Filters the account list from the database in place, keeping only accounts whose
		// platform passes Platform.isValid against validPlatforms.
		DatabaseManager dbManager = DatabaseManager.getInstance(context);
		List<EmailAccount> emailAccounts = dbManager.getEmailAccounts();
		// The index only advances when an account is kept, because remove shifts later items down;
		// with [invalid a, b], removing a moves b to index 0, and b is then checked.
		for (int i = 0; i < emailAccounts.size(); ) {
			if (!Platform.isValid(emailAccounts.get(i).getPlatform(), validPlatforms)) {
				emailAccounts.remove(i);
			} else {
				i++;
			}
		}

		return emailAccounts;
	}

	private void populateAccountList() {
		// Generated radio button ids start right after 32768.
		int newId = 32768;

		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(
		        Context.LAYOUT_INFLATER_SERVICE);

		// Reset on every fill, so with no valid accounts it stays -1 and onSubmit reports nulls.
		checkedButtonId = -1;

		for (EmailAccount account : getValidAccounts(getActivity(), validPlatforms)) {
			View view = inflater.inflate(R.layout.account_list_item, accountGroup, false);
			RadioButton button = (AppCompatRadioButton)view.findViewById(R.id.accountRadioButton);
			button.setText(account.getEmail());

			// Pre-increment makes the first id 32769, then 32770 and so on; the tag carries the
			// platform that onSubmit reads back.
			button.setId(++newId);
			button.setTag(account.getPlatform());

			// Only the first account added gets checked by default.
			if (checkedButtonId == -1) {
				button.setChecked(true);
				checkedButtonId = button.getId();
			}

			button.setOnCheckedChangeListener(this);

			accountGroup.addView(view);
		}
	}

	public static AccountSelectionFragment newInstance(String title, String[] validPlatforms) {
		AccountSelectionFragment fragment = new AccountSelectionFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putStringArray("validPlatforms", validPlatforms);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		setTitle(title);
	}

	/**
	 * Returns null when the id is -1 or when it does not resolve to a RadioButton inside
	 * accountGroup.
	 */
	protected CompoundButton findCheckedButton(int checkedButtonId) {
		if (checkedButtonId != -1) {
			View optionView = accountGroup.findViewById(checkedButtonId);
			if (optionView != null && (optionView instanceof RadioButton)) {
				return (RadioButton)optionView;
			}
		}

		return null;
	}

	public void onSubmit() {
		CompoundButton button = findCheckedButton(checkedButtonId);

		if (button != null && button.isChecked()) {
			String platform = (String)button.getTag();

			// For a Google or Exchange account without its calendar-sync permission ON, the code
			// requests the permission and returns without notifying the listener.
			if ("google".equals(platform)) {
				if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.GOOGLE_CAL_SYNC) !=
				        Plan.PermissionValue.ON) {
					requestPermission(Plan.Permission.GOOGLE_CAL_SYNC);
					return;
				}
			}

			if ("exchange".equals(platform)) {
				if (CrmHelper.getPermissionValue(getContext(), Plan.Permission.EXCHANGE_CAL_SYNC) !=
				        Plan.PermissionValue.ON) {
					requestPermission(Plan.Permission.EXCHANGE_CAL_SYNC);
					return;
				}
			}

			listener.onAccountSelected(platform, button.getText().toString());

		} else {
			// With nothing checked, the listener still gets a call, with a null platform and a
			// null email.
			listener.onAccountSelected(null, null);
			logDebug("no checked button");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		populateAccountList();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (updatingSelection) {
			return;
		}

		updatingSelection = true;

		// The old button is unchecked before the new id is recorded; the guard keeps its own
		// callback from running this block again.
		if (checkedButtonId != -1) {
			CompoundButton button = findCheckedButton(checkedButtonId);
			if (button != null) {
				button.setChecked(false);
			}
		}

		updatingSelection = false;

		// An uncheck event never overwrites the stored id.
		if (isChecked) {
			checkedButtonId = buttonView.getId();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.addAccountOption) {
			logDebug("Add account...");
			listener.onAddAccountRequested();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		logDebug("onAttach");
		try {
			// The host activity must implement OnAccountSelectedListener; a failed cast is
			// rethrown with a message naming the context.
			listener = (OnAccountSelectedListener)context;
		} catch (ClassCastException castException) {
			throw new ClassCastException(
			        context.toString() + " must implement OnAccountSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments come from newInstance; a fragment built any other way has no Bundle here.
		Bundle args = getArguments();
		title = args.getString("title");
		validPlatforms = args.getStringArray("validPlatforms");

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_account_selection, container, false);

		accountGroup = (ViewGroup)view.findViewById(R.id.accountGroup);
		warningText = (TextView)view.findViewById(R.id.accountSelectionWarning);

		// The title is inserted into the warning string resource.
		String warningMsg = getString(R.string.account_selection_warning, title);
		warningText.setText(warningMsg);

		view.findViewById(R.id.addAccountOption).setOnClickListener(this);

		spinnerView = view.findViewById(R.id.accountSelectionSpinner);

		return view;
	}

	// Logging is disabled.
	private static void logDebug(String msg) {}
}
