package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import unnamed.ViewIds;

/**
 * A layout parent for fragments that require a form consisting
 * of sectioned views which can contain descriptive and actionable information.
 */
public class SectionFormFragment extends Fragment {
    /**
     * Off by default, so logDebug does nothing unless this is changed.
     */
    private boolean loggingEnabled = false;

    /**
     * Shows and sets the title of a section header.
     *
     * @param root the root view containing expected child views
     * @param headerId the client defined or included view id
     * @param labelResId the label content resource
     * @return the section header view
     */
    protected View bindSectionHeader(View root, int headerId, int labelResId) {
        // A missing header or a label id of 0 leaves the header untouched. The returned view may
        // be null.
        View headerView = root.findViewById(headerId);
        if (headerView != null && labelResId != 0) {
            TextView sectionHeaderTextView =
                    (TextView) headerView.findViewById(ViewIds.sectionHeaderTextView);
            if (sectionHeaderTextView != null) {
                sectionHeaderTextView.setVisibility(View.VISIBLE);
                sectionHeaderTextView.setText(labelResId);
            }
        }
        return headerView;
    }

    /**
     * @param root the root view containing expected child views
     * @param settingId the client defined or included view id
     * @param labelResId the label content resource
     * @param textResId the value or help resource
     * @param isTopCell true to hide the field's divider
     * @return the section field view
     */
    protected View bindSettingFieldWithText(
            View root, int settingId, int labelResId, int textResId, boolean isTopCell) {
        // Returns null when settingId is not found. Missing child views are skipped without error.
        View settingField = root.findViewById(settingId);
        if (settingField != null) {
            if (isTopCell) {
                View topDivider = settingField.findViewById(ViewIds.sectionFieldDivider);
                if (topDivider != null) {
                    topDivider.setVisibility(View.GONE);
                }
            }
            if (labelResId != 0) {
                TextView labelTextView = (TextView) settingField.findViewById(ViewIds.sectionFieldLabelText);
                if (labelTextView != null) {
                    labelTextView.setText(labelResId);
                }
            }
            // A text id of 0 leaves the field's current contents unchanged.
            if (textResId != 0) {
                TextView editTextView = (TextView) settingField.findViewById(ViewIds.sectionFieldEditText);
                if (editTextView != null) {
                    editTextView.setText(textResId);
                }
            }
        }
        return settingField;
    }

    protected View bindSettingFieldWithoutText(
            View root, int settingId, int labelResId, boolean isTopCell) {
        // Passes 0 as the text id so the edit field keeps its own value.
        return bindSettingFieldWithText(root, settingId, labelResId, 0, isTopCell);
    }

    /**
     * Sets the title of the containing activity.
     *
     * @param title the new main title
     */
    public void setActivityTitle(int title) {
        getActivity().setTitle(title);
    }

    /**
     * Create and display a simple AlertDialog popup with a single button.
     *
     * @param message string that would be displayed
     */
    protected void showMessageDialog(String message) {
        showTitledDialog(null, message);
    }

    /**
     * Create and display a simple AlertDialog popup with a single button and optional title.
     *
     * @param title string, null for no title
     * @param message string that would be displayed
     */
    protected void showTitledDialog(String title, String message) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        if (title != null) {
            alertBuilder.setTitle(title);
        }
        alertBuilder.setMessage(message);
        // A null listener still closes the dialog when the button is pressed.
        alertBuilder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = alertBuilder.create();
        // Touches outside do not dismiss it; the button or back must be used.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * Closes the soft keyboard if open.
     */
    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity != null && activity.getCurrentFocus() != null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Logs a debug message when logging is enabled.
     *
     * @param msg message value
     */
    protected void logDebug(String msg) {
        // Logged under the fragment's own tag, from getTag().
        if (loggingEnabled) {
            Log.d(getTag(), msg);
        }
    }
}
