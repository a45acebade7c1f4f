package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import com.garnelin.cirrusinsight.R;

/**
 * Offers to log the meeting of a reminder (extraTitle, extraDate, extraPersonId,
 * extraPersonName) to the CRM.
 */
public class LogMeetingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        setNavigationIconRes(R.drawable.ic_close_20dp);
        setTitle(R.string.title_meeting_reminder);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, LogMeetingFragment.newInstance(
                            intent.getStringExtra("extraTitle"),
                            intent.getLongExtra("extraDate", 0),
                            intent.getStringExtra("extraPersonId"),
                            intent.getStringExtra("extraPersonName")))
                    .commit();
        }
    }
}
