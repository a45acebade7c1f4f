package com.garnelin.cirrusinsight.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.ActionMode;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.Application;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;

/**
 * Base of the app's screens: the action bar (title, subtitle, home icon and colours), the plan
 * permission messages and upsell, fragment lookup and a plain message line.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Toolbar colour of each theme passed to applyTheme: 0 a record being viewed, 1 editing and
     * the plain screens, 2 creating a record, 3 a contact, 4 a lead.
     */
    private static final int[] THEME_COLORS = {
            R.color.primary,
            R.color.action_bar_gray,
            R.color.action_bar_gray,
            R.color.action_bar_crm_contact,
            R.color.action_bar_crm_lead,
    };

    private Toolbar toolbar;
    private boolean permissionCheckEnabled = true;
    private boolean activityActive;
    private ActionMode actionMode;

    /**
     * Colours the toolbar for one of the themes listed at THEME_COLORS. Other values are ignored.
     */
    public void applyTheme(int theme) {
        if (theme >= 0 && theme < THEME_COLORS.length) {
            setToolbarColor(ContextCompat.getColor(this, THEME_COLORS[theme]));
        }
    }

    public Fragment findFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    public void setActionMode(ActionMode mode) {
        actionMode = mode;
    }

    public CharSequence getSubtitle() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? actionBar.getSubtitle() : null;
    }

    public void setSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    /**
     * The screen's toolbar (the view "toolbar" of its layout), or null when it has none.
     */
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * A layout's toolbar becomes the screen's action bar.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * True from onResume to onPause, while fragment transactions can be committed.
     */
    public boolean isActivityActive() {
        return activityActive;
    }

    public void setHomeEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Sets the home icon; 0 restores the up arrow.
     */
    public void setNavigationIconRes(int iconRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(iconRes);
        }
    }

    /**
     * Turns off (or back on) the plan check that onResume runs, for the screens a user must reach
     * before the plan is known.
     */
    public void setPermissionCheckEnabled(boolean enabled) {
        permissionCheckEnabled = enabled;
    }

    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    public void setToolbarColor(int color) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showSuccessMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Tells the user that the plan turns the feature off.
     */
    public void showPermissionDisabledMessage(Plan.Permission permission) {
        new AlertDialog.Builder(this)
                .setMessage(Plan.getDisabledPermissionMessage(this, permission))
                .setPositiveButton(R.string.button_okay, null)
                .show();
    }

    /**
     * Offers the feature the plan lacks: flight plans have their own upsell screen, every other
     * feature the upsell message.
     */
    public void showUpsell(Plan.Permission permission) {
        if (permission == Plan.Permission.FLIGHT_PLANS) {
            Intent intent = new Intent(this, UpsellActivity.class);
            intent.putExtra("extraPermission", permission);
            startActivity(intent);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(Plan.getUpsellMessage(this, permission))
                    .setPositiveButton(R.string.button_okay, null)
                    .show();
        }
    }

    /**
     * The home icon (up arrow or close icon) goes back, unless the screen handles it first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityActive = true;
        Application.activityResumed();
        // A signed-in user whose stored plan turns mobile use off is told so on every screen that
        // keeps the check.
        if (permissionCheckEnabled && CrmHelper.isSignedIn(this)) {
            Plan plan = CrmDatabaseManager.getInstance(this).getPlan();
            if (plan != null && plan.getPermissionValue(Plan.Permission.MOBILE) == Plan.PermissionValue.OFF) {
                showPermissionDisabledMessage(Plan.Permission.MOBILE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityActive = false;
        Application.activityPaused();
    }
}
