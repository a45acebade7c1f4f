package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;

/**
 * Shows the CRM record menu, in edit mode only when "extraInEditModeOnly" is set: the user picks
 * the record types the menu offers and saves them.
 */
public class RecordMenuActivity extends BaseActivity
        implements RecordMenuFragment.OnRecordOptionSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        applyTheme(1);
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, RecordMenuFragment.newInstance(
                            getIntent().getBooleanExtra("extraInEditModeOnly", false)))
                    .commit();
        }
    }

    /**
     * A type picked from the menu goes back to the caller, as from FabCreateRecordActivity.
     */
    @Override
    public void onOptionTypeSelected(String type) {
        setResult(RESULT_OK, new Intent().putExtra("resultRecordType", type));
        finish();
    }
}
