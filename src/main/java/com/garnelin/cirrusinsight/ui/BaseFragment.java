package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.database.Plan;

import unnamed.MessageDialogFragment;

/**
 * Implements common behavior for the app's fragments.
 */
public class BaseFragment extends Fragment {

    // Instance variables
    private BaseActivity activity;
    /**
     * title and titleResId remember what this fragment last set, so restoreTitle can reapply it. A
     * text title takes precedence over a resource id.
     */
    private int titleResId;
    private CharSequence title;

    /**
     * Lets a fragment respond to the back button.
     */
    public interface BackPressListener {
        /**
         * This method is called when the user presses the back button while the fragment is active.
         *
         * @return <code>true</code> if this fragment consumes the back button, or<br>
         *         <code>false</code> if the back button should be handled elsewhere
         */
        boolean onBackPressed();
    }

    /**
     * Sets up the heading view of a section.
     *
     * @param root the root container view
     * @param resId the view id of the container
     * @param titleResId the resource id of the title text
     * @return the view associated with <code>resId</code>
     */
    protected View setupHeading(View root, int resId, int titleResId) {
        // A zero titleResId or a missing title view leaves the heading untouched. Returns null
        // when resId is not found.
        View heading = root.findViewById(resId);
        if (heading != null && titleResId != 0) {
            TextView titleText = heading.findViewById(R.id.sectionHeaderTextView);
            if (titleText != null) {
                titleText.setVisibility(View.VISIBLE);
                titleText.setText(titleResId);
            }
        }

        return heading;
    }

    /**
     * Sets up the view with title and value text fields for a field in a document.
     *
     * @param root the root container view
     * @param resId the view id of the container
     * @param titleResId the resource id of the title text
     * @param valueResId the resource id of the value text or <code>0</code>, if none
     * @param hideDivider hides the divider of the view if <code>true</code>
     * @return the view associated with <code>resId</code>
     */
    protected View setupSettingField(View root, int resId, int titleResId, int valueResId, boolean hideDivider) {
        // A zero titleResId or valueResId leaves that text unchanged. Missing child views are
        // skipped, and null is returned when resId is not found.
        View field = root.findViewById(resId);
        if (field != null) {
            if (hideDivider) {
                View divider = field.findViewById(R.id.sectionFieldDivider);
                if (divider != null)
                    divider.setVisibility(View.GONE);
            }

            if (titleResId != 0) {
                TextView titleText = field.findViewById(R.id.sectionFieldLabelText);
                if (titleText != null)
                    titleText.setText(titleResId);
            }

            if (valueResId != 0) {
                TextView valueText = field.findViewById(R.id.sectionFieldEditText);
                if (valueText != null)
                    valueText.setText(valueResId);
            }
        }

        return field;
    }

    /**
     * Sets up the view with a title text field for a field in a document.
     *
     * @param root the root container view
     * @param resId the view id of the container
     * @param titleResId the resource id of the title text
     * @param hideDivider hides the divider of the view if <code>true</code>
     * @return the view associated with <code>resId</code>
     */
    protected View setupSettingFieldNoText(View root, int resId, int titleResId,  boolean hideDivider) {
        return setupSettingField(root, resId, titleResId, 0, hideDivider);
    }

    /**
     * Dismisses the dialog associated with <code>tag</code>.
     *
     * @param tag the tag of the fragment
     */
    public void dismissDialog(String tag) {
        // Searches the parent fragment manager, the same one showMessageDialog uses, so the tags
        // match. A fragment with the tag that is not a MessageDialogFragment is left alone.
        FragmentManager fm = getParentFragmentManager();
        Fragment dialog = fm.findFragmentByTag(tag);
        if (dialog != null && dialog instanceof MessageDialogFragment)
            ((MessageDialogFragment) dialog).dismiss();
    }

    /**
     * Applies the standard color state list to menu icons.
     *
     * @param menu an options menu that contains tintable icons
     */
    public void tintMenuIcons(Menu menu) {
        // DrawableCompat.wrap gives a tintable drawable, and setIcon installs it because wrap may
        // return a different object. Items without an icon are skipped.
        ColorStateList tintList = ContextCompat.getColorStateList(requireContext(), R.color.menu_action_icon);
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                Drawable wrapped = DrawableCompat.wrap(icon);
                DrawableCompat.setTintList(wrapped, tintList);
                item.setIcon(wrapped);
            }
        }
    }

    /**
     * @return the activity with which this fragment is associated
     */
    public BaseActivity getBaseActivity() {
        // Null until onAttach runs. The title and subtitle methods below dereference it without a
        // check, so they need an attached fragment.
        return activity;
    }

    /**
     * @return the subtitle text of the activity that contains this fragment
     */
    public CharSequence getSubtitle() {
        return activity.getSubtitle();
    }

    /**
     * @return the title of the activity that contains this fragment
     */
    public CharSequence getActivityTitle() {
        return activity.getTitle();
    }

    /**
     * Sets the title of the activity that contains this fragment
     * to the value that was most recently set by this fragment.
     */
    public void restoreTitle() {
        // setTitle(null) clears the stored text, so the resource id is used. setTitleResource also
        // clears an earlier text title, so the most recent title is reapplied.
        if (title != null) {
            setTitle(title);
        }
        else if (titleResId != 0) {
            setTitleResource(titleResId);
        }
    }

    /**
     * Enables or disables the activity home affordance.
     *
     * @param homeEnabled <code>true</code> to enable the home affordance and
     *                    <code>false</code> to disable
     */
    public void setHomeEnabled(boolean homeEnabled) {
        activity.setHomeEnabled(homeEnabled);
    }

    /**
     * Sets the subtitle of the associated activity, it can be null.
     *
     * @param subtitle subtitle to be set to activity
     */
    public void setSubtitle(CharSequence subtitle) {
        activity.setSubtitle(subtitle);
    }

    /**
     * Sets the string value of the resource identifier as the title
     * of the activity that contains this fragment.
     *
     * @param resId the resource identifier of the string to set as the title
     */
    public void setTitleResource(int resId) {
        this.titleResId = resId;
        this.title = null;
        activity.setTitle(resId);
    }

    /**
     * Sets the title of the activity that contains this fragment.
     *
     * @param title the title to appear in the activity title bar
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        activity.setTitle(title);
    }

    /**
     * Shows a dialog to notify the user that the given feature is disabled.
     *
     * @param permission feature controlled by a permission
     */
    public void showPermissionDialog(Plan.Permission permission) {
        // Does nothing while the fragment is not attached.
        if (activity != null)
            activity.showPermissionDisabledMessage(permission);
    }

    /**
     * Shows a progress dialog with a custom message.
     *
     * @param tag the tag of the dialog instance
     * @param message the message to be displayed within the dialog
     */
    public void showMessageDialog(String tag, String message) {
        MessageDialogFragment dialog = MessageDialogFragment.newProgressDialog(null, message);
        dialog.show(getParentFragmentManager(), tag);
    }

    /**
     * Shows the upsell for the given permission.
     *
     * @param reason the permission that is requested
     */
    public void requestPermission(Plan.Permission reason) {
        if (activity != null)
            activity.showUpsell(reason);
    }

    /**
     * Attaches the activity that contains this fragment.
     *
     * @param context the attached context, which must be a {@link BaseActivity}.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Rethrown with a message naming the context, so a host that is not a BaseActivity fails
        // at attach time.
        try {
            activity = (BaseActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must be a subclass of BaseActivity");
        }
    }
}
