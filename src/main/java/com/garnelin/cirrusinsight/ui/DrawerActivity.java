/*
 * Base class for screens with a navigation drawer. setContentView inflates the layout and then
 * wires up the drawer. Subclasses must therefore call it before any drawer method, because the
 * drawer fields stay null until then. A DrawerToggle subclass keeps the toolbar icon in step: it
 * shows the drawer icon while the indicator is on, and otherwise the last icon given through
 * setDrawerIndicatorResource. Back closes an open drawer first, an action mode locks the drawer
 * closed, and the status bar color goes to the coordinator layout when the layout has one.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.ui.widget.ScrimInsetsFrameLayout;

import unnamed.KeyboardHelper;

public abstract class DrawerActivity extends BaseActivity {
    private static final String LOG_TAG = DrawerActivity.class.getSimpleName();

    private DrawerLayout drawerLayout;
    private View drawerView;
    private ActionBarDrawerToggle drawerToggle;
    private CoordinatorLayout coordinatorLayout;
    private int statusBarColor;

    /**
     * The layout must contain views with the given ids, and left_drawer must be a
     * ScrimInsetsFrameLayout; otherwise the casts throw ClassCastException.
     */
    private void setupDrawer(int drawerLayoutId, int navigationId) {
        drawerLayout = (DrawerLayout) findViewById(drawerLayoutId);
        drawerView = findViewById(navigationId);

        final int shadowId = R.drawable.drawer_shadow;
        drawerLayout.setDrawerShadow(shadowId, Gravity.START);

        drawerToggle = new DrawerToggle(
                this,
                drawerLayout,
                R.drawable.ic_menu_20dp,
                R.string.drawer_open,
                R.string.drawer_close);

        // Registered as a listener so that its onDrawerOpened override runs and the toggle follows
        // the drawer's slides.
        drawerLayout.addDrawerListener((DrawerToggle) drawerToggle);

        // Forward inset changes of the drawer to onInsetsChanged():
        ScrimInsetsFrameLayout scrimLayout = (ScrimInsetsFrameLayout) drawerLayout
                .findViewById(R.id.left_drawer);
        // The anonymous callback only forwards to the overridable onInsetsChanged method below.
        scrimLayout.setOnInsetsCallback(new ScrimInsetsFrameLayout.OnInsetsCallback() {
            @Override
            public void onInsetsChanged(Rect insets) {
                DrawerActivity.this.onInsetsChanged(insets);
            }
        });

        // Home is enabled before the indicator is turned on, so a tap on the navigation icon
        // reaches onOptionsItemSelected and the toggle.
        setHomeEnabled(true);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * Subclasses override this to react to the drawer's insets; by default nothing happens.
     */
    public void onInsetsChanged(Rect insets) {
        // no-op
    }

    @Override
    public void setActionMode(ActionMode mode) {
        // A null mode means the action mode has ended, which unlocks the drawer again.
        super.setActionMode(mode);

        // Lock the drawer if there is an action mode:
        setDrawerEnabled(mode == null);
    }

    @Override
    protected void setStatusBarColor(int color) {
        // Color the coordinator layout's status bar background if there is one:
        if (coordinatorLayout != null) {
            // The color is stored only in this branch. Without a coordinator layout, super applies
            // the color itself.
            statusBarColor = color;
            coordinatorLayout.setStatusBarBackgroundColor(color);
        } else {
            super.setStatusBarColor(color);
        }
    }

    private static class DrawerToggle extends ActionBarDrawerToggle {
        private final BaseActivity activity;
        /**
         * openIconRes is the drawer icon. currentIconRes is the last up indicator passed in and
         * starts at 0.
         */
        private final int openIconRes;
        private int currentIconRes;

        public DrawerToggle(BaseActivity activity,
                DrawerLayout drawerLayout,
                int drawerIconRes,
                int openDrawerContentDescRes,
                int closeDrawerContentDescRes) {
            super(activity,
                    drawerLayout,
                    openDrawerContentDescRes,
                    closeDrawerContentDescRes);

            this.activity = activity;
            this.openIconRes = drawerIconRes;
            this.currentIconRes = 0;
        }

        private void setNavigationIcon(int iconRes) {
            activity.setNavigationIconRes(iconRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            // Hides the soft keyboard so it does not cover the opened drawer.
            KeyboardHelper.hideKeyboard(activity, drawerView);
        }

        @Override
        public void setDrawerIndicatorEnabled(boolean showIndicator) {
            super.setDrawerIndicatorEnabled(showIndicator);
            // Switching the indicator off falls back to the last icon given to
            // setHomeAsUpIndicator(), or 0 if none was given.
            setNavigationIcon(showIndicator ? openIconRes : currentIconRes);
        }

        @Override
        public void setHomeAsUpIndicator(int resIndicatorIcon) {
            // The icon is stored even while isDrawerIndicatorEnabled() is true, so it can be
            // applied later by setDrawerIndicatorEnabled(false) or syncState().
            if (currentIconRes != resIndicatorIcon) {
                currentIconRes = resIndicatorIcon;

                if (!isDrawerIndicatorEnabled()) {
                    setNavigationIcon(currentIconRes);
                }
            }
        }

        @Override
        public void syncState() {
            // Makes the navigation icon match isDrawerIndicatorEnabled() once creation has
            // finished.
            setNavigationIcon(isDrawerIndicatorEnabled() ? openIconRes : currentIconRes);
        }
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }
    
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public void setDrawerEnabled(boolean enabled) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipes until it is unlocked.
        drawerLayout.setDrawerLockMode(enabled ?
                DrawerLayout.LOCK_MODE_UNLOCKED :
                    DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void setDrawerIndicatorEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Sets the icon shown while the drawer indicator is off. If the indicator is on, the icon is
     * stored and applied later.
     */
    protected void setDrawerIndicatorResource(int indicatorResId) {
        drawerToggle.setHomeAsUpIndicator(indicatorResId);
    }

    @Override
    public void onBackPressed() {
        // Back is used up closing an open drawer; only a closed drawer lets super handle it.
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up should open or close the drawer.
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the event.
        return drawerToggle.onOptionsItemSelected(item) ||
            super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after super.onPostCreate so that the overridden syncState sets the final navigation
        // icon once creation is done.
        drawerToggle.syncState();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The lookup runs after super so the inflated view exists. It may be null, which
        // setStatusBarColor handles.
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        // Called on every setContentView, so each inflated layout gets its own drawer wiring.
        setupDrawer(R.id.drawer_layout, R.id.left_drawer);
    }
}
