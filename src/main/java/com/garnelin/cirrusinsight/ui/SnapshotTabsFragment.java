package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.Snapshot;
import com.google.android.material.tabs.TabLayout;

/**
 * Fragment that embeds in a view pager tabs for person lookup.
 */
public class SnapshotTabsFragment extends PersonTabsFragment
    implements CrmHelper.CrmEventListener, TabLayout.OnTabSelectedListener {

  private static final String TAG = SnapshotTabsFragment.class.getSimpleName();

  /**
   * Builds and returns a new instance of SnapshotTabsFragment. Clients should call this rather
   * than the constructor.
   *
   * @param name  Name that should be searched for across all applicable salesforce objects.
   * @param email Email address that should be searched for across all applicable salesforce
   *              objects.
   * @return The built instance.
   */
  public static SnapshotTabsFragment newInstance(String name, String email) {
    SnapshotTabsFragment fragment = new SnapshotTabsFragment();
    Bundle args = new Bundle();
    args.putString("name", name);
    args.putString("email", email);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Activity callback invoked after the main activity onCreate completes. Updates the tabs if
   * the pager adapter already exists.
   *
   * @param savedInstanceState  Previously saved activity state, if any.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    RecordTabsFragment.logDebug("onActivityCreated");
    // The pager adapter already exists when it was built before this callback, so the tabs are
    // refreshed from it.
    if (tabAdapter != null) {
      updateTabs();
    }
  }

  /**
   * Builds the pager adapter used to render the different tabs of this fragment.
   *
   * @param snapshot  Snapshot containing the records of details about this person. It will be used
   *                  by the pager adapter to populate its content views and determine how to order
   *                  the content of this fragment.
   */
  @Override
  protected void setupPagerForSnapshot(Snapshot snapshot) {
    // The adapter is built only once. Later snapshots do not rebuild the tabs or change their
    // order.
    if (tabAdapter == null) {
      tabPositions = buildTabPositions(snapshot);
      tabAdapter = new PersonTabsPagerAdapter(getChildFragmentManager(),
          tabPositions, personName, snapshot.getId(), 1);
      setupTabs();
    }
  }

  /**
   * Updates the tab icons according to current pager adapter tab positions, as long as there is
   * a pager adapter.
   */
  protected void updateTabs() {
    if (tabAdapter != null) {
      tabPositions = tabAdapter.getTabPositions();
      if (tabPositions != null) {
        // Index 0 holds the snapshot tab and index 4 the company tab; -1 means the tab is absent.
        // The array needs at least five entries.
        if (tabPositions[0] != -1) {
          addTab(R.drawable.ic_snapshot_18dp, R.string.crm_tab_snapshot);
        }
        if (tabPositions[4] != -1) {
          addTab(R.drawable.ic_company_18dp, R.string.crm_tab_company);
        }
      }
      // Runs even when the adapter returns no tab positions.
      setupTabs();
    }
  }

  /**
   * Invoked when fragment is created and renders the tab bar in red.
   *
   * @param inflater  View inflator to use to create the view.
   * @param container The parent view, if any.
   * @param savedInstanceState If a previous state is passed here it is restored.
   * @return Root view of this hierarchy.
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View root = super.onCreateView(inflater, container, savedInstanceState);
    // Must come after super.onCreateView, which provides tabLayout.
    tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.action_bar_red));
    return root;
  }

}
