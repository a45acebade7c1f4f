/*
 * Lets the user edit four email settings stored in AppPreferences: ask before deleting, sounds,
 * mute notifications, and the folder that discarded messages are moved to. onCreate loads the
 * preferences and the folder option list, and onCreateView binds the setting rows. onResume copies
 * the stored values into the views and onPause writes them back with a single commit, so an edit
 * is persisted only when the screen is paused. The folder is picked from a single-choice dialog
 * and is stored as its index into the option list. Turning on mute also cancels any new-mail
 * notifications already showing.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.NotificationReceiver;

import unnamed.AppPreferences;

public class EmailSettingsFragment extends BaseFragment implements View.OnClickListener {

    private AppPreferences preferences;
    /**
     * These are the option labels from preferences. Their order defines what each stored folder
     * index means.
     */
    private String[] folderNames;
    /**
     * This is the position in folderNames of the current choice, and it is the value persisted by
     * saveSettings.
     */
    private int selectedFolderIndex;

    private TextView moveDiscardedToText;
    private CompoundButton askBeforeDeletingBox;
    private CompoundButton soundsBox;
    private CompoundButton muteNotificationsBox;


    /**
     * This runs in onResume, after onCreateView has bound the boxes and text view this method
     * writes to.
     */
    private void loadSettings() {
        askBeforeDeletingBox.setChecked(preferences.isAskBeforeDeleting());
        soundsBox.setChecked(preferences.getBoolean("sounds"));
        muteNotificationsBox.setChecked(preferences.isMuteEmailNotification());

        // The stored index must be a valid position in folderNames, because it is used directly as
        // an array index.
        selectMoveDiscardedFolder(preferences.getMovedDiscardedTo());

    }

    public static EmailSettingsFragment newInstance() {
        return new EmailSettingsFragment();
    }

    /**
     * The dialog preselects the current index. Tapping an item applies it to the screen right away
     * and dismisses the dialog, while Cancel leaves the selection unchanged. The choice is saved
     * only on the next pause.
     */
    private void showMoveDiscardedDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectMoveDiscardedFolder(which);
                dialog.dismiss();
            }
        };

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity()).setTitle(R.string.select_move_discarded_to)
                .setSingleChoiceItems(folderNames, selectedFolderIndex, listener)
                .setNegativeButton(R.string.button_cancel, null);

        builder.create().show();
    }

    private void saveSettings() {
        // All four values are chained on the same preferences editor and committed once.
        preferences.setAskBeforeDeleting(askBeforeDeletingBox.isChecked())
            .putBoolean("sounds", soundsBox.isChecked())
            .setMuteEmailNotification(muteNotificationsBox.isChecked())
            .setMovedDiscardedTo(selectedFolderIndex)
            .commit();

        // Notifications are cleared only when mute is on. Turning mute off does not bring back
        // notifications that were already cancelled.
        if(muteNotificationsBox.isChecked())
            NotificationReceiver.cancelNewMailNotifications(getActivity());
    }

    /**
     * For example, index 2 stores 2 and shows folderNames[2] as the row's text.
     */
    private void selectMoveDiscardedFolder(int index) {
        selectedFolderIndex = index;
        moveDiscardedToText.setText(folderNames[index]);
    }


    @Override
    public void onPause() {
        super.onPause();

        // Saving here means any way of leaving the screen persists the current view state.
        saveSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitleResource(R.string.title_email_settings);

        loadSettings();

    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch(viewId) {
            // Only the move-discarded row registers this fragment as its click listener.
            case R.id.moveDiscardedTo:
                showMoveDiscardedDialog();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppPreferences.getInstance(getActivity());

        // The options are fetched once per fragment creation. loadSettings and the dialog both
        // depend on this array.
        folderNames = preferences.getMoveDiscardedOptions();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_email_settings, container, false);

        View field;
        field = setupSettingFieldNoText(root, R.id.askBeforeDeleting, R.string.settings_ask_before_deleting, true);
        // Each row returned by setupSettingFieldNoText holds a checkbox with the shared id
        // sectionCheckBoxField, so the lookup is scoped to that row.
        askBeforeDeletingBox = (CompoundButton) field.findViewById(R.id.sectionCheckBoxField);

        field = setupSettingFieldNoText(root, R.id.sounds, R.string.settings_sounds, false);
        soundsBox = (CompoundButton) field.findViewById(R.id.sectionCheckBoxField);
        // The sounds row is hidden, but its box is still loaded and saved, so the stored value
        // passes through unchanged.
        field.setVisibility(View.GONE);

        field = setupSettingFieldNoText(root, R.id.muteEmailNotifications, R.string.settings_mute_email_notifications, false);
        muteNotificationsBox = (CompoundButton) field.findViewById(R.id.sectionCheckBoxField);

        field  = setupSettingFieldNoText(root, R.id.moveDiscardedTo, R.string.settings_move_discarded_messages_to, false);
        moveDiscardedToText = (TextView) field.findViewById(R.id.sectionFieldEditText);
        // The whole row is clickable and routes to onClick, which opens the folder dialog.
        field.setOnClickListener(this);

        return root;
    }

}
