/*
 * Shows a call prompt for one CRM record and reports the user's choice to the host activity.
 * newInstance stores the record id in the arguments, and onCreate reads it back. onCreateView
 * inflates the prompt and requests the record's details. onRecordReceived then fills in the name
 * and swaps the progress view for the content, but only for a successful result about this record.
 * The call and next buttons forward to the ClickToCallListener, which onAttach requires the host
 * context to implement.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.Record;

/**
 * Asks the user to call a CRM record or to go on to the next one.
 */
public class ClickToCallFragment2 extends CrmErrorFragment implements View.OnClickListener {

    public static final String LOG_TAG = ClickToCallFragment2.class.getSimpleName();
    private static final String ARG_RECORD_ID = "argRecordId";

    private String recordId;
    private TextView nameView;
    private View contentView;
    private View progressView;
    /**
     * Set in onAttach from the host context, so onClick can use it only after the fragment is
     * attached.
     */
    private ClickToCallListener listener;

    public static ClickToCallFragment2 newInstance(String recordId) {
        ClickToCallFragment2 fragment = new ClickToCallFragment2();

        Bundle args = new Bundle();
        args.putString(ARG_RECORD_ID, recordId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Call passes this fragment's record id to the host; next carries no data, so the host
        // decides which record comes after.
        switch (v.getId()) {
        case R.id.call:
            listener.onCall(recordId);
            break;
        case R.id.next:
            listener.onNext();
            break;
        default:
            break;
        }
    }

    @Override
    public void onRecordReceived(int status, Record record) {
        if (isSuccess(status)) {
            // Results about other records are ignored, so a reply for another id never overwrites
            // the name shown here.
            if (record.getRecordId().equals(recordId)) {
                nameView.setText(record.getName());
                progressView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (ClickToCallListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the interface the host is missing.
            throw new ClassCastException(context.toString()
                    + " must implement " + ClickToCallListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logDebug("onCreate");
        // The record id comes from the arguments. Details are requested for each view that
        // onCreateView builds.
        recordId = getArguments().getString(ARG_RECORD_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_click_to_call_prompt, container, false);
        contentView = view.findViewById(R.id.clickToCall);
        nameView = (TextView) view.findViewById(R.id.name);
        progressView = view.findViewById(R.id.progress);

        View button = view.findViewById(R.id.call);
        View next = view.findViewById(R.id.next);

        button.setOnClickListener(this);
        next.setOnClickListener(this);

        CrmServiceTask.requestRecordDetails(getContext(), recordId);
        return view;
    }

    private static void logDebug(String message) {
        Log.d(LOG_TAG, message);
    }

    public interface ClickToCallListener {
        void onCall(String recordId);
        void onNext();
    }
}
