/*
 * Shows the CRM account's status, user ID, org ID and plan as four read-only fields. onCreateView
 * builds the fields and keeps their inner text views. onResume fills them from stored account
 * info, and onAccountInfoReceived fills them again or shows a toast when a result arrives.
 * Long-pressing any of the four fields copies all four values to the clipboard as one formatted
 * string. The contact button is forwarded to the host activity's Callback, which onAttach requires
 * the host to implement.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;

public class CrmAccountInfoFragment extends CrmErrorFragment implements
		View.OnClickListener, View.OnLongClickListener {
	private View progressView;
	private TextView statusView;
	private TextView userIdView;
	private TextView orgIdView;
	private TextView planView;
	/**
	 * Assigned in onAttach and used by onClick, so the host activity must implement Callback or
	 * attaching fails.
	 */
	private Callback callback;

	/**
	 * Configures view to display stored account info.
	 * @param accountInfo Stored account info
	 */
	private void showAccountInfo(AccountInfo accountInfo) {
		// Requires onCreateView to have run first, because the four text views are only assigned
		// there.
		statusView.setText(accountInfo.getStatus());
		userIdView.setText(accountInfo.getUserId());
		orgIdView.setText(accountInfo.getOrgId());
		planView.setText(accountInfo.getPlan());
	}

	/**
	 * Implemented by the hosting activity; onAttach casts the context to this type.
	 */
	public interface Callback {
		public void onContactClicked();
	}

	public static CrmAccountInfoFragment newInstance() {
		return new CrmAccountInfoFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitleResource(R.string.title_account_info);
		// If nothing has been stored yet, the progress indicator stays visible until
		// onAccountInfoReceived delivers a result.
		AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(getContext());
		if (accountInfo != null) {
			progressView.setVisibility(View.GONE);
			showAccountInfo(accountInfo);
		}
	}

	@Override
	public void onAccountInfoReceived(int status, AccountInfo accountInfo) {
		// Hidden whatever the outcome, so the indicator does not keep spinning after a failed
		// request.
		progressView.setVisibility(View.GONE);
		// If successful, show account info
		if (canShowError(status) && accountInfo != null) {
			showAccountInfo(accountInfo);
		} else if (getContext() != null) {
			// The context check skips the toast when the fragment is no longer attached by the
			// time the result arrives.
			Toast.makeText(getContext(), R.string.alert_no_crm_account_info, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.contact) {
			callback.onContactClicked();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Reads the stored record again rather than the text views, so the clipboard gets the
		// stored values.
		AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(getContext());
		ClipboardManager clipboard = (ClipboardManager)
				getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (accountInfo != null && clipboard != null) {
			// The four values fill the account_info_data format string in the order status, user
			// ID, org ID, plan.
			String accountInfoString = getString(R.string.account_info_data,
					accountInfo.getStatus(), accountInfo.getUserId(),
					accountInfo.getOrgId(), accountInfo.getPlan());
			clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_info_label),
					accountInfoString));
			Toast.makeText(getContext(), R.string.alert_account_info_copied, Toast.LENGTH_SHORT).show();
		}
		// Returns true even when nothing was copied, so the long press is always consumed.
		return true;
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			callback = (Callback) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the host, so a misconfigured activity is easy to
			// identify.
			throw new ClassCastException(activity.toString() + " must implement CrmAccountInfoFragment.Callback");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crm_account_info, container, false);

		progressView = view.findViewById(R.id.progress);

		// Account status (non-editable)
		View accountStatusSettingField = setupSettingFieldNoText(view,
				R.id.crmAccountStatus,
				R.string.crm_settings_account_status, true);
		// Each setting field wraps its own sectionFieldEditText, so the lookup is scoped to that
		// field's view rather than the whole layout.
		statusView = (TextView) accountStatusSettingField.findViewById(R.id.sectionFieldEditText);

		// User ID (non-editable)
		View userIdSettingField = setupSettingFieldNoText(view,
				R.id.crmUserId, R.string.crm_settings_userid, false);
		userIdView = (TextView) userIdSettingField.findViewById(R.id.sectionFieldEditText);

		// Org ID (non-editable)
		View orgIdSettingField = setupSettingFieldNoText(view,
				R.id.crmOrgId, R.string.crm_settings_orgid, false);
		orgIdView = (TextView) orgIdSettingField.findViewById(R.id.sectionFieldEditText);

		// Plan (non-editable)
		View planSettingField = setupSettingFieldNoText(view,
				R.id.crmPlan, R.string.crm_settings_plan, false);
		planView = (TextView) planSettingField.findViewById(R.id.sectionFieldEditText);

		// "Contact" button
		view.findViewById(R.id.contact).setOnClickListener(this);

		// Set long click listeners
		accountStatusSettingField.setOnLongClickListener(this);
		// All four fields share the same handler, which copies every value regardless of which
		// field was pressed.
		userIdSettingField.setOnLongClickListener(this);
		orgIdSettingField.setOnLongClickListener(this);
		planSettingField.setOnLongClickListener(this);

		return view;
	}
}
