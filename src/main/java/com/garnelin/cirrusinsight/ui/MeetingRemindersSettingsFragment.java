/*
 * Settings screen for meeting reminder sync, with an on/off toggle, a delay picker and the date of
 * the last sync. onCreateView loads the stored values and records the starting state and delay
 * index. The toggle can stay on only while read-calendar permission is held: otherwise it is
 * switched back off and permission is requested, and a grant turns it on again. onPause saves the
 * values and schedules or requests a sync depending on how they changed from the starting state.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmMeetingRemindersService;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.PermissionUtils;

public class MeetingRemindersSettingsFragment extends BaseFragment
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

  /**
   * The values are 1, 2, 10, 30 and 60 minutes, and they must stay in ascending order, because
   * onCreateView finds the stored delay with binarySearch. A dialog choice index is used directly
   * as an index into this array.
   */
  private static final long[] delayValuesMs = {
      1 * 60 * 1000,
      2 * 60 * 1000,
      10 * 60 * 1000,
      30 * 60 * 1000,
      60 * 60 * 1000
  };

  private CompoundButton syncToggle;
  private TextView delayView;
  /**
   * Set from the actual permission in onCreate and updated by the result of a permission request.
   */
  private boolean permissionGranted;
  /**
   * Snapshot taken in onCreateView and compared in saveSettings to decide whether to reschedule or
   * request a sync.
   */
  private boolean wasEnabled;
  private int initialDelayIndex;
  /**
   * Index into delayValuesMs; saveSettings reads delayValuesMs[delayIndex], so the value must be
   * in range.
   */
  private int delayIndex;

  public static MeetingRemindersSettingsFragment newInstance() {
    return new MeetingRemindersSettingsFragment();
  }

  private void showDelayDialog() {
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.meeting_setting_delay)
        .setSingleChoiceItems(R.array.meeting_setting_delay_options, delayIndex,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Choices past the end of the delay array are ignored, and the dialog closes in
                // either case.
                if (which < delayValuesMs.length) {
                  delayIndex = which;
                  // For example, choice 2 is 600000 ms, which is shown as "10".
                  delayView.setText(String.format(Locale.US, "%d", toMinutes(delayValuesMs[which])));
                }

                dialog.dismiss();
              }
            })
        .setNegativeButton(R.string.button_cancel, null)
        .create()
        .show();
  }

  private void saveSettings() {
    boolean syncEnabled = syncToggle.isChecked();
    // Saves the delay value in milliseconds, not the index.
    long syncDelayMs = delayValuesMs[delayIndex];
    AppPreferences prefs = AppPreferences.getInstance(getContext());

    /*
     * Reschedule repeats when a) enabling the setting, b) changing the delay,
     * c) if the last sync time isn't known.
     */
    prefs.setMeetingRemindersEnable(syncEnabled)
        .setMeetingRemindersDelay(syncDelayMs)
        .commit();

    if (syncEnabled) {
      long lastSyncMs = prefs.getMeetingRemindersLastSync();
      // For example, if sync was already on with index 1 and the user picks index 3, the repeating
      // sync is scheduled again; with no change and a known last sync, nothing is scheduled.
      if (!wasEnabled || initialDelayIndex != delayIndex || lastSyncMs == 0) {
        CrmMeetingRemindersService.scheduleRepeatingSync(getContext());
      }
    }
    else if (wasEnabled) {
      // Runs only when sync was on and is now off; a setting that stays off triggers nothing.
      CrmMeetingRemindersService.requestReminderSync(getContext());
    }
  }

  private long toMinutes(long milliseconds) {
    // Integer division truncates, so 90000 ms gives 1.
    return milliseconds / 1000 / 60;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Settings are written every time onPause runs, even if nothing was changed.
    saveSettings();
  }

  @Override
  public void onResume() {
    super.onResume();
    setTitleResource(R.string.title_meeting_reminders_settings);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request code 1 matches the permission request made in onCheckedChanged.
    if (requestCode == 1) {
      permissionGranted = PermissionUtils.isAccessGranted(resultCode, data);
      if (permissionGranted) {
        // Checking the toggle calls onCheckedChanged again, but permissionGranted is now true, so
        // no second request is made.
        syncToggle.setChecked(true);
      }
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    // Switching the toggle back off calls this method again with isChecked false, which does
    // nothing.
    if (button == syncToggle && isChecked && !permissionGranted) {
      syncToggle.setChecked(false);
      PermissionUtils.requestPermissionFromFragment(this, 1,
          PermissionUtils.getReadCalendarPermission());
    }
  }

  @Override
  public void onClick(View view) {
    if (view.getId() == R.id.delay) {
      showDelayDialog();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    permissionGranted = PermissionUtils.hasReadCalendarPermission(getContext());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_meeting_reminders_settings, container, false);

    setupHeading(root, R.id.meetingSync, R.string.meeting_setting_sync);

    View toggleView = setupSettingFieldNoText(root, R.id.enable, R.string.meeting_setting_toggle,
        true);
    syncToggle = (CompoundButton) toggleView.findViewById(R.id.sectionCheckBoxField);

    View delayField = setupSettingFieldNoText(root, R.id.delay, R.string.meeting_setting_delay, false);
    delayView = (TextView) delayField.findViewById(R.id.sectionFieldEditText);
    delayField.setOnClickListener(this);

    View headerView = setupSettingField(root, R.id.lastSync, R.string.meeting_setting_last_sync,
        0, false);
    TextView lastSyncTextView = (TextView) headerView.findViewById(R.id.sectionFieldEditText);

    AppPreferences prefs = AppPreferences.getInstance(getContext());
    // The toggle starts on only when the preference is on and calendar permission is still held.
    boolean isMeetingSyncEnabled = prefs.isMeetingRemindersEnable() && permissionGranted;
    long syncDelayMs = prefs.getMeetingRemindersDelay();
    long lastSyncTimeMs = prefs.getMeetingRemindersLastSync();

    syncToggle.setChecked(isMeetingSyncEnabled);
    delayView.setText(String.format(Locale.US, "%d", toMinutes(syncDelayMs)));

    // A last-sync value of 0 is shown as "never".
    if (lastSyncTimeMs == 0) {
      lastSyncTextView.setText(R.string.last_sync_never);
    }
    else {
      lastSyncTextView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM)
          .format(new Date(lastSyncTimeMs)));
    }

    // Snapshots of the starting state, which saveSettings compares with the current one.
    wasEnabled = isMeetingSyncEnabled;
    initialDelayIndex = delayIndex = Arrays.binarySearch(delayValuesMs, syncDelayMs);
    // The listener is attached after the initial setChecked, so loading the stored state never
    // starts a permission request.
    syncToggle.setOnCheckedChangeListener(this);
    return root;
  }
}
