/*
 * Runs a delete-account task with no UI and reports back to the hosting activity when the task
 * finishes. onCreate reads the account id and delete flag from the arguments, starts the task and
 * marks the fragment as retained. onComplete tells the host through AccountSettingsListener and
 * passes the inverse of the delete flag as add. onAttach and onDetach set and clear the listener,
 * so a task that finishes while the fragment is detached reports to nobody.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import unnamed.DeleteAccountTask;

/**
 * Complete a UI-less action that relates to an account's settings.
 */
public class AccountSettingsFragment extends Fragment implements DeleteAccountTask.Callback {

    private static final String TAG = AccountSettingsFragment.class.toString();

    public interface AccountSettingsListener {
        void onAccountSettingsAction(long accountId, boolean add);
    }

    private AccountSettingsListener listener;
    private DeleteAccountTask accountTask;

    /**
     * The two argument keys are read back in onCreate and onComplete, so the names must match in
     * all three places.
     */
    public static AccountSettingsFragment newInstance(long accountId, boolean delete) {
        AccountSettingsFragment fragment = new AccountSettingsFragment();

        Bundle args = new Bundle();
        args.putLong("keyAccountId", accountId);
        args.putBoolean("keyDeleteAccount", delete);
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        log("onDetach");
        listener = null;
    }


    /**
     * The task calls this through the listener set in onCreate. For example, newInstance(7, true)
     * leads to onAccountSettingsAction(7, false). The call is skipped when the host has detached.
     */
    @Override
    public void onComplete()
    {
        if(listener != null)
        {
            Bundle args = getArguments();
            listener.onAccountSettingsAction(args.getLong("keyAccountId"),
                    !args.getBoolean("keyDeleteAccount"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach");

        try {
            // If the host does not implement the listener, the cast fails and is rethrown with a
            // message naming the interface the host needs.
            listener = (AccountSettingsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountSettingsListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("onCreate: " + (accountTask == null));
        // A retained fragment is not re-created with its activity, so the task starts once per
        // fragment instance rather than on every configuration change.
        setRetainInstance(true);

        Bundle args = getArguments();
        accountTask = DeleteAccountTask.create(getActivity(), args.getLong("keyAccountId"),
                args.getBoolean("keyDeleteAccount"));
        // The listener is set before execute so that completion is routed back to onComplete.
        accountTask.setListener(this);
        accountTask.execute();
    }


    private static void log(String message) {
    }
}
