package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.RecordMenu;
import com.garnelin.cirrusinsight.crm.database.RecordOption;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import unnamed.RecordMenuAdapter;

public class RecordMenuFragment extends CrmErrorFragment
        implements RecordMenuAdapter.OnOptionSelectedListener {
    @SuppressWarnings("unused")
    private static final String TAG = RecordMenuFragment.class.getSimpleName();

    /**
     * Allows the parent activity to handle events triggered by the selection of a button.
     */
    public interface OnRecordOptionSelectedListener {
        /**
         * Called when the option with the associated type <var>type</var> is selected.
         *
         * @param type The type of option selected.
         */
        void onOptionTypeSelected(String type);
    }

    private RecordMenuAdapter optionsAdapter;
    private RecordMenu recordMenu;
    private OnRecordOptionSelectedListener optionListener;
    private View progressView;

    /**
     * editMode follows the edit and save actions. editModeOnly keeps the launch value for the
     * fragment's lifetime.
     */
    private boolean editMode;
    private boolean editModeOnly;

    private static final String ARG_IN_EDIT_MODE_ONLY = "argInEditMode";

    public static RecordMenuFragment newInstance(boolean inEditMode) {
        RecordMenuFragment fragment = new RecordMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IN_EDIT_MODE_ONLY, inEditMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Both flags start from the same argument; only editMode changes afterwards.
        editMode = editModeOnly = args.getBoolean(ARG_IN_EDIT_MODE_ONLY);

        optionsAdapter = new RecordMenuAdapter(getContext(), this);

        // Edit mode always asks the server for the full option list rather than using the cached
        // menu.
        if (editMode) {
            // Request a record menu with all options
            CrmServiceTask.requestShowAllItems(getContext(), true);
        } else {
            // Only present the record menu sent by the server
            CrmDatabaseManager dbMgr = CrmDatabaseManager.getInstance(getContext());
            recordMenu = dbMgr.getRecordMenu();

            if (recordMenu != null) {
                optionsAdapter.setMenu(recordMenu);
            } else {
                // Request a minimal record menu
                CrmServiceTask.requestShowAllItems(getContext(), false);
            }
        }

        // Set fragment options
        setRetainInstance(true);

        AccountInfo acctInfo = CrmServiceTask.loadAccountInfo(getContext());
        // Called only for accounts with at least ADMIN access.
        if (acctInfo != null && acctInfo.hasMinimumAccess(AccountInfo.Role.ADMIN)) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_menu, container, false);

        // Configure the recycler view
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutMgr = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.setAdapter(optionsAdapter);
        recyclerView.addItemDecoration(
                new ListDividerDecoration(getContext(), 1));

        progressView = view.findViewById(R.id.progress);
        // The progress view stays visible until onRecordMenuReceived or onRecordMenuUpdated hides
        // it.
        if (recordMenu == null) {
            progressView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.record_menu, menu);
        tintMenuIcons(menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem editItem = menu.findItem(R.id.menu_edit);
        MenuItem saveItem = menu.findItem(R.id.menu_save);

        // Edit and save are never visible together. Each is enabled only once a menu is loaded,
        // because getSelectedLabels reads recordMenu.
        if (editMode) {
            editItem.setEnabled(false).setVisible(false);
            saveItem.setEnabled(recordMenu != null).setVisible(true);
        } else {
            editItem.setEnabled(recordMenu != null).setVisible(true);
            saveItem.setEnabled(false).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Disabled so repeated taps don't send duplicate requests before the response
                // redraws the menu.
                item.setEnabled(false);
                editMode = true;
                progressView.setVisibility(View.VISIBLE);
                CrmServiceTask.requestShowAllItems(getContext(), true);
                setTitleResource(R.string.title_record_menu_edit);
                return true;
            case R.id.menu_save:
                item.setEnabled(false);
                // editMode is cleared before the request. onRecordMenuUpdated therefore sets
                // choice mode 0 when the saved menu comes back.
                editMode = false;
                progressView.setVisibility(View.VISIBLE);

                // Send the selected labels
                String[] labels = getSelectedLabels();
                CrmServiceTask.requestRecordLabels(getContext(), labels);
                setTitleResource(R.string.title_record_menu);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checked positions map by index onto the menu options. With options A, B, C and positions 0
     * and 2 checked, the result is ["A", "C"]. Checked positions at or beyond the option count are
     * ignored.
     */
    private String[] getSelectedLabels() {
        SparseBooleanArray checkedItems = optionsAdapter.getCheckedItems();
        List<RecordOption> options = recordMenu.getOptions();
        List<String> selectedLabels = new ArrayList<>();

        int optionsSize = options.size();
        for (int i = 0; i < optionsSize; i++) {
            if (checkedItems.get(i, false)) {
                selectedLabels.add(options.get(i).getLabel());
            }
        }

        String[] selectedLabelArray = new String[selectedLabels.size()];
        return selectedLabels.toArray(selectedLabelArray);
    }

    /**
     * Set the activity title when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(editMode ? R.string.title_record_menu_edit : R.string.title_record_menu);
    }

    /**
     * Called when the user selects an option.
     *
     * @param option The selected option.
     */
    @Override
    public void onOptionSelected(RecordOption option) {
        optionListener.onOptionTypeSelected(option.getType());
    }

    /**
     * Returns whether or not the record menu items are editable.
     *
     * @return True if the items are editable, false otherwise.
     */
    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Sets whether or not the record menu items are editable.
     *
     * @param enabled True to enable editing, false otherwise.
     */
    public void setEditMode(boolean enabled) {
        // Returns early when the mode is unchanged, so no duplicate request is sent.
        if (editMode == enabled) {
            return;
        }

        editMode = enabled;

        if (editMode) {
            // Request a record menu with all options
            progressView.setVisibility(View.VISIBLE);
            CrmServiceTask.requestShowAllItems(getContext(), true);
        } else {
            // Only present the record menu sent by the server
            CrmDatabaseManager dbMgr = CrmDatabaseManager.getInstance(getContext());
            RecordMenu recordMenu = dbMgr.getRecordMenu();

            if (recordMenu != null) {
                // A cached menu goes through the same path as a server response. -1 is the result
                // value the callers in this file use for success.
                onRecordMenuReceived(-1, recordMenu);
            } else {
                // Request a minimal record menu
                progressView.setVisibility(View.VISIBLE);
                CrmServiceTask.requestShowAllItems(getContext(), false);
            }
        }

        setTitleResource(editMode ? R.string.title_record_menu_edit : R.string.title_record_menu);
    }

    /**
     * Displays the record menu items.
     *
     * @param result
     *         The result of the request operation.
     * @param menu
     *         The record menu options to display.
     */
    @Override
    public void onRecordMenuReceived(int result, RecordMenu menu) {
        if (canShowError(result) == false) {
            return;
        }

        progressView.setVisibility(View.GONE);

        recordMenu = menu;
        optionsAdapter.setMenu(menu);
        // Choice mode 1 while editing, 0 otherwise.
        optionsAdapter.setChoiceMode(editMode ? 1 : 0);
        // Redraw the options menu
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Displays the updated record menu, or finishes the activity when
     * the fragment is in edit-only mode.
     *
     * @param result
     *         The result of the request operation.
     * @param menu
     *         The record menu instance.
     */
    @Override
    public void onRecordMenuUpdated(int result, RecordMenu menu) {
        if (canShowError(result) == false) {
            return;
        }

        // An edit-only screen has nothing more to show once the save completes, so the activity
        // ends.
        if (editModeOnly) {
            getActivity().finish();
        } else {
            progressView.setVisibility(View.GONE);
            recordMenu = menu;

            optionsAdapter.setMenu(menu);
            optionsAdapter.setChoiceMode(editMode ? 1 : 0);
            // Redraw the options menu
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Hosting activities must implement these interfaces
     * to allow callbacks to the parent when events occur.
     *
     * @param context the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            optionListener = (OnRecordOptionSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnOptionSelectedListener");
        }
    }
}
