/*
 * Lets the user pick a sign-in host from a list and add a partner host to it. It reuses
 * SimpleOptionsActivity's setup but builds an OptionListFragment, and picking an item returns both
 * its index and its label. The add-host menu item pushes a PartnerSignInFragment onto the back
 * stack under a tag; save pops it and, for an https URL with a non-empty name, adds the host to
 * the list. onPrepareOptionsMenu swaps the add and save items by the tag of the fragment on
 * screen, and save and Back both restore the original title and the close icon.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.URLUtil;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garnelin.cirrusinsight.R;

/**
 * An activity with a list of auth providers to sign in with
 */
public class SignInOptionsActivity extends SimpleOptionsActivity
		implements
			OptionsListFragment.OnOptionSelectedListener {
	public static final String TAG = SignInOptionsActivity.class.getSimpleName();

	private String originalTitle;

	@Override
	public void onOptionSelected(int which) {
		Intent data = new Intent();
		data.putExtra("resultSelectionIndex", which);

		OptionListFragment fragment = getSignInFragment();
		// The label is added only while the list fragment is in the container; otherwise the
		// result holds just the index.
		if (fragment != null) {
			data.putExtra("resultSelectionValue", fragment.getItemLabel(which));
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected Fragment createFragment(Intent intent) {
		// The index defaults to -1 when the extra is missing.
		int selectionIndex = intent.getIntExtra("extraSelectionIndex", -1);

		return OptionListFragment.newInstance(getOptions(intent), selectionIndex, true);
	}

	protected void showAddHostFragment() {
		PartnerSignInFragment fragment = PartnerSignInFragment.newInstance();
		// This tag must match the one saveSignInHost and onPrepareOptionsMenu look for.
		replaceFragment(fragment, "fragmentTagPartnerSignIn", true);
		setTitle(R.string.title_partner_sign_in);
		setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
	}

	protected OptionListFragment getSignInFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		OptionListFragment listFragment = null;
		if (fragment !=  null && fragment instanceof OptionListFragment) {
			listFragment = (OptionListFragment)fragment;
		}
		return listFragment;
	}

	protected void replaceFragment(Fragment fragment, String tag, boolean animate) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		if (animate == true) {
			transaction.setCustomAnimations(
					R.anim.enter_from_right, R.anim.exit_to_left,
					R.anim.enter_from_left, R.anim.exit_to_right);
		}
		// The back stack entry lets save or Back return to the list.
		transaction.addToBackStack(null)
				.replace(R.id.container, fragment, tag);
		transaction.commit();
		// Running the transaction now means the menu is rebuilt against the new fragment's tag
		// rather than the old one.
		manager.executePendingTransactions();
		invalidateOptionsMenu();
	}

	protected void saveSignInHost() {
		FragmentManager fm = getSupportFragmentManager();
		// With an empty back stack, save does nothing.
		if (fm.getBackStackEntryCount() > 0) {
			PartnerSignInFragment f = (PartnerSignInFragment) findFragment("fragmentTagPartnerSignIn");
			String signInUrl = null;
			String signInName = null;
			if (f != null) {
				signInUrl = f.getSignInUrl();
			}
			// The name is read only for an https URL; a null or non-https URL leaves the name
			// null, so the page is still closed but nothing is added.
			if (URLUtil.isHttpsUrl(signInUrl)) {
				signInName = f.getSignInName();
			}

			// Popping first puts the list fragment back in the container before getSignInFragment
			// looks for it.
			fm.popBackStackImmediate();
			invalidateOptionsMenu();
			setTitle(originalTitle);
			setNavigationIconRes(R.drawable.ic_close_20dp);

			/*
			 * Add the new host to the list.
			 */
			if (!(signInName == null || signInName.isEmpty())) {
				OptionListFragment fragment = getSignInFragment();
				if (fragment != null) {
					fragment.addItem(signInName, signInUrl);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		invalidateOptionsMenu();
		setTitle(originalTitle);
		setNavigationIconRes(R.drawable.ic_close_20dp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so the title can be restored after leaving the partner sign-in page.
		originalTitle = getIntent().getStringExtra("extraTitle");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.crm_hosts, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_add_host:
				showAddHostFragment();
				return true;
			case R.id.menu_save:
				saveSignInHost();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean showItem;
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (fragment != null) {
			// true only on the partner sign-in page, where save is shown and add hidden; on the
			// list it is the other way round, and with no fragment in the container the items are
			// left as they are.
			showItem = "fragmentTagPartnerSignIn".equalsIgnoreCase(fragment.getTag());
			for (int i = 0, n = menu.size(); i < n; i++) {
				MenuItem mi = menu.getItem(i);
				int itemId = mi.getItemId();
				switch (itemId) {
					case R.id.menu_add_host:
						/* Hide 'Partner Sign In' while on this page */
						mi.setVisible(!showItem);
						break;
					case R.id.menu_save:
						mi.setVisible(showItem);
						break;
					default:
						;
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
