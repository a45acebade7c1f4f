package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.CloudFileAccount;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;
import com.garnelin.csk.Account;
import com.garnelin.csk.CloudServiceInfo;
import com.garnelin.csk.CloudServiceManager;

import java.util.Arrays;

import unnamed.CloudServiceConfig;
import unnamed.ConnectivityChecker;
import unnamed.MessageDialogFragment;
import unnamed.ProviderListAdapter;

/**
 * Lists the supported cloud services and runs OAuth for the chosen one. The host activity must
 * implement Callback, which receives each stored account.
 */
public class AttachmentProvidersFragment extends BaseFragment
        implements ProviderListAdapter.ProviderClickListener, CloudServiceManager.AuthCallback {

    private static final String TAG = AttachmentProvidersFragment.class.getSimpleName();

    private ProviderListAdapter adapter;
    private Callback callback;

    public static AttachmentProvidersFragment newInstance() {
        return new AttachmentProvidersFragment();
    }

    /**
     * Any value other than -1 makes onActivityCreated start the account creation at once. Passing
     * -1 behaves like newInstance.
     */
    public static AttachmentProvidersFragment newInstanceForProvider(int serviceProvider) {
        AttachmentProvidersFragment fragment = new AttachmentProvidersFragment();
        final Bundle args = new Bundle();
        args.putInt("argServiceProvider", serviceProvider);
        fragment.setArguments(args);
        return fragment;
    }

    private void createAccount(int serviceProvider) {
        // When offline, only a toast is shown. No OAuth starts and no progress dialog appears.
        if (ConnectivityChecker.isConnected(getActivity())) {
            // Retrieve the OAuth client credentials and initiate the authorization.
            CloudServiceManager serviceManager = CloudServiceManager.getInstance(getActivity());
            CloudServiceConfig config = CloudServiceConfig.forService(serviceProvider);
            // This fragment receives the outcome through onAuthorized or onAuthError.
            serviceManager.startOAuth(serviceProvider, config.getClientId(), config.getClientSecret(), this);

            // Display a progress dialog while waiting for the results of the OAuth process.
            DialogFragment dialog = MessageDialogFragment.newProgressDialog(null,
                    getString(R.string.alert_creating_account));
            // Both auth callbacks look up this tag to dismiss the progress dialog.
            dialog.show(getFragmentManager(), "fragmentTagCreateAccount");
        } else {
            Toast.makeText(getActivity(), R.string.no_network_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Show an error that the provider indicated by the specified service ID is not supported.
     *
     * @param serviceProvider the service ID of the provider
     */
    @Override
    public void onAuthError(int serviceProvider) {
        // When isResumed() is false, nothing runs, including dismissing the progress dialog.
        if (!isResumed()) {
            return;
        }
        Fragment fragment = getFragmentManager().findFragmentByTag("fragmentTagCreateAccount");
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment) fragment).dismiss();
        }
        getBaseActivity().showErrorMessage(
                getString(R.string.alert_csk_provider_unsupported));
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_csk_providers);
    }

    /**
     * Finish the process of creating a new account or handle the error where the user denied
     * the authorization request. The user is notified when the request is denied and the
     * callback is notified when the account is authorized.
     *
     * @param status  the status of the OAuth results
     * @param account the successfully authorized account
     */
    @Override
    public void onAuthorized(int status, Account account) {
        if (!isResumed()) {
            return;
        }
        Fragment fragment = getFragmentManager().findFragmentByTag("fragmentTagCreateAccount");
        if (fragment != null && fragment instanceof MessageDialogFragment) {
            ((MessageDialogFragment) fragment).dismiss();
        }
        // Status -1 is treated as success and 1 as denied. Any other status only dismisses the
        // dialog.
        if (status == -1) {
            // Copy the authorized account info to a new cloud file account and store the
            // account in the database.
            CloudFileAccount cloudAccount = CloudFileAccount.fromCskAccount(account);
            DatabaseManager dbManager = DatabaseManager.getInstance(getActivity());
            dbManager.updateCloudFileAccount(cloudAccount);
            // The account is stored before the host is notified, so the host can read it from the
            // database.
            callback.onAccountAdded(cloudAccount);
        } else if (status == 1) {
            // On a denied status inform the user that the account could not be created.
            getBaseActivity().showErrorMessage(getString(R.string.alert_csk_account_denied));
            // Only a fragment launched for a specific provider closes its activity and opens
            // AttachmentActivity.
            if (getArguments() != null && getArguments().getInt("argServiceProvider", -1) != -1) {
                // If this fragment was started for a specific provider, return to the
                // AttachmentActivity.
                getActivity().finish();
                startActivity(new Intent(getActivity(), AttachmentActivity.class));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // If a service provider is specified in the arguments, initiate the process of
            // creating the account immediately.
            final int serviceProvider = getArguments().getInt("argServiceProvider", -1);
            // Runs only on the first creation, so a recreated fragment does not start another
            // authorization.
            if (serviceProvider != -1 && savedInstanceState == null) {
                createAccount(serviceProvider);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Attaching to a context that does not implement Callback fails with a
            // ClassCastException naming that context.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AttachmentProvidersFragment.Callback.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ProviderListAdapter(getActivity());
        adapter.setOnProviderClickListener(this);

        // Get all the cloud services supported by the app and bind them to the adapter.
        CloudServiceManager manager = CloudServiceManager.getInstance(getActivity());
        CloudServiceInfo[] providers = manager.getServices();
        // List order follows the order returned by getServices.
        adapter.setProviders(Arrays.asList(providers));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_attachment_providers, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemDecoration decoration = new ListDividerDecoration(getContext(), 1);
        recyclerView.addItemDecoration(decoration);

        return view;
    }

    @Override
    public void onProviderClick(CloudServiceInfo provider) {
        createAccount(provider.getServiceId());
    }

    public interface Callback {
        void onAccountAdded(CloudFileAccount account);
    }
}
