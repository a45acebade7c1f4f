/*
 * Hosts an UpsellFragment for the Plan.Permission passed in the intent, under a transparent
 * toolbar with no title and a close icon. The fragment is added only on first creation.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Plan;

/**
 * An activity for showing permission upsell information
 */
public class UpsellActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upsell);

		setHomeEnabled(true);
		setNavigationIconRes(R.drawable.ic_close_20dp);

		setStatusBarColor(ContextCompat.getColor(this, R.color.status_bar_default));
		setToolbarColor(ContextCompat.getColor(this, R.color.transparent));
		setTitle(null);

		Intent intent = getIntent();
		// permission is null when the extra is missing and is passed on unchanged.
		Plan.Permission permission = (Plan.Permission)intent.getSerializableExtra("extraPermission");

		// After recreation the fragment manager restores the existing fragment, so adding one only
		// here avoids a duplicate.
		if (savedInstanceState == null) {
			UpsellFragment fragment = UpsellFragment.newInstance(permission);
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
				.add(R.id.container, fragment)
				.commit();
		}
	}
}
