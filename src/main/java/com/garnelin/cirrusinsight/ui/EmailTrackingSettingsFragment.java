/*
 * Drives the email tracking settings screen: three preference checkboxes, a read-only primary ID
 * field, a reply tracking button and a mute-all button. Preferences arrive either as JSON in the
 * arguments, applied once in onResume and then removed, or through onPreferencesReceived after an
 * account setup request. Each checkbox change passes through onCheckedChanged, which may revert it
 * or request a permission before saving. Reply tracking is toggled through oauthListener and
 * startAuthentication, and the button redraws only when onPreferencesUpdated confirms the save.
 * The permission values read in onCreate decide which rows onCreateView hides.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.Platform;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

/**
 * Each checkbox change is saved immediately as a boolean preference keyed by the checkbox tag.
 * Plan permissions are read in onCreate and decide whether a control is hidden, used, or prompts
 * for the permission.
 */
public class EmailTrackingSettingsFragment extends OAuthFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    private static final String TAG = EmailTrackingSettingsFragment.class.getSimpleName();
    private TextView replyTrackingButton;
    private TextView primaryIdText;
    private CompoundButton defaultTrackingCheckBox;
    private CompoundButton linkTrackingCheckBox;
    private CompoundButton blockOrgOpensCheckBox;
    private View progressView;
    /**
     * A local copy that is inverted on each confirmed "tracking_replies" update. It is not re-read
     * from the server.
     */
    private boolean replyTrackingEnabled;
    private boolean blockOrgOpensForced;
    /**
     * Stays null when no account info is stored.
     */
    private String accountEmail;
    /**
     * Set from preferences, and replaced by the platform passed to startAuthentication.
     */
    private String platform;
    private Plan.PermissionValue blockOrgOpensPermission;
    private Plan.PermissionValue linkTrackingPermission;
    private Plan.PermissionValue replyTrackingPermission;

    /**
     * A null prefs leaves out the "preferences" argument. onResume then requests account setup
     * instead of applying values.
     */
    public static EmailTrackingSettingsFragment newInstance(Preferences prefs) {
        EmailTrackingSettingsFragment settingsFragment = new EmailTrackingSettingsFragment();

        Bundle args = new Bundle();
        if (prefs != null) args.putString("preferences", prefs.toString());
        settingsFragment.setArguments(args);

        return settingsFragment;
    }

    /**
     * A click on the reply tracking button is handled only if the row is visible, which means the
     * permission is ON or UPSELL. The mute toast shows right away, without waiting for the service
     * result.
     */
    public void onClick(View view ) {
        switch(view.getId()) {
            case R.id.replyTrackingButton:
                if (replyTrackingPermission == Plan.PermissionValue.ON) {
                    enableReplyTracking();
                } else {
                    requestPermission(Plan.Permission.REPLY_TRACKING);
                }
                break;
            case R.id.muteAllNotifications:
                CrmServiceTask.muteAllNotifications(view.getContext());
                Toast.makeText(getContext(), R.string.alert_notifications_muted,
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Runs whether the button reads enable or disable. With no primary ID it passes accountEmail
     * and markerOnly true; for example, a blank ID sends the account email with markerOnly true.
     */
    private void enableReplyTracking() {
        log("enable reply tracking");

        String primaryId = getPrimaryId();
        boolean markerOnly;
        if (primaryId == null) {
            primaryId = accountEmail;
            markerOnly = true;
        } else {
            markerOnly = false;
        }
        oauthListener.onOAuthResult("ReplyTracking", primaryId, platform, markerOnly);
    }

    /**
     * The field shows the "no primary id" string when none is set. Text equal to it, ignoring
     * case, counts as no ID and returns null.
     */
    private String getPrimaryId() {
        String primaryId = primaryIdText.getText().toString();
        if (primaryId.equalsIgnoreCase(getString(
                R.string.tracking_settings_no_primary_id))) {
            primaryId = null;
        }
        return primaryId;
    }

    /**
     * True only when a stored mail account exists for the address and its platform is one of the
     * reply tracking platforms.
     */
    private boolean isReplyTrackingAvailable(String shortEmail) {
        boolean available = false;
        DatabaseManager mailDbManager = DatabaseManager.getInstance(getContext());
        EmailAccount emailAccount = mailDbManager.getEmailAccount(shortEmail);
        if (emailAccount != null) {
            if (Platform.isValid(emailAccount.getPlatform(),
                    Platform.getReplyTrackingPlatforms())) {
                available = true;
            }
        }
        return available;
    }

    /**
     * On the first call the listeners are not set yet, so the initial values are not saved back.
     * On later calls they are already attached, so a value that changes passes through
     * onCheckedChanged.
     */
    private void applyPreferences(Preferences prefs) {
        log("loadPreferences");

        AccountInfo accountInfo = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
        loadPrimaryIdFromAccount(accountInfo);

        if (accountInfo != null) {
            accountEmail = accountInfo.getEmail();
        }

        platform = prefs.getPlatform();
        log("platform = " + platform);

        defaultTrackingCheckBox.setChecked(prefs.isTrackingDefaultEnabled());
        linkTrackingCheckBox.setChecked(prefs.isTrackingLinksEnabled());
        blockOrgOpensCheckBox.setChecked(prefs.isBlockOrgOpensEnabled());

        defaultTrackingCheckBox.setOnCheckedChangeListener(this);
        linkTrackingCheckBox.setOnCheckedChangeListener(this);
        blockOrgOpensCheckBox.setOnCheckedChangeListener(this);

        // blockOrgOpensForced follows the latest preferences. While it is set, onCheckedChanged
        // reverts every change.
        blockOrgOpensForced = prefs.isForceBlockOrgOpensEnabled();
        // Only disables. Both callers enable all three checkboxes first, so a forced flag that is
        // later cleared makes the box usable again.
        if (blockOrgOpensForced) {
            blockOrgOpensCheckBox.setEnabled(false);
        }

        replyTrackingEnabled = prefs.isTrackingRepliesEnabled();
        updateReplyTrackingButton(replyTrackingEnabled, accountEmail);
    }

    /**
     * Leaves the field showing its placeholder when there is no Google id. The return value is not
     * used.
     */
    private boolean loadPrimaryIdFromAccount(AccountInfo accountInfo) {
        boolean loaded = false;
        if (accountInfo != null && accountInfo.getGoogleId() != null) {
            primaryIdText.setText(accountInfo.getGoogleId());
            log("loadPrimaryId = " + getPrimaryId());
            loaded = true;
        } else {
            log("no googleId");
        }
        return loaded;
    }

    /**
     * Shows the button only when there is no primary ID, or when the ID equals the account email
     * ignoring case, and reply tracking is available for that email. For example, an ID that
     * differs from the account email hides the button.
     */
    private void updateReplyTrackingButton(boolean enabled, String accountEmail) {
        String primaryId = getPrimaryId();
        if (primaryId == null || primaryId.equalsIgnoreCase(accountEmail)) {
            if (isReplyTrackingAvailable(accountEmail)) {
                int buttonTextResId = R.string.tracking_settings_reply_tracking_enable;
                replyTrackingButton.setVisibility(View.VISIBLE);
                if (enabled) {
                    buttonTextResId = R.string.tracking_settings_reply_tracking_disable;
                }
                replyTrackingButton.setEnabled(true);
                replyTrackingButton.setBackground(getButtonBackground(enabled));
                replyTrackingButton.setTextColor(getButtonTextColor(enabled));
                replyTrackingButton.setText(buttonTextResId);
            } else {
                replyTrackingButton.setVisibility(View.GONE);
            }
        } else {
            replyTrackingButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume");

        setTitle(getString(R.string.title_email_tracking_settings));

        // Removing the JSON after applying it makes later resumes request a fresh account setup,
        // instead of reapplying stale values.
        Bundle args = getArguments();
        String prefs = args.getString("preferences");
        if (prefs != null) {
            defaultTrackingCheckBox.setEnabled(true);
            linkTrackingCheckBox.setEnabled(true);
            blockOrgOpensCheckBox.setEnabled(true);

            applyPreferences(Preferences.fromJson(prefs));
            args.remove("preferences");
        } else {
            CrmServiceTask.requestAccountSetup(getActivity());
        }
    }

    /**
     * Saves the opposite of the current reply tracking state only when the primary ID is empty or
     * matches the given email. The local flag and button change later, in onPreferencesUpdated.
     */
    @Override
    public void startAuthentication(String accountEmail, String platform) {
        log("setPrimaryID: " + accountEmail + ", platform = "
                + platform);

        String primaryId = getPrimaryId();
        if (primaryId == null
                || primaryId.equalsIgnoreCase(accountEmail)) {
            String prefName = "tracking_replies";
            boolean enabled = !replyTrackingEnabled;
            log("updatePreference: " + prefName + " = " + enabled);
            this.platform = platform;
            CrmServiceTask.saveBooleanPreference(getActivity(), prefName, enabled);
        } else {
            log("wrong primary ID, expecting: " + primaryId);
        }
    }

    /**
     * The tag set in onCreateView is the preference name. toggle() reverts the user's change, and
     * CompoundButton does not call the listener again for a change made inside its own callback,
     * so the revert is not saved. A forced block_org_opens box is reverted before its permission
     * is checked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        String prefName = (String)compoundButton.getTag();
        if (prefName != null) {
            boolean updatePreference = true;
            if (prefName.equalsIgnoreCase("tracking_links")) {
                if (linkTrackingPermission != Plan.PermissionValue.ON) {
                    updatePreference = false;
                    requestPermission(Plan.Permission.LINK_TRACKING);
                    compoundButton.toggle();
                }
            } else if (prefName.equalsIgnoreCase("block_org_opens")) {
                if (blockOrgOpensForced) {
                    compoundButton.toggle();
                    updatePreference = false;
                } else if (blockOrgOpensPermission != Plan.PermissionValue.ON) {
                    updatePreference = false;
                    requestPermission(Plan.Permission.BLOCK_ORG_OPENS);
                    compoundButton.toggle();
                }
            }
            if (updatePreference) {
                CrmServiceTask.saveBooleanPreference(getActivity(), prefName, isChecked);
            }
        }
    }

    @Override
    public void onPreferencesReceived(int status, Preferences prefs) {
        log("onPreferencesReceived: status = " + status);

        defaultTrackingCheckBox.setEnabled(true);
        linkTrackingCheckBox.setEnabled(true);
        blockOrgOpensCheckBox.setEnabled(true);

        if (status == Activity.RESULT_OK) {
            applyPreferences(prefs);
        }
    }

    @Override
    public void onPreferencesUpdated(int status, String preferenceName) {
        log("onPreferencesUpdated: " + preferenceName);

        if (status == Activity.RESULT_OK
                && "tracking_replies".equalsIgnoreCase(preferenceName)) {
            replyTrackingEnabled = !replyTrackingEnabled;
            updateReplyTrackingButton(replyTrackingEnabled, accountEmail);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreateView hides the matching rows when a value is OFF. UPSELL rows stay visible and
        // request the permission when used.
        blockOrgOpensPermission = CrmHelper.getPermissionValue(getContext(),
                Plan.Permission.BLOCK_ORG_OPENS);
        linkTrackingPermission = CrmHelper.getPermissionValue(getContext(),
                Plan.Permission.LINK_TRACKING);
        replyTrackingPermission = CrmHelper.getPermissionValue(getContext(),
                Plan.Permission.REPLY_TRACKING);
    }

    /**
     * Each checkbox tag equals the preference name that onCheckedChanged saves under.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_email_tracking_settings, container, false);

        progressView = view.findViewById(R.id.progress);

        View replyTrackingView = view.findViewById(R.id.replyTrackingView);
        replyTrackingButton = (TextView) replyTrackingView.findViewById(
                R.id.replyTrackingButton);

        View muteAllNotifications = view.findViewById(R.id.muteAllNotifications);

        View primaryIdView = setupSettingField(view, R.id.primaryId,
                R.string.tracking_settings_primary_id,
                R.string.tracking_settings_no_primary_id, true);
        primaryIdText = (TextView) primaryIdView.findViewById(R.id.sectionFieldEditText);

        View trackDefaultView = setupSettingFieldNoText(view, R.id.trackEmailsDefault,
                R.string.tracking_settings_default, false);
        defaultTrackingCheckBox = (CompoundButton) trackDefaultView.findViewById(
                R.id.sectionCheckBoxField);
        defaultTrackingCheckBox.setTag("tracking_default");

        View trackLinksView = setupSettingFieldNoText(view, R.id.enableLinkTracking,
                R.string.tracking_settings_link, false);
        linkTrackingCheckBox = (CompoundButton) trackLinksView.findViewById(
                R.id.sectionCheckBoxField);
        linkTrackingCheckBox.setTag("tracking_links");

        View blockOrgOpensView = setupSettingFieldNoText(view, R.id.blockOrgOpens,
                R.string.tracking_settings_block_org_opens, false);
        blockOrgOpensCheckBox = (CompoundButton) blockOrgOpensView.findViewById(
                R.id.sectionCheckBoxField);
        blockOrgOpensCheckBox.setTag("block_org_opens");

        // Disabled until preferences are applied, in onResume or onPreferencesReceived.
        defaultTrackingCheckBox.setEnabled(false);
        linkTrackingCheckBox.setEnabled(false);
        blockOrgOpensCheckBox.setEnabled(false);

        replyTrackingButton.setOnClickListener(this);
        muteAllNotifications.setOnClickListener(this);

        // An OFF permission removes the whole row. UPSELL leaves it visible, and onClick or
        // onCheckedChanged then request the permission.
        if (replyTrackingPermission == Plan.PermissionValue.OFF) {
            replyTrackingView.setVisibility(View.GONE);
        }

        if (linkTrackingPermission == Plan.PermissionValue.OFF) {
            trackLinksView.setVisibility(View.GONE);
        }

        if (blockOrgOpensPermission == Plan.PermissionValue.OFF) {
            blockOrgOpensView.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Has an empty body, so log messages are discarded.
     */
    private static void log(String message) {
    }
}
