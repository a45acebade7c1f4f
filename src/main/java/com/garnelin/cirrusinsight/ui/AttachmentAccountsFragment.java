/*
 * Lists the cloud file accounts stored in DatabaseManager in a RecyclerView, passes taps on an
 * account to the host activity's Callback, and lets the user select accounts in a contextual
 * action mode to delete them. onCreate builds the adapter and the selection list before
 * onCreateView binds them to the layout. When the database holds no accounts, onCreate instead
 * replaces this screen with the provider list. onResume reloads the list each time the screen
 * returns. Selection state lives in selectedAccounts and actionMode; onSelectionChanged keeps them
 * in step, and ActionModeCallback.onDestroyActionMode resets both.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.CloudFileAccount;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import unnamed.AttachmentAccountAdapter;
import unnamed.SelectableAdapter;

/**
 * Display cloud file accounts.
 */
public class AttachmentAccountsFragment extends BaseFragment implements
        AttachmentAccountAdapter.OnAccountClickListener, SelectableAdapter.OnSelectionChangedListener {
    private static final String TAG = AttachmentAccountsFragment.class.getSimpleName();

    private Callback callback;

    private AttachmentAccountAdapter adapter;

    /**
     * Accounts currently checked, matched by getId so each account appears at most once; created
     * in onCreate and emptied whenever the action mode ends.
     */
    private List<CloudFileAccount> selectedAccounts;

    /**
     * Non-null only while the contextual action mode is showing; onDestroyActionMode sets it back
     * to null, which is how onSelectionChanged knows it must start a new mode.
     */
    private ActionMode actionMode;

    private ActionModeCallback actionModeCallback = new ActionModeCallback();

    public static AttachmentAccountsFragment newInstance() {
        return new AttachmentAccountsFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                // Sets the back arrow before pushing the provider list so it shows a way back;
                // addToBackStack lets Back return here, and onResume then reloads any newly added
                // account.
                getBaseActivity().setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
                getFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right).
                        addToBackStack(null).
                        replace(R.id.container,
                                AttachmentProvidersFragment.newInstance()).
                        commit();
                return true;
            case R.id.menu_edit:
                // Starts the action mode with a count of 0 in its title and switches the adapter
                // into selectable mode; later checks arrive through onSelectionChanged.
                actionMode = getActivity().startActionMode(actionModeCallback);
                actionMode.setTitle(getString(R.string.title_selected_attachments, 0));
                adapter.setSelectionEnabled(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitleResource(R.string.title_csk_accounts);

        // Runs on every resume, so accounts added on the provider screen appear after returning.
        DatabaseManager db_mgr = DatabaseManager.getInstance(getActivity());

        List<CloudFileAccount> accounts;
        accounts = db_mgr.getCloudFileAccounts();

        adapter.setAccounts(accounts);
    }

    @Override
    public void onAccountClick(CloudFileAccount account) {
        callback.onAccountClick(account);
    }

    @Override
    public void onSelectionChanged(int position, boolean selected) {
        // Drops positions past the adapter's end, so getAccount is only called with an index
        // inside the list.
        if (position >= adapter.getItemCount())
            return;

        CloudFileAccount account = adapter.getAccount(position);
        String type = account.getId();

        int atIndex = -1;

        int size = selectedAccounts.size();
        // Linear scan by ID; atIndex ends as the index of the last match, or -1 when the account
        // is not selected.
        for (int i = 0; i < size; i++) {
            CloudFileAccount a = selectedAccounts.get(i);
            String t = a.getId();
            if (type.equals(t)) {
                atIndex = i;
            }
        }

        // Adding an account that is already present, or removing one that is absent, does nothing,
        // so repeated callbacks cannot create duplicates.
        if (selected) {
            if (atIndex == -1) {
                selectedAccounts.add(account);
            }
        } else {
            if (atIndex != -1) {
                selectedAccounts.remove(atIndex);
            }
        }

        size = selectedAccounts.size();
        // Example: checking two accounts gives size 2 and a title built with 2; unchecking both
        // gives 0 and finishes the mode, whose onDestroyActionMode clears the list and turns
        // selection off.
        if (size != 0) {
            if (actionMode == null) {
                actionMode = getActivity().startActionMode(actionModeCallback);
            }

            actionMode.setTitle(getString(R.string.title_selected_attachments, size));

        } else {
            if (actionMode != null)
                actionMode.finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement Callback; otherwise attaching fails with a
            // ClassCastException that names the context.
            callback = (Callback)context;
        } catch (ClassCastException ce) {
            throw new ClassCastException(context.toString() + " must implement " +
                    "AttachmentAccountsFragment.Callback.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new AttachmentAccountAdapter(getActivity());
        adapter.setListener(this);
        adapter.setOnSelectionChangedListener(this);
        selectedAccounts = new ArrayList<>();

        DatabaseManager db_mgr = DatabaseManager.getInstance(getActivity());

        List<CloudFileAccount> accounts;
        accounts = db_mgr.getCloudFileAccounts();

        // No accounts exist, navigate to the provider list.
        if (accounts.isEmpty()) {
            getBaseActivity().setNavigationIconRes(R.drawable.ic_arrow_left_20dp);
            getFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                            R.anim.enter_from_left, R.anim.exit_to_right).
                    addToBackStack(null).
                    replace(R.id.container,
                            AttachmentProvidersFragment.newInstance()).
                    commit();
        } else {
            // Accounts are loaded here and again in onResume; the empty case above leaves the
            // adapter without accounts.
            adapter.setAccounts(accounts);
        }

        setHasOptionsMenu(true /* hasOptionsMenu */);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_attachment_accounts, container,
                false /* attachToRoot */);

        adapter.setEmptyView(view.findViewById(R.id.empty));

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(),
                LinearLayoutManager.VERTICAL));

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.attachment_accounts, menu);
        tintMenuIcons(menu);
    }

    public interface Callback {
        void onAccountClick(CloudFileAccount account);
    }

    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * Status bar color saved when the mode opens and restored when it closes; only read and
         * written on Lollipop and later, where Window has these methods.
         */
        private int statusBarColor;
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.attachment_accounts_context, menu);
            tintMenuIcons(menu);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                statusBarColor = getActivity().getWindow().
                        getStatusBarColor();
                getActivity().getWindow().
                        setStatusBarColor(ContextCompat.getColor(getActivity(),
                                R.color.action_mode_statusbar_background));
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_delete:
                    // Removes each selected account from both the adapter and the database; the
                    // list itself is cleared only later by onDestroyActionMode, so it is not
                    // changed during this loop.
                    for (CloudFileAccount account : selectedAccounts) {
                        adapter.removeAccount(account);
                        DatabaseManager.getInstance(getActivity()).deleteCloudFileAccount(account);
                    }
                    actionMode.finish();
                    return true;
            }

            // Returning false for items not handled here lets the standard menu item handling
            // continue.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().
                        setStatusBarColor(statusBarColor);
            }
            // Turns selection off, clears the selected list and nulls actionMode, so the next
            // selection starts a fresh mode with a count of 0.
            adapter.setSelectionEnabled(false);
            selectedAccounts.clear();
            actionMode = null;
        }
    }
}
