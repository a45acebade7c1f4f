/*
 * Shows an About screen with the app version, a fixed build string, the account's plan status and,
 * outside production, the server authority. onCreateView inflates the rows and keeps their text
 * views in fields, and onResume fills them each time the fragment comes back, resets the tap
 * counter and asks for a CRM refresh when signed in. Plan results passed to onPlanReceived update
 * the status text only when canShowError accepts the request code. Five taps on the version row or
 * its text open the developer settings screen.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServers;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Plan;

public class AboutFragment extends CrmErrorFragment {
	private static final String TAG = AboutFragment.class.getSimpleName();

	/**
	 * Taps on the version row; reset in onResume().
	 */
	private int logoClickCount;

	private TextView accountStatusView;

	private TextView versionView;

	private View serverRow;

	private TextView upsellView;

	private TextView serverView;

	private final View.OnClickListener versionClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The pre-increment makes the fifth tap the one that opens developer settings;
					// resetting to 0 means another five taps are needed after that.
					if (++logoClickCount >= 5) {
						logoClickCount = 0;
						showDeveloperFragment();
					}
				}
			};

	/**
	 * Returns the versionName from the package manager, or the about_unknown string if the app's
	 * own package lookup fails.
	 */
	private String readVersionName() {
		String version;
		try {
			PackageInfo info = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			version = getString(R.string.about_unknown);
		}
		return version;
	}

	private void updateAccountStatus(final Plan plan) {
		// A null plan, or a call before onCreateView has set accountStatusView, leaves the status
		// unchanged.
		if (plan != null && accountStatusView != null) {
			String text;
			switch (plan.getMobileStatus()) {
				case ACTIVE:
					text = getString(R.string.about_status_active);
					break;
				case TRIAL:
					text = getString(R.string.about_status_trial);
					break;
				case NOT_STARTED:
					text = getString(R.string.about_status_not_started);
					break;
				case EXPIRED:
					text = getString(R.string.about_status_expired);
					break;
				// Any status not listed above shows the about_unknown text.
				default:
					text = getString(R.string.about_unknown);
					break;
			}
			accountStatusView.setText(text);
		}
	}

	public static AboutFragment newInstance() {
		return new AboutFragment();
	}

	private void showDeveloperFragment() {
		FragmentManager manager = getFragmentManager();
		// Developer settings replace the container content with a fade-in on enter and pop-enter
		// and no exit animation, and go on the back stack so Back returns here.
		manager.beginTransaction()
				.setCustomAnimations(
						R.anim.fade_in, 0,
						R.anim.fade_in, 0)
				.replace(R.id.container, DeveloperSettingsFragment.newInstance())
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		setTitleResource(R.string.title_about);

		// Taps from an earlier visit do not count toward the five.
		logoClickCount = 0;

		if (CrmHelper.isSignedIn(getContext())) {
			CrmServiceTask.requestRefresh(getActivity());
		}

		// The server row is hidden in production and shown with the current authority otherwise.
		if (CrmServers.isProduction(getContext())) {
			serverRow.setVisibility(View.GONE);
		} else {
			serverRow.setVisibility(View.VISIBLE);
			serverView.setText(
					CrmServers.getAuthority(getContext()));
		}

		versionView.setText(readVersionName());
	}

	@Override
	public void onPlanReceived(int requestCode, Plan plan) {
		if(canShowError(requestCode)) {
			updateAccountStatus(plan);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_about, container, false);

		View versionRow = setupSettingFieldNoText(v, R.id.version,
				R.string.about_version, true);
		versionView = (TextView) versionRow
				.findViewById(R.id.sectionFieldEditText);

		View row = setupSettingFieldNoText(v, R.id.build,
				R.string.about_build, false);
		TextView text = (TextView) row
				.findViewById(R.id.sectionFieldEditText);
		text.setText("rc-d5d954b-321");

		// row is reused here, so from now on it refers to the account status row, which is the row
		// hidden below when not signed in.
		row = setupSettingFieldNoText(v, R.id.accountStatus,
				R.string.about_account_status, false);
		accountStatusView = (TextView) row
				.findViewById(R.id.sectionFieldEditText);
		// The ellipsis hint shows until a plan arrives and sets real text.
		accountStatusView.setHint(R.string.ellipsis);

		serverRow = setupSettingFieldNoText(v, R.id.server,
				R.string.about_server, false);
		serverView = (TextView) serverRow
				.findViewById(R.id.sectionFieldEditText);

		upsellView = (TextView) v.findViewById(R.id.upsell);
		upsellView.setVisibility(View.GONE);

		/*
		 * Hide the account status field when not signed in.
		 */
		if(!CrmHelper.isSignedIn(getContext())) {
			row.setVisibility(View.GONE);
			upsellView.setText(R.string.about_website);
		}

		// The row and its text view share one listener, so taps on either add to the same counter.
		versionView.setOnClickListener(versionClickListener);
		versionRow.setOnClickListener(versionClickListener);

		return v;
	}

}
