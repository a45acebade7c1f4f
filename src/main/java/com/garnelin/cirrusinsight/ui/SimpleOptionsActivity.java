/*
 * Shows option groups taken from the intent in an OptionsListFragment and returns the chosen index
 * as the result. optionMode, read from extraCloseOption, decides the flow: in mode 2 a tap only
 * records the index until the save item returns it, otherwise a tap returns at once. Mode 1 shows
 * a close menu item with no navigation icon, while other modes use a close icon as navigation.
 * selectedIndex is saved with the instance state so a pending choice outlives recreation.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;

import unnamed.OptionGroup;

/**
 * An activity that allows the user to select a group of options, and optionally choose one.
 */
public class SimpleOptionsActivity extends BaseActivity
		implements
			OptionsListFragment.OnOptionSelectedListener {

	// 1 = close menu item, 2 = save menu item
	private int optionMode;

	private int selectedIndex;

	@Override
	public void onOptionSelected(int which) {
		if (optionMode == 2) {
			// For example tapping option 3 and then save returns 3; tapping again before saving
			// replaces it.
			selectedIndex = which;
		} else {
			returnResult(which);
		}
	}

	protected Fragment createFragment(Intent intent) {
		// Starting from the intent's index means save without any tap returns the preselected
		// index, or -1 if none was given.
		selectedIndex = intent.getIntExtra("extraSelectionIndex", -1);

		return OptionsListFragment.newInstance(getOptions(intent), selectedIndex);
	}

	protected OptionGroup[] getOptions(Intent intent) {
		OptionGroup[] options;
		Parcelable[] list = intent.getParcelableArrayExtra("extraOptionsArray");
		if (list != null) {
			options = new OptionGroup[list.length];
			// Every element of the array extra must be an OptionGroup, or the copy throws
			// ArrayStoreException.
			System.arraycopy(list, 0, options, 0, list.length);
		} else {
			// Without the array extra, a single group is built from the header and string array
			// extras.
			options = new OptionGroup[1];
			String header = intent.getStringExtra("extraHeader");
			String[] array = intent.getStringArrayExtra("extraStringArray");
			options[0] = new OptionGroup(header, array);
		}
		return options;
	}

	protected void returnResult(int selection) {
		Intent data = new Intent();
		data.putExtra("resultSelectionIndex", selection);
		int resultCode = RESULT_OK;
		setResult(resultCode, data);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);

		Intent intent = getIntent();
		optionMode = intent.getIntExtra("extraCloseOption", 0);
		if (optionMode == 1) {
			/*
			still use the toolbar but no navigation icon; a close menu
			item is shown instead
			 */
			setHomeEnabled(false);
		} else {
			setHomeEnabled(true);
			/*
			 * Replace the up indicator with a close icon
			 */
			setNavigationIconRes(R.drawable.ic_close_20dp);
		}
		// Defaults to 1 when the extra is missing.
		int bgType = intent.getIntExtra("extraTitleBackground", 1);
		applyTheme(bgType);

		if (savedInstanceState != null) {
			// createFragment only runs when no fragment exists, so this restored index is not
			// overwritten on recreation.
			selectedIndex = savedInstanceState.getInt("selectedIndex", -1);
		}
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(R.id.container);
		if(f == null) {
			f = createFragment(getIntent());

			fm.beginTransaction()
			.add(R.id.container, f)
			.commit();
		}
		setTitle(intent.getStringExtra("extraTitle"));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selectedIndex", selectedIndex);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Modes other than 1 and 2 add no menu items.
		if (optionMode == 1) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.close, menu);
		} else if (optionMode == 2) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.save, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_close:
			// Finishing without setResult leaves the caller with a cancelled result.
			this.finish();
			return true;
		case R.id.menu_save:
			returnResult(selectedIndex);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
