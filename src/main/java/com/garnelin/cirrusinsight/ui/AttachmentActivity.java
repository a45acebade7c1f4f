package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.CloudFileAccount;

import java.util.ArrayList;
import java.util.List;

import unnamed.CloudFile;
import unnamed.MessageDialogFragment;

/**
 * Picks files of the user's cloud accounts as attachments: the accounts list, the providers to
 * add an account with, and the folders of one account. The picked files go back to the caller as
 * the parcelable list "resultAttachments".
 */
public class AttachmentActivity extends BaseActivity
        implements AttachmentAccountsFragment.Callback, AttachmentProvidersFragment.Callback,
        AttachmentFilesFragment.AttachmentFilesCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity);
        setHomeEnabled(true);
        if (savedInstanceState == null) {
            setNavigationIconRes(R.drawable.ic_close_20dp);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, AttachmentAccountsFragment.newInstance())
                    .commit();
        }
    }

    private void showFiles(CloudFileAccount account) {
        setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                        R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, AttachmentFilesFragment.newInstance(account.getId()))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onAccountClick(CloudFileAccount account) {
        showFiles(account);
    }

    /**
     * A new account goes back to the accounts list and opens its files.
     */
    @Override
    public void onAccountAdded(CloudFileAccount account) {
        getSupportFragmentManager().popBackStackImmediate();
        showFiles(account);
    }

    @Override
    public void setLoading(boolean loading) {
        Fragment dialog = findFragment("fragmentTagLoading");
        if (loading && dialog == null) {
            MessageDialogFragment.newProgressDialog(null, null)
                    .show(getSupportFragmentManager(), "fragmentTagLoading");
        } else if (!loading && dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismiss();
        }
    }

    @Override
    public void onAttachmentsSelected(List<CloudFile> cloudFiles) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra("resultAttachments", new ArrayList<>(cloudFiles));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The files fragment has deleted the account; back to the accounts list.
     */
    @Override
    public void onAccountInvalid(CloudFileAccount cloudFileAccount) {
        showErrorMessage(getString(R.string.alert_csk_account_missing));
        getSupportFragmentManager().popBackStack();
        setNavigationIconRes(R.drawable.ic_close_20dp);
    }

    /**
     * The shown fragment gets the back press first (the files fragment goes up a folder).
     */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseFragment.BackPressListener
                && ((BaseFragment.BackPressListener) fragment).onBackPressed()) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 1) {
            setNavigationIconRes(R.drawable.ic_close_20dp);
        }
        super.onBackPressed();
    }
}
