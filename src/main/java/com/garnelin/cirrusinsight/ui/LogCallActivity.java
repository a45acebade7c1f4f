package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.LogCallInfo;

/**
 * Offers to log the finished call described by extraLogCallInfo to the CRM.
 */
public class LogCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);

        if (savedInstanceState == null) {
            LogCallInfo info = (LogCallInfo) getIntent().getSerializableExtra("extraLogCallInfo");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LogCallFragment.newInstance(info))
                    .commit();
        }
    }
}
