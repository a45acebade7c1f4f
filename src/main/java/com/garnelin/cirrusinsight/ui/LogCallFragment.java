/*
 * Shows the contact name and long-format date of a call, taken from a LogCallInfo stored as a
 * serializable argument. Tapping the button checks the CREATE_RECORDS permission. ON opens
 * CrmRecordActivity with a completed task prefilled from the call, then finishes the host
 * activity. OFF shows the permission dialog, UPSELL requests the permission, and any other value
 * does nothing.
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
import com.garnelin.cirrusinsight.crm.database.LogCallInfo;
import com.garnelin.cirrusinsight.crm.database.Plan;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the call to log and opens a CRM task form for it.
 */

public class LogCallFragment extends CrmErrorFragment implements View.OnClickListener {

    private static final String TAG = LogCallFragment.class.getSimpleName();

    private View logCallButton;

    private LogCallInfo logCallInfo;

    @Override
    public void onClick(View view) {
        Plan.PermissionValue value;
        if (view == logCallButton) {
            value = CrmHelper.getPermissionValue(getContext(), Plan.Permission.CREATE_RECORDS);
            switch (value) {
                case ON:
                    openCrmTaskForm();
                    break;
                case OFF:
                    showPermissionDialog(Plan.Permission.CREATE_RECORDS);
                    break;
                case UPSELL:
                    requestPermission(Plan.Permission.CREATE_RECORDS);
                    break;
                default:
            }
        }
    }

    /**
     * Opens the CRM record form for a completed task prefilled with the call.
     */
    private void openCrmTaskForm() {
        Intent intent = new Intent(getActivity(), CrmRecordActivity.class);
        intent.putExtra("extraMode", 1);
        intent.putExtra("extraRecordType", "task");
        intent.putExtra("extraName", logCallInfo.getName());

        Bundle others = new Bundle();
        // Each lookup field is passed as a pair of record ID and display name, one for the contact
        // and one for its account.
        others.putStringArray("WhoId", new String[] { logCallInfo.getRecordId(), logCallInfo.getName() });
        others.putStringArray("WhatId", new String[] { logCallInfo.getAccountId(), logCallInfo.getAccountName() });
        others.putString("Subject", getString(R.string.log_call_subject, logCallInfo.getName()));
        String pattern = "yyyy-MM-dd";
        // Locale.US keeps the digits and format fixed whatever the device locale. The call time in
        // milliseconds is converted with the device's default time zone.
        SimpleDateFormat dbFormat = new SimpleDateFormat(pattern, Locale.US);
        String date = dbFormat.format(new Date(logCallInfo.getTime()));
        others.putString("ActivityDate", date);
        intent.putExtra("extraOtherRecordFields", others);

        Bundle picklists = new Bundle();
        // The task is preset to Normal priority and Completed status.
        picklists.putString("Priority", "Normal");
        picklists.putString("Status", "Completed");
        intent.putExtra("extraPicklistSelections", picklists);

        startActivity(intent);
        // The host activity is finished after the form starts, so going back does not return to
        // this screen.
        getActivity().finish();
    }

    public static LogCallFragment newInstance(LogCallInfo logCallInfo) {
        LogCallFragment f = new LogCallFragment();
        Bundle b = new Bundle();
        b.putSerializable("keyLogCallInfo", logCallInfo);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be present in the arguments. Both onCreateView and onClick dereference it.
        logCallInfo = (LogCallInfo) getArguments().getSerializable("keyLogCallInfo");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_log_call, container, false);
        TextView nameTextView = (TextView) view.findViewById(R.id.name);
        TextView timeView = (TextView) view.findViewById(R.id.timestamp);


        logCallButton = view.findViewById(R.id.log_call);
        logCallButton.setOnClickListener(this);
        nameTextView.setText(getString(R.string.log_call_contact_name, logCallInfo.getName()));
        // The on-screen date uses the device locale's long format, unlike the fixed pattern sent
        // to the form.
        Format dateFormat = SimpleDateFormat.getDateInstance(java.text.DateFormat.LONG);
        String date = dateFormat.format(new Date(logCallInfo.getTime()));
        timeView.setText(date);
        return view;
    }
}
