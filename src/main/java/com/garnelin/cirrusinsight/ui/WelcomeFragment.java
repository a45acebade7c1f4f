/*
 * Runs a welcome screen that offers to turn on email tracking, calendar sync and email sync. A
 * panel is shown only when the plan permission for that feature is ON and the feature is not yet
 * enabled in the preferences. The preferences come either as JSON in the arguments, replayed
 * through onPreferencesReceived with status -1, or from a later callback. They set the enabled
 * flags and the panel visibility, and if no panel would show, the screen finishes at once. "Get
 * started" checks calendar sync, then email sync, and hands off to oauthListener for the first one
 * that is switched on. startAuthentication then applies both sync settings and tracking and
 * reports completion to the host, which must implement OnWelcomeCompleteListener.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Plan;
import com.garnelin.cirrusinsight.crm.database.Preferences;

import unnamed.AnalyticsManager;

public class WelcomeFragment extends OAuthFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = WelcomeFragment.class.getSimpleName();

    public interface OnWelcomeCompleteListener {
        void onWelcomeComplete();
    }

    private OnWelcomeCompleteListener listener;

    private View emailTrackingPanel;
    private SwitchCompat emailTrackingSwitch;

    private View premiumFeaturesPanel;
    private View calendarSyncPanel;
    private SwitchCompat calendarSyncSwitch;

    private View emailSyncPanel;
    private SwitchCompat emailSyncSwitch;
    private CompoundButton allEmailsSetting;
    private CompoundButton chosenThreadsSetting;

    private View progressSpinner;

    /**
     * This is taken from the stored account in onPreferencesReceived. While it is null,
     * startAuthentication accepts any primary id.
     */
    private String googleId; // required for auth check
    private String platform;
    /**
     * The four booleans below are copied from the received preferences and feed every
     * getPermissionVisibility call.
     */
    private boolean trackingDefaultEnabled;
    private boolean calendarSyncEnabled;
    private boolean emailSyncEnabled;
    private boolean ignorePrivateEvents;

    /**
     * This re-checks the same visibility rule used for the panel, so a hidden calendar panel never
     * enables sync. When private events are not already being ignored, private event sync is
     * switched off before calendar sync is enabled.
     */
    private void applyCalendarSync(String platform) {
        if(getPermissionVisibility(Plan.Permission.CALENDAR_SYNC, calendarSyncEnabled) == View.VISIBLE) {
            if(calendarSyncSwitch.isChecked()) {
                log("enable calendar sync");
                if(!ignorePrivateEvents)
                    CrmServiceTask.saveBooleanPreference(getActivity(), "disable_private_event_sync", true);
                CrmServiceTask.setCalendarSyncEnabled(getActivity(), platform, true);
            }
        }
    }

    /**
     * This enables email sync for the given platform. The designated-threads-only preference
     * follows the chosenThreads button, so with "all emails" checked it is saved as false.
     */
    private void applyEmailSync(String platform) {
            if (getPermissionVisibility(Plan.Permission.EMAIL_SYNC, emailSyncEnabled) == View.VISIBLE) {
                if (emailSyncSwitch.isChecked()) {
                    log("enable email sync");

                    CrmServiceTask.setEmailSyncEnabled(getActivity(), platform, true);
                    CrmServiceTask.saveBooleanPreference(getActivity(), "email_sync_designated_threads_only", chosenThreadsSetting.isChecked());
                }
            }
        }

    /**
     * This works without a fragment instance, using only the plan permissions and the given
     * preferences, and returns false for null preferences. Setup is required as soon as one of the
     * three checks below holds. For example, calendar sync ON with calendar sync disabled gives
     * true whatever the other two are. The email sync check looks at isAutoLogEnabled.
     */
    public static boolean isSetupRequired(Context context, Preferences prefs) {

        boolean setupRequired = false;
        if(prefs == null) {
            log("no preferences");
            return false;
        }

        // required if a plan permission is on but its setting is not yet enabled locally
        if( (CrmHelper.getPermissionValue(context, Plan.Permission.EMAIL_TRACKING) == Plan.PermissionValue.ON && !prefs.isTrackingDefaultEnabled())
                || (CrmHelper.getPermissionValue(context, Plan.Permission.CALENDAR_SYNC) == Plan.PermissionValue.ON && !prefs.isCalendarSyncEnabled())
                || (CrmHelper.getPermissionValue(context, Plan.Permission.EMAIL_SYNC) == Plan.PermissionValue.ON && !prefs.isAutoLogEnabled())){
            setupRequired = true;
        }

        return setupRequired;
    }

    /**
     * prefs is passed as a string and parsed back with Preferences.fromJson in onActivityCreated,
     * so toString must produce JSON that fromJson accepts.
     */
    public static WelcomeFragment newInstance(String activityTitle, Preferences prefs)
    {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putString("title", activityTitle);
        // Without preferences the key is left out, and onActivityCreated then waits for the
        // preferences callback instead.
        if(prefs != null) {
            args.putString("preferences", prefs.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This returns false when it has handed control to the OAuth flow, which stops onClick from
     * going on to email sync and completion. It returns true to let the next step run. A hidden
     * panel returns true and logs nothing.
     */
    private boolean setupCalendarSync() {
        if(getPermissionVisibility(Plan.Permission.CALENDAR_SYNC, calendarSyncEnabled) == View.VISIBLE) {
            if(calendarSyncSwitch.isChecked()) {
                log("setup Calendar Sync");
                // The last argument is passed as false.
                oauthListener.onOAuthResult("CalendarSync", googleId, platform, false);
                return false;
            }
            else {
                AnalyticsManager.getInstance(getActivity()).logWelcomeSkippedCalSync();
            }
        }
        return true;
    }

    /**
     * This follows the same contract as setupCalendarSync. It is reached only when calendar sync
     * did not hand off.
     */
    private boolean setupEmailSync() {
        if(getPermissionVisibility(Plan.Permission.EMAIL_SYNC, emailSyncEnabled) == View.VISIBLE) {
            if(emailSyncSwitch.isChecked()) {
                log("setup Email Sync");
                oauthListener.onOAuthResult("EmailSync", googleId, platform, false);
                return false;
            }
            else {
                AnalyticsManager.getInstance(getActivity()).logWelcomeSkippedEmailSync();
            }
        }
        return true;
    }

    /**
     * Unlike the sync steps, tracking needs no authentication, so it only saves the preference or
     * logs the skip.
     */
    private void setupEmailTracking() {
        if(getPermissionVisibility(Plan.Permission.EMAIL_TRACKING, trackingDefaultEnabled) == View.VISIBLE) {
            if(emailTrackingSwitch.isChecked()) {
                log("setup Email Tracking");
                CrmServiceTask.saveBooleanPreference(getActivity(), "tracking_default", true);
            } else {
                AnalyticsManager.getInstance(getActivity()).logWelcomeSkippedEmailTracking();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        log("onStart");
    }

    @Override
    public void startAuthentication(String primaryId, String platform) {
        log("setPrimaryID: " + primaryId + ", platform = " + platform);

        // The comparison ignores case. A mismatch applies nothing but still completes below.
        if(googleId == null || googleId.equalsIgnoreCase(primaryId)) {
            applyCalendarSync(platform);
            applyEmailSync(platform);
            setupEmailTracking();
        } else
            Log.w(TAG, "wrong primary ID, expecting: " + googleId);

        // Completion is reported whether or not the id matched, so the host always leaves the
        // welcome screen.
        listener.onWelcomeComplete();
    }

    @Override
    public void resetAuth() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is cleared because this screen shows its own heading from the "title"
        // argument.
        setTitle("");

        String prefString = getArguments().getString("preferences");
        if(prefString != null) {
            // -1 is the status onPreferencesReceived treats as success. Views exist by this point
            // because onCreateView has already run.
            onPreferencesReceived(-1, Preferences.fromJson(prefString));
        }
    }

    /**
     * This returns VISIBLE only when the plan permission is ON and the setting is not yet enabled.
     * For example, ON with the feature already enabled gives GONE, and any other permission value
     * also gives GONE.
     */
    protected int getPermissionVisibility(Plan.Permission permission, boolean settingEnabled) {

        int visibility = View.GONE;
        if( (CrmHelper.getPermissionValue(getActivity(), permission) == Plan.PermissionValue.ON) && !settingEnabled) {
            visibility = View.VISIBLE;
        }

        return visibility;
    }

    /**
     * This keeps the two email-sync scope buttons mutually exclusive. Only a check event unchecks
     * the other button, so the unchecking it causes does not trigger another pass. Unchecking a
     * button by hand leaves both unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if(isChecked) {
            int id = compoundButton.getId();
            if(id == R.id.allEmailsSetting)
                chosenThreadsSetting.setChecked(false);
            else if(id == R.id.chosenThreadsSetting)
                allEmailsSetting.setChecked(false);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getStartedButton:
                log("getStartedButton");
                // The steps nest so that a hand-off at any step stops the later ones. Tracking and
                // completion then happen in startAuthentication instead.
                if(setupCalendarSync()) {
                    if(setupEmailSync()) {
                        setupEmailTracking();
                        listener.onWelcomeComplete();
                    }
                }
                break;

        }
    }


    /**
     * Any other status counts as failure and finishes the welcome screen at once.
     */
    @Override
    public void onPreferencesReceived(int status, Preferences prefs) {
        if(status == -1) {
            log("onPreferencesReceived: " + prefs.toString());
            AccountInfo account = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
            // If no account is stored, googleId keeps its previous value.
            if(account != null)
                googleId = account.getGoogleId();
            platform = prefs.getPlatform();
            trackingDefaultEnabled = prefs.isTrackingDefaultEnabled();
            calendarSyncEnabled = prefs.isCalendarSyncEnabled();
            emailSyncEnabled = prefs.isEmailSyncEnabled();
            ignorePrivateEvents = prefs.isIgnorePrivateEventsEnabled();
            log("platform = " + platform + ", calendarSync = " + calendarSyncEnabled
                    + ", emailSync = " + emailSyncEnabled);

            int trackingVisibility = getPermissionVisibility(Plan.Permission.EMAIL_TRACKING, trackingDefaultEnabled);
            emailTrackingPanel.setVisibility(trackingVisibility);

            int calendarSyncVisibility = getPermissionVisibility(Plan.Permission.CALENDAR_SYNC, calendarSyncEnabled);
            calendarSyncPanel.setVisibility(calendarSyncVisibility);

            int emailSyncVisibility = getPermissionVisibility(Plan.Permission.EMAIL_SYNC, emailSyncEnabled);
            emailSyncPanel.setVisibility(emailSyncVisibility);

            // The premium section is shown when at least one sync panel is visible. Tracking alone
            // does not show it.
            premiumFeaturesPanel.setVisibility( ((calendarSyncVisibility == View.VISIBLE)
                    || (emailSyncVisibility == View.VISIBLE)) ? View.VISIBLE : View.GONE);

            // With nothing to offer, the screen completes without waiting for the user.
            if( (trackingVisibility != View.VISIBLE) && (calendarSyncVisibility != View.VISIBLE) && (emailSyncVisibility != View.VISIBLE))
                listener.onWelcomeComplete();

        } else {
            log("onPreferenceReceived: status = " + status);
            listener.onWelcomeComplete();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        log("onAttach");

        // The host activity must implement the completion interface. Otherwise attaching fails
        // with this message.
        try {
            listener = (OnWelcomeCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnWelcomeCompleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");

        View v = inflater.inflate(R.layout.fragment_welcome, container, false);

        String title = getArguments().getString("title");
        // The title is optional, and without it the layout's own text stays.
        if(title != null) {
            ((TextView)v.findViewById(R.id.welcomeTitle)).setText(title);
        }

        emailTrackingPanel = v.findViewById(R.id.emailTrackingPanel);
        emailTrackingSwitch = (SwitchCompat) v.findViewById(R.id.emailTrackingSwitch);

        premiumFeaturesPanel = v.findViewById(R.id.premiumFeaturesPanel);
        calendarSyncPanel = v.findViewById(R.id.calendarSyncPanel);
        calendarSyncSwitch = (SwitchCompat) v.findViewById(R.id.calendarSyncSwitch);

        emailSyncPanel = v.findViewById(R.id.emailSyncPanel);
        emailSyncSwitch = (SwitchCompat) v.findViewById(R.id.emailSyncSwitch);
        allEmailsSetting = (CompoundButton) v.findViewById(R.id.allEmailsSetting);
        // "All emails" is the default scope, so email sync starts in all-emails mode unless the
        // user picks chosen threads.
        allEmailsSetting.setChecked(true);
        allEmailsSetting.setOnCheckedChangeListener(this);

        chosenThreadsSetting = (CompoundButton) v.findViewById(R.id.chosenThreadsSetting);
        chosenThreadsSetting.setOnCheckedChangeListener(this);

        View button = v.findViewById(R.id.getStartedButton);
        button.setOnClickListener(this);

        progressSpinner = v.findViewById(R.id.welcomeSpinner);

        // set all switches to enabled to start
        emailTrackingSwitch.setChecked(true);
        // All switches start on, so the user opts out of each feature rather than opting in.
        calendarSyncSwitch.setChecked(true);
        emailSyncSwitch.setChecked(true);

        return v;
    }

    private static void log(String message) {
    }
}
