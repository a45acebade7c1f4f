/*
 * Shows a meeting's title and date with a button that logs it as a completed CRM task. newInstance
 * packs the title, timestamp and person into arguments, which onCreate reads back and onCreateView
 * displays. onClick checks the CREATE_RECORDS permission through CrmHelper. Depending on the
 * result, it opens CrmRecordActivity prefilled with the meeting, shows a permission dialog, or
 * requests the permission. After starting the record screen, logMeeting finishes the host
 * activity.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Plan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogMeetingFragment extends BaseFragment implements View.OnClickListener {
	// Members
	private Date date;
	private String titleString;
	private String personId;
	private String personName;

	// Constants
	private static final String TAG = LogMeetingFragment.class.getSimpleName();

	/**
	 * Starts new CrmRecordActivity to log a meeting.
	 */
	private void logMeeting() {
		Intent intent = new Intent(getActivity(), CrmRecordActivity.class);
        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", "task");
        Bundle otherFields= new Bundle();
        otherFields.putString("Subject", titleString);
        // Locale.US fixes the digits and pattern regardless of device language, giving a
        // four-digit year, month and day joined by hyphens.
        otherFields.putString("ActivityDate",
        		new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date));
        // WhoId carries a two-element array: the person's CRM ID first, then their display name.
        otherFields.putStringArray("WhoId",
        		new String[] { personId, personName });
        intent.putExtra("extraOtherRecordFields", otherFields);

        Bundle selections = new Bundle();
        // Preset picklist values mark the task as a finished, normal-priority activity.
        selections.putString("Priority", "Normal");
        selections.putString("Status", "Completed");
        intent.putExtra("extraPicklistSelections", selections);
        startActivity(intent);
        // Finishing the host activity means returning from the record screen does not land back on
        // this screen.
        getActivity().finish();
	}

	public static LogMeetingFragment newInstance(String title, long date,
			String personId, String personName) {
		LogMeetingFragment instance = new LogMeetingFragment();
		Bundle args = new Bundle();
		args.putString("argTitle", title);
		// Stored as a millisecond timestamp and rebuilt into a Date in onCreate.
		args.putLong("argDate", date);
		args.putString("argPersonId", personId);
		args.putString("argPersonName", personName);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onClick(View v) {
		Plan.Permission permission = Plan.Permission.CREATE_RECORDS;
        Plan.PermissionValue permValue =
        		CrmHelper.getPermissionValue(getContext(), permission);
        // Has no default branch, so any other permission value makes the click do nothing.
        switch (permValue) {
            case ON:
            	logMeeting();
                break;
            case OFF:
                showPermissionDialog(permission);
                break;
            case UPSELL:
                requestPermission(permission);
                break;
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		titleString = args.getString("argTitle");
		// Rebuilds the Date from the epoch milliseconds passed to newInstance.
		date = new Date(args.getLong("argDate"));
		personId = args.getString("argPersonId");
		personName = args.getString("argPersonName");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_log_meeting,
				container, false);

		// Populate layout
		TextView titleView = (TextView) view.findViewById(R.id.title);
		TextView timestampView = (TextView) view.findViewById(R.id.timestamp);

		// Add onclick listener
		view.findViewById(R.id.log_meeting).setOnClickListener(this);

		titleView.setText(titleString);
		// Uses the device locale's long date style for display, unlike the fixed pattern sent to
		// the CRM.
		timestampView.setText(
				SimpleDateFormat.getDateInstance(DateFormat.LONG).format(date));

		return view;
	}
}
