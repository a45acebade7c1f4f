/*
 * Developer screen listing CRM permissions in a RecyclerView backed by PermissionsAdapter. The
 * adapter is made in onCreate and bound in onCreateView, a menu item toggles all entries, and each
 * pause refreshes the adapter and, when the host is a NavDrawerActivity, the navigation drawer.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

import unnamed.PermissionsAdapter;

/**
 * Displays the CRM permissions.
 *
 */
public class DevCrmPermissionsFragment extends BaseFragment {
    private static final String LOG_TAG = DevCrmPermissionsFragment.class.getSimpleName();

    /* Attributes */
    private PermissionsAdapter permissionsAdapter;

    /**
     * Creates a DevCrmPermissionsFragment instance.
     * @return the fragment for managing CRM permissions.
     */
    public static DevCrmPermissionsFragment newInstance() {
        DevCrmPermissionsFragment fragment = new DevCrmPermissionsFragment();

        return fragment;
    }

    // Overrides
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other item ids leaves them to other handlers such as the host
        // activity.
        boolean selected = false;

        switch (item.getItemId()) {
            case R.id.menu_toggle_all:
                permissionsAdapter.toggleAll();
                selected = true;
                break;
        }

        return selected;
    }

    // Base Overrides
    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so the refresh follows any toggling done while the screen was
        // visible.
        permissionsAdapter.refresh();
        FragmentActivity activity = getActivity();
        // Other host activities get no drawer refresh.
        if (activity instanceof NavDrawerActivity) {
            ((NavDrawerActivity) activity).refreshDrawer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_dev_permissions);
    }

    // Lifecycle Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView so one adapter outlives view recreation and
        // exists before the menu handler or onPause use it.
        permissionsAdapter = new PermissionsAdapter(getContext());

        // Have this fragment associated with the menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.dev_crm_permissions, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);

        RecyclerView permissionsRecycler = (RecyclerView) view.findViewById(R.id.recyclerView);
        permissionsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        permissionsRecycler.setAdapter(permissionsAdapter);

        return view;
    }

}
