/*
 * Shows the call script of one flight plan step for one person: a record summary child fragment,
 * the step's HTML in a WebView, and a Call Now button forwarded to the host. onCreate reads the
 * plan, flight, step and person IDs from the arguments. onStart resolves a locale, requests the
 * person's record details and logs the step. Results arrive through the overridden
 * onRecordReceived, onSnapshotReceived and onStepReceived callbacks. A matching record triggers a
 * request for the record of its type, and the stored recordType is then used when snapshots are
 * applied; loadCount hides the progress bar after two counted responses.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.garnelin.cirrusinsight.crm.database.Step;

import java.util.Locale;

import unnamed.LocaleResolver;
import unnamed.ObjectNameResolver;

public class FlightPlansCallScriptFragment extends CrmErrorFragment
        implements View.OnClickListener {
    private static final String TAG = FlightPlansCallScriptFragment.class.getSimpleName();

    private RecordSummaryFragment personSummaryFragment;

    private int flightPlanId;

    private int flightId;

    private int stepId;

    private String personId;

    private WebView webView;

    private TextView callNowView;

    private ProgressBar progressBar;

    /**
     * Counts finished record and step responses since onCreateView last reset it; snapshot
     * responses are not counted.
     */
    private int loadCount;

    private CallScriptCallbacks callbacks;

    private Locale locale;

    private String recordType;

    private void onRequestComplete() {
        // The bar hides once the count passes 1, for example after one record and one step
        // response; failed responses count too, because both callers increment the count whatever
        // the status.
        loadCount++;
        if (loadCount > 1 && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private RecordSummaryFragment getSummaryFragment(String recordType) {
        logMessage("getSummaryFragment: recordType = " + recordType);
        RecordSummaryFragment fragment = null;
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();

        // Reuses a child fragment already in the personSummary container, for example after
        // recreation, otherwise adds a new one for the type; returns null if another kind of
        // fragment is there.
        Fragment frag = fragmentManager.findFragmentById(R.id.personSummary);
        if (null == frag) {
            fragment = RecordSummaryFragment.newInstanceForType(recordType);
            fragmentManager.beginTransaction().
                    add(R.id.personSummary, fragment).
                    commit();

        } else if (frag instanceof RecordSummaryFragment) {
            fragment = (RecordSummaryFragment)frag;
        }

        return fragment;
    }

    private void loadRecord(Record record) {
        logMessage("loadRecord: record = " + record.toString());
        String personId = record.getRecordId();
        // Ignores records for any other person; a null record ID never matches.
        if(null != personId && personId.equals(this.personId)) {
            if (null != personSummaryFragment) {
                personSummaryFragment.showRecord(locale, record);
            }
            // Stored so that later snapshots can be shown with the record's type.
            recordType = record.getType();

            // Request details for the record's type.
            CrmServiceTask.requestRecordOfType(getActivity(), this.personId, recordType);
        }
    }

    private void loadSnapshot(Snapshot snapshot) {
        // Snapshot IDs are compared case-insensitively; one that arrives before any record is
        // passed with a null recordType.
        if (snapshot != null && snapshot.getId().equalsIgnoreCase(personId)) {
            logMessage("loadSnapshot: " + snapshot.toString());
            if (null != personSummaryFragment) {
                personSummaryFragment.loadSnapshot(recordType, snapshot);
            }
        }
    }

    private void loadStep(Step step) {
        if (null != step) {
            // Only the step this fragment was created for is shown; its body is loaded as UTF-8
            // HTML with no base URL.
            if (step.getId() == stepId) {
                webView.loadDataWithBaseURL(null, step.getContentBody(), "text/html", "UTF-8",
                        null);
            }
        }
    }

    public static FlightPlansCallScriptFragment newInstance(int flightPlanId, int flightId,
                                                            int stepId, String personId) {
        FlightPlansCallScriptFragment fragment = new FlightPlansCallScriptFragment();
        Bundle args = new Bundle();
        args.putInt("flightPlanId", flightPlanId);
        args.putInt("flightId", flightId);
        args.putInt("stepId", stepId);
        args.putString("personId", personId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Locale comes from the stored account info, falling back to Locale.US when there is none.
        AccountInfo info = CrmDatabaseManager.getInstance(getActivity()).
                getAccountInfo();
        if (null != info) {
            locale = LocaleResolver.resolveLocale(info.getLocale());
        } else {
            locale = Locale.US;
        }

        // Sent on every onStart, so returning to the foreground fetches again; loadCount is not
        // reset here, only in onCreateView.
        CrmServiceTask.requestRecordDetails(getActivity(), personId);
        CrmServiceTask.logFlightPlanStep(getActivity(), flightPlanId, stepId, personId, null);
    }

    protected void logMessage(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.callNow:
                callbacks.onCallNow();
                break;
        }
    }

    @Override
    public void onRecordReceived(int status, Record record) {
        logMessage("onRecordReceived: status = " + status);
        if (isSuccess(status)) {
            if(null != record) {
                loadRecord( record);
            }
        }
        onRequestComplete();
    }

    @Override
    public void onSnapshotReceived(int status, Snapshot snapshot) {
        logMessage("onSnapshotReceived: status = " + status);
        if (isSuccess(status)) {
            loadSnapshot(snapshot);
        }
    }

    @Override
    public void onStepReceived(int status, int flightPlanId, String contact, String account,
                               Step step) {
        // Accepts a step when the status succeeds, the flight plan matches, and either no person
        // is set or the contact matches case-insensitively; the request is counted as complete
        // either way.
        if (isSuccess(status) && this.flightPlanId == flightPlanId
                && (null == this.personId ||
                this.personId.equalsIgnoreCase(contact))) {
            loadStep(step);
        }
        onRequestComplete();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement CallScriptCallbacks; otherwise attaching fails with
            // a ClassCastException.
            callbacks = (CallScriptCallbacks)context;
        } catch (ClassCastException ce){
            throw new ClassCastException(context.toString() + " must implement " +
                    "FlightPlansCallScriptFragment.Callbacks");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing integer arguments default to 0, and a missing personId defaults to null.
        flightPlanId = getArguments().getInt("flightPlanId", 0);
        flightId = getArguments().getInt("flightId", 0);
        stepId = getArguments().getInt("stepId", 0);
        personId = getArguments().getString("personId", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_flight_plans_call_script, container,
                false /* attachToRoot */);

        progressBar = root.findViewById(R.id.progressBar);
        // Reset with each new view, so the bar stays visible until two more counted responses
        // arrive.
        loadCount = 0;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        View callSummary = root.findViewById(R.id.callSummary);
        View content = setupSettingFieldNoText(callSummary, R.id.content,
                R.string.step_call_content_label,    false /* isFirstSetting */);
        webView = content.findViewById(R.id.sectionFieldContent);

        callNowView = root.findViewById(R.id.callNow);
        callNowView.setOnClickListener(this);

        // The summary type is resolved from personId alone, before any record has arrived.
        personSummaryFragment = getSummaryFragment(ObjectNameResolver.resolve(personId));

        return root;
    }

    /**
     * Hosts get onCallNow and also everything from RecordSummaryFragment.Listener.
     */
    public interface CallScriptCallbacks extends RecordSummaryFragment.Listener {
        void onCallNow();
    }
}
