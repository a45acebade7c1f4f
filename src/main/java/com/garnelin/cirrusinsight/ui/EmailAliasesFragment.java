/*
 * Edits the list of aliases for one email account, chosen by the account ID passed to newInstance.
 * onCreate loads the account from DatabaseManager and puts its aliases and default alias into an
 * AliasAdapter. If no default is stored, the account's own address is used. The adapter holds the
 * working list, which saveAliases writes back to the database in onPause. New aliases come from
 * AddAliasDialogFragment through onAliasAdded. Deletion runs in a contextual action mode that
 * enables selection in the adapter and shows the selected count. Ending that mode disables
 * selection and restores the status bar color.
 */
package com.garnelin.cirrusinsight.ui;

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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;
import com.garnelin.cirrusinsight.ui.widget.LinearDividerDecoration;

import unnamed.AddAliasDialogFragment;
import unnamed.AliasAdapter;
import unnamed.SelectableAdapter;

public class EmailAliasesFragment extends BaseFragment implements
        View.OnClickListener, SelectableAdapter.OnSelectionChangedListener, AddAliasDialogFragment.Callback {
    private final static String TAG = EmailAliasesFragment.class.getSimpleName();

    private EmailAccount emailAccount;
    private AliasAdapter aliasAdapter;
    private AliasActionModeCallback actionModeCallback = new AliasActionModeCallback();
    /**
     * Non-null only while the contextual mode is shown; onDestroyActionMode resets it so
     * onSelectionChanged knows when a new mode must be started.
     */
    private ActionMode actionMode;

    private class AliasActionModeCallback implements ActionMode.Callback {
        /**
         * Holds the window's status bar color from before the action mode, so onDestroyActionMode
         * can put back exactly that color on Lollipop and later.
         */
        private int savedStatusBarColor;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.email_aliases_context, menu);
            tintMenuIcons(menu);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                savedStatusBarColor = getActivity().getWindow().getStatusBarColor();
                getActivity().getWindow().setStatusBarColor(
                        ContextCompat.getColor(getActivity(),
                                R.color.action_mode_statusbar_background));
            }
            // Returning true lets the action mode be shown.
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
                deleteSelectedAliases();
                // Finishing the mode triggers onDestroyActionMode, which turns off selection and
                // clears actionMode.
                actionMode.finish();
                return true;
            default:
                // False leaves any other item unhandled by this callback.
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(savedStatusBarColor);
            }
            // Leaving the mode ends selection in the adapter, so row taps stop toggling checks.
            aliasAdapter.setSelectionEnabled(false);
            actionMode = null;
        }
    }

    private void saveAliases() {
        // This is the only place edits reach the database; additions and deletions live only in
        // the adapter until the fragment pauses.
        emailAccount.setDefaultAlias(aliasAdapter.getDefaultAlias());
        emailAccount.setAliases(aliasAdapter.getAliases());
        DatabaseManager.getInstance(getContext()).updateEmailAccount(emailAccount);
    }

    /**
     * Deletes any selected aliases from the list.
     */
    private void deleteSelectedAliases() {
        // Removes the rows only from the adapter; the change is persisted later by saveAliases in
        // onPause.
        aliasAdapter.deleteSelected();
    }

    private void showNewAliasDialog() {
        AddAliasDialogFragment fragment = AddAliasDialogFragment.newInstance();
        fragment.setCallback(this);
        // The same tag is looked up in onCreate to reattach this fragment as callback to a dialog
        // the fragment manager still holds when this fragment is created again.
        fragment.show(getFragmentManager(), "fragmentTagNewAlias");
    }

    public static EmailAliasesFragment newInstance(long accountId) {
        EmailAliasesFragment instance = new EmailAliasesFragment();
        Bundle args = new Bundle();
        // Read back in onCreate; a Bundle without this key would yield 0 there.
        args.putLong("argAccountId", accountId);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit: {
                actionMode = getActivity().startActionMode(actionModeCallback);
                // Starts the title at a count of 0 because nothing is selected yet when editing
                // begins.
                actionMode.setTitle(getString(R.string.title_selected_aliases, 0));
                aliasAdapter.setSelectionEnabled(true);
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means leaving the screen in any way persists the current adapter
        // contents.
        saveAliases();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set action bar title
        setTitleResource(R.string.title_email_aliases);
    }

    @Override
    public void onSelectionChanged(int position, boolean isChecked) {
        // Starts a mode when a selection changes while selection is enabled but no mode is shown,
        // then refreshes the title with the adapter's selected count.
        if (aliasAdapter.isSelectionEnabled() && actionMode == null) {
            actionMode = getActivity().startActionMode(actionModeCallback);
        }
        actionMode.setTitle(
                getString(R.string.title_selected_aliases, aliasAdapter.getSelectedCount()));
    }

    @Override
    public void onAliasAdded(String newAlias) {
        // Empty input from the dialog is dropped instead of adding a blank alias.
        if (!newAlias.isEmpty()) {
            aliasAdapter.addAlias(newAlias);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addAlias: {
                showNewAliasDialog();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get starting args
        Bundle args = getArguments();
        long accountId = args.getLong("argAccountId");

        // Load email account data
        emailAccount = DatabaseManager.getInstance(getContext()).getEmailAccount(accountId);

        // Setup aliases list
        String address = emailAccount.getEmail();
        String defaultAlias = emailAccount.getDefaultAlias();
        // For example, an account with no stored default alias gets its own email address shown as
        // the default.
        if (defaultAlias == null) {
            defaultAlias = address;
        }
        // Built once here and not in onCreateView, so a recreated view reuses the same working
        // list.
        aliasAdapter = new AliasAdapter(address);
        aliasAdapter.setOnSelectionChangedListener(this);
        aliasAdapter.setAliases(emailAccount.getAliases());
        aliasAdapter.setDefaultAlias(defaultAlias);

        // Set up AddAliasDialogFragment callback
        Fragment addAliasDialog = getFragmentManager().findFragmentByTag("fragmentTagNewAlias");
        // Reattaches the callback so an open add-alias dialog still delivers its result to this
        // instance.
        if (addAliasDialog != null && addAliasDialog instanceof AddAliasDialogFragment) {
            ((AddAliasDialogFragment) addAliasDialog).setCallback(this);
        }

        // This fragment has an options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.email_aliases, menu);
        tintMenuIcons(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_email_aliases, container, false);

        // Setup recycler view
        RecyclerView recyclerView = (RecyclerView)
                view.findViewById(R.id.aliases);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new LinearDividerDecoration(getActivity(),
                LinearLayoutManager.VERTICAL, 2));
        // Uses the adapter built in onCreate, keeping the unsaved edits visible across view
        // recreation.
        recyclerView.setAdapter(aliasAdapter);

        // Set button click listener
        view.findViewById(R.id.addAlias).setOnClickListener(this);

        return view;
    }
}
