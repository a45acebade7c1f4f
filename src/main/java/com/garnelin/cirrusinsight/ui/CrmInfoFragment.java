/*
 * Shows a CRM contact snapshot built from a name, an email and an info type passed as fragment
 * arguments. onCreate reads the arguments, onCreateView adds an optional child info panel, and
 * onStart either loads the cached snapshot from CrmDatabaseManager or asks CrmServiceTask for the
 * contact. loadSnapshot hands a matching snapshot to the RecordSummaryFragment2 child that
 * ensureSummaryFragment supplies, binds email tracking, and passes null to the opportunity,
 * activity and case sections. The email doubles as the snapshot key, so a null email means nothing
 * is loaded and the history button does nothing.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Snapshot;

/**
 * Displays a snapshot of a CRM record.
 *
 */
public class CrmInfoFragment extends CrmSnapshotFragment {
    private static final String LOG_TAG = CrmInfoFragment.class.getSimpleName();

    /* Extras/Arguments */
    private static final String EXTRA_NAME = "extraName";
    private static final String EXTRA_EMAIL = "extraEmail";
    private static final String EXTRA_INFO_TYPE = "extraInfoType";

    /* Attributes */
    private String contactName;
    private String contactEmail;
    private int infoType;
    private Fragment infoFragment;

    /**
     * Creates a fragment that displays a snapshot of the specified contact.
     * @param name is the name of the contact.
     * @param email is the email address of the contact.
     * @param infoType selects the optional info panel (1 = status, 2 = sign-in).
     * @return the fragment containing the info.
     */
    public static CrmInfoFragment newInstance(String name, String email, int infoType) {
        CrmInfoFragment fragment = new CrmInfoFragment();

        // The values travel as arguments so they survive the fragment being recreated; onCreate
        // reads them back under the same keys.
        Bundle args = new Bundle();
        args.putString(EXTRA_NAME, name);
        args.putString(EXTRA_EMAIL, email);
        args.putInt(EXTRA_INFO_TYPE, infoType);
        fragment.setArguments(args);

        return fragment;
    }

    // Override
    @Override
    protected void loadSnapshot(Snapshot snapshot) {
        String email = contactEmail;
        if ((email != null) && email.equalsIgnoreCase(snapshot.getId())) {
            // Load the snapshot.
            if ((summaryFragment != null) && (summaryFragment instanceof RecordSummaryFragment2)) {
                ((RecordSummaryFragment2) summaryFragment).showSnapshot(locale, snapshot);
            }

            bindEmailTracking(snapshot);

            // Only email tracking is bound from the snapshot; the other three sections receive
            // null.
            bindOpportunities(null);
            bindActivities(null);
            bindCases(null);
        }
    }

    protected Fragment createInfoFragment(int infoType, String contactName) {
        FragmentManager manager = getChildFragmentManager();
        // Looking in the container first reuses a panel the child manager already holds, such as
        // one restored after recreation, so a second copy is not added. Type 1 creates a status
        // panel, type 2 a sign-in panel, and any other type yields null with nothing added.
        Fragment fragment = manager.findFragmentById(R.id.crmInfo);
        if (fragment == null) {
            if (infoType == 1) {
                fragment = CrmStatusFragment.newInstance(contactName);
            } else if (infoType == 2) {
                String message = getString(R.string.crm_sign_in_snapshot);
                fragment = CrmSignInFragment.newInstance(message);
            }
            if (fragment != null) {
                manager.beginTransaction()
                        .add(R.id.crmInfo, fragment)
                        .commit();
            }
        }
        // commit is asynchronous, so the new instance is returned directly rather than looked up
        // again; onCreateView keeps it in infoFragment.
        return fragment;
    }

    public void setInfoLoading(boolean visible, String title) {
        // Progress applies only to the sign-in panel; with a status panel or no panel this call
        // does nothing.
        if ((infoFragment != null) && (infoFragment instanceof CrmSignInFragment)) {
            ((CrmSignInFragment) infoFragment).showProgress(visible, title);
        }
    }

    // Base Overrides
    @Override
    public void onStart() {
        super.onStart();
        log("onStart");

        if (contactEmail != null) {
            // Load snapshot from cache.
            Snapshot snapshot = CrmDatabaseManager.getInstance(getActivity())
                    .getSnapshot(contactEmail);
            // A cached snapshot is shown at once; otherwise a request with the name and email is
            // started through CrmServiceTask instead.
            if (snapshot != null) {
                loadSnapshot(snapshot);
            } else {
                CrmServiceTask.requestContactName(getActivity(), contactName, contactEmail);
            }
        }
    }

    // CrmInfoFragment Overrides
    @Override
    protected RecordSummaryFragment ensureSummaryFragment() {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.recordSummary);

        // Stays null if the container already holds a fragment of some other type.
        RecordSummaryFragment2 recordSummary = null;
        if (fragment == null) {
            recordSummary = RecordSummaryFragment2.newInstance();
            manager.beginTransaction()
                    .add(R.id.recordSummary, recordSummary)
                    .commit();

        } else if (fragment instanceof RecordSummaryFragment2) {
            recordSummary = (RecordSummaryFragment2) fragment;
        }
        return recordSummary;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.viewCommHistoryButton: {
                log("viewCommHistoryButton");
                String email = contactEmail;
                // Without an email there is no key to open communication history with, so the
                // click is ignored.
                if (email != null) {
                    listener.openCommHistory(email);
                }
                break;
            }

            default:
                // Any other view id falls back to the base class click handling.
                super.onClick(v);
        }
    }

    // Lifecycle Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");

        Bundle args = getArguments();
        contactName = args.getString(EXTRA_NAME);
        contactEmail = args.getString(EXTRA_EMAIL);
        infoType = args.getInt(EXTRA_INFO_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The panel is added after the base view is inflated; an infoType of 0 or less, where 0 is
        // what getInt returns for an absent argument, skips it.
        if (infoType > 0) {
            infoFragment = createInfoFragment(infoType, contactName);
        }

        return view;
    }

}
