/*
 * Lets the user change the field order of one CRM layout and send that order to the server.
 * newInstance stores the layout id and custom-layout flag in the arguments. onCreate reads them,
 * loads the ConfigLayout from the local database and hands it to the adapter, and onCreateView
 * shows that adapter in a list. Saving either closes the activity when nothing changed, or shows a
 * progress dialog and calls CrmServiceTask. onLayoutUpdated then dismisses the dialog and reports
 * the result to the host activity, which must implement LayoutUpdateListener, only if the reply
 * names this same layout.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigLayout;
import com.garnelin.cirrusinsight.crm.database.ConfigSectionField;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;

import org.json.JSONArray;

import unnamed.ConfigLayoutAdapter;
import unnamed.MessageDialogFragment;

public class EditLayoutFragment extends CrmErrorFragment {
    /**
     * Implemented by the host activity. It receives true only when the update's result code equals
     * Activity.RESULT_OK.
     */
    public interface LayoutUpdateListener {
        void onLayoutUpdateResult(boolean updated);
    }

    /**
     * Object name sent in place of the layout's own object when editing the custom-field layout.
     * onLayoutUpdated accepts replies carrying this name only when isCustomLayout is set.
     */
    private static final String CUSTOM_FIELDS_OBJECT = "ci__ats";
    private static final String ARG_LAYOUT_ID = "argConfigLayoutId";
    private static final String ARG_IS_CUSTOM_LAYOUT = "argIsCustomLayout";

    /**
     * Shared by saveLayout, which shows the dialog under this tag, and onLayoutUpdated, which
     * finds it by the same tag to dismiss it.
     */
    private static final String FRAGMENT_PROGRESS = "fragmentTagUpdatingLayout";

    private ConfigLayoutAdapter layoutAdapter;
    private LayoutUpdateListener listener;

    private boolean isCustomLayout;
    /**
     * Loaded once in onCreate. It is kept across configuration changes because the instance is
     * retained.
     */
    private ConfigLayout configLayout;

    public static EditLayoutFragment newInstance(long layoutId, boolean isCustomLayout) {
        EditLayoutFragment fragment = new EditLayoutFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LAYOUT_ID, layoutId);
        args.putBoolean(ARG_IS_CUSTOM_LAYOUT, isCustomLayout);
        fragment.setArguments(args);
        return fragment;
    }

    private void saveLayout() {
        // The custom layout is saved against the fixed object name, not the layout's own object.
        // The layout id is still taken from configLayout in both cases.
        String configLayoutObject = isCustomLayout ? CUSTOM_FIELDS_OBJECT : configLayout.getObject();
        // Collect the field names in their edited order.
        JSONArray fieldArray = new JSONArray();
        for (ConfigSectionField field : layoutAdapter.getFields()) {
            fieldArray.put(field.getName());
        }
        // The dialog is shown before the request so the reply handler can find and dismiss it by
        // tag.
        MessageDialogFragment fragment = MessageDialogFragment.newProgressDialog(
                null, getString(R.string.dialog_updating_layout));
        fragment.show(getFragmentManager(), FRAGMENT_PROGRESS);
        // Nothing is read back here. The outcome is handled in onLayoutUpdated.
        CrmServiceTask.requestLayoutFields(getContext(), configLayoutObject, configLayout.getLayoutId(),
                fieldArray.toString());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                // When the adapter reports no edits, the screen closes without contacting the
                // server.
                if (layoutAdapter.hasChanges()) {
                    saveLayout();
                } else {
                    getActivity().finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLayoutUpdated(int resultCode, String configLayoutObject, String configLayoutId,
                                ConfigLayout newLayout) {
        if (getActivity() != null) { // check to ensure the fragment is still in the activity
            // The dialog is dismissed for every reply, even one that turns out to belong to
            // another layout.
            Fragment fragment = getFragmentManager().findFragmentByTag(FRAGMENT_PROGRESS);
            if (fragment != null && fragment instanceof MessageDialogFragment) {
                ((MessageDialogFragment) fragment).dismiss();
            }
            // Validate layout.
            boolean validId = (isCustomLayout && configLayoutObject.equals(CUSTOM_FIELDS_OBJECT)) ||
                    configLayout.getObject().equals(configLayoutObject);
            // A reply counts only if its object and id both match. Example: in custom mode a reply
            // with object "ci__ats" passes the first test. Otherwise the object must equal
            // configLayout.getObject(). In both cases a different configLayoutId means the
            // listener is not called.
            if (validId && configLayout.getLayoutId().equals(configLayoutId)) {
                listener.onLayoutUpdateResult(resultCode == Activity.RESULT_OK);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host is cast once here. A host without the interface fails at attach time with a
            // message naming the interface, rather than later at callback time.
            listener = (LayoutUpdateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    LayoutUpdateListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutAdapter = new ConfigLayoutAdapter();
        Bundle args = getArguments();
        long layoutId = args.getLong(ARG_LAYOUT_ID);
        isCustomLayout = args.getBoolean(ARG_IS_CUSTOM_LAYOUT, false);
        // Get layout from database.
        CrmDatabaseManager manager = CrmDatabaseManager.getInstance(getContext());
        // The adapter must receive the layout before onCreateView, which checks its item count.
        configLayout = manager.getConfigLayout(layoutId);
        layoutAdapter.setConfigLayout(configLayout, isCustomLayout);
        // Update screen UI.
        setTitleResource(R.string.title_edit_layout);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the adapter and the user's unsaved edits across activity
        // recreation.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
        tintMenuIcons(menu);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstances) {
        View view = layoutInflater.inflate(R.layout.fragment_recyclerview, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(layoutAdapter);
        // The empty-list message is decided only when the view is created, from the adapter's
        // count at that moment.
        if (layoutAdapter.getItemCount() == 0) {
            TextView textField = (TextView) view.findViewById(R.id.empty);
            textField.setText(R.string.empty_custom_fields_list);
            textField.setVisibility(View.VISIBLE);
        }
        return view;
    }
}
