/*
 * Hosts a SignatureExtractionFragment built from the ExtractRequest in the launching intent, with
 * a close icon as navigation. The fragment is added only when the container is empty, so after
 * recreation the restored fragment is kept instead of a second one being added.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.ExtractRequest;

public class SignatureExtractionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);
		this.setHomeEnabled(true);
		this.setNavigationIconRes(R.drawable.ic_close_20dp);

		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentById(R.id.container);
		if(fragment == null) {
			// The request is null when the extra is missing and is passed on as it is.
			ExtractRequest request = (ExtractRequest) getIntent().getParcelableExtra(
					"extraExtractRequest");
			fragment = SignatureExtractionFragment.newInstance(request);
			fragmentManager.beginTransaction()
				.add(R.id.container, fragment)
				.commit();
		}

		setTitle(R.string.title_signature_extraction);
	}

}
