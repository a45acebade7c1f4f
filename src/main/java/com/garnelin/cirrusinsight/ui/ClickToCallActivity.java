package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;

/**
 * Shows the phone numbers of the CRM record extraRecordId to call one, with the call logged
 * afterwards when extraIsLogCallEnabled is set.
 */
public class ClickToCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setTitle(R.string.title_click_to_call);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, ClickToCallFragment.newInstance(
                            intent.getStringExtra("extraRecordId"),
                            intent.getBooleanExtra("extraIsLogCallEnabled", false)))
                    .commit();
        }
    }
}
