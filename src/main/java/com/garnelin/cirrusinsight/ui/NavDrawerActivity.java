package com.garnelin.cirrusinsight.ui;

import android.graphics.Rect;

import com.garnelin.cirrusinsight.R;

/**
 * A screen with the app's navigation drawer: the drawer of DrawerActivity, filled by a
 * NavigationFragment.
 */
public class NavDrawerActivity extends DrawerActivity {

    private static final String TAG_NAVIGATION = "fragmentTagNavigation";

    private NavigationFragment getNavigationFragment() {
        return (NavigationFragment) findFragment(TAG_NAVIGATION);
    }

    /**
     * Rebuilds the drawer's entries, for example after the accounts or the plan changed.
     */
    public void refreshDrawer() {
        NavigationFragment fragment = getNavigationFragment();
        if (fragment != null && fragment.isAdded()) {
            fragment.refreshNavigation();
        }
    }

    /**
     * Unlocks the drawer and shows its indicator, or locks it closed and hides the indicator.
     */
    public void setNavDrawerEnabled(boolean enabled) {
        setDrawerEnabled(enabled);
        setDrawerIndicatorEnabled(enabled);
    }

    @Override
    public void onInsetsChanged(Rect insets) {
        NavigationFragment fragment = getNavigationFragment();
        if (fragment != null && fragment.isAdded()) {
            fragment.applyInsets(insets);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // On recreation the fragment manager restores the drawer's fragment.
        if (getNavigationFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.left_drawer, NavigationFragment.newInstance(), TAG_NAVIGATION)
                    .commit();
        }
    }
}
