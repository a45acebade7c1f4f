/*
 * Drives the sign-in screen: one main sign-in button whose session type sits in its view tag,
 * Google and Office 365 buttons, sandbox, SSO and community links, and buttons to add an email
 * account and to continue. Each click goes through onClick and becomes a call on the host
 * activity's OnCrmSignInListener, which onAttach requires. The public methods
 * showCrmSignInComplete, showMailSignInComplete and showInvalidLicense rewrite the views, and the
 * CRM flag and email address are saved in the instance state and replayed in onActivityCreated
 * once the views exist. The welcome text and invalid-license layout are looked up in the activity
 * rather than in this fragment's layout.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Html;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;

import unnamed.AppPreferences;
import unnamed.CustomFonts;

/**
 * A fragment for signing into a CRM account.
 * Session types: 1 = Google, 2 = Office 365, 16 = CRM.
 */
public class SignInFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * Listener for this fragment.
     */
    public interface OnCrmSignInListener extends Parcelable {
        void onDebugModeRequested();
        void onSignInRequested(int sessionType, int environment);
        void onContinue();
        void onAddEmailAccount();
    }

    private TextView signInLabel;
    private ImageView signInIcon;
    /**
     * Its tag holds the Integer session type that onClick passes to onSignInRequested; it is set
     * in onCreateView and reset to 16 by showMoreSignInOptions.
     */
    private View signInButton;
    private TextView signInPrimaryText;
    /**
     * Holds the sandbox, SSO and community links; it is visible only while the main button is in
     * session type 16.
     */
    private View crmSignInOptions;
    private TextView signInSecondaryText;
    private View signInDivider;
    /**
     * Shown when not in initial sign-in; pressing it brings back the CRM options and the Google
     * button, then hides itself.
     */
    private TextView moreSignInOptions;
    private View googleSignInButton;
    private TextView googleLabel;
    private ImageView googleIcon;
    private View officeSignInButton;
    private TextView officeLabel;
    private ImageView officeIcon;
    private TextView addEmailAccountButton;
    private TextView continueButton;

    private OnCrmSignInListener listener;
    /**
     * Set by showCrmSignInComplete or taken from the arguments or saved state; when true,
     * onActivityCreated applies the signed-in layout again.
     */
    private boolean crmSignInComplete;
    /**
     * Taken from the arguments; it decides the main button type and which options are visible in
     * onCreateView, and showInvalidLicense clears it.
     */
    private boolean initialSignIn;
    /**
     * Non-null once showMailSignInComplete has run; it is saved and replayed the same way as
     * crmSignInComplete.
     */
    private String emailAddress;
    /**
     * Counts logo taps toward the debug-mode request; it is not saved, so it restarts at zero
     * after recreation.
     */
    private int ciLogoTapCount;

    private static void logEvent(String s) {
    }

    /**
     * The two flags are read in onCreate, and crm_sign_in_complete is used only when there is no
     * saved state.
     */
    public static SignInFragment newInstance(boolean initSignIn, boolean crmSignInComplete) {
        SignInFragment fragment = new SignInFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("initial_sign_in", initSignIn);
        arguments.putBoolean("crm_sign_in_complete", crmSignInComplete);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Only type 1 gets the Google label; any other type, 2 included, gets the CRM label.
     */
    private int getSignInButtonLabel(final int sessionType) {
        return sessionType != 1 ? R.string.button_crm_sign_in
                : R.string.button_google_sign_in;
    }

    /**
     * Type 1 gets the Google drawable unchanged; every other type gets the cloud icon, wrapped so
     * DrawableCompat can tint it with the crm colour.
     */
    private Drawable getSessionIcon(final int sessionType) {
        Drawable drawable;
        if (sessionType == 1) {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.google);
        }
        else {
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cloud_24dp);
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(drawable,
                    ContextCompat.getColor(getContext(), R.color.crm));
        }
        return  drawable;
    }

    /**
     * Shows the CRM sign-in button again together with the Google sign-in option.
     */
    private void showMoreSignInOptions() {
        // INVISIBLE rather than GONE keeps the link's space in the layout.
        this.moreSignInOptions.setVisibility(View.INVISIBLE);

        // restore primary sign-in button options
        this.signInButton.setTag(new Integer(16));
        this.signInLabel.setText(getSignInButtonLabel(16));
        this.signInIcon.setImageDrawable(getSessionIcon(16));
        this.crmSignInOptions.setVisibility(View.VISIBLE);
        this.signInPrimaryText.setText(R.string.sign_in_primary_text);
        this.signInDivider.setVisibility(View.VISIBLE);
        this.signInSecondaryText.setVisibility(View.VISIBLE);

        this.googleSignInButton.setVisibility(View.VISIBLE);
    }

    /**
     * Finds the child whose id is passed, underlines its text and sends its clicks to onClick.
     */
    private TextView setupSignInLink(View parent, int sessionType) {
        TextView view = (TextView) parent.findViewById(sessionType);
        underlineText(view);
        view.setOnClickListener(this);
        return view;
    }

    private void underlineText(TextView textView) {
        // Wraps the current text in u tags and parses it as HTML, so "Sandbox" becomes an
        // underlined "Sandbox"; any markup characters in the text would be read as HTML too.
        textView.setText(Html.fromHtml("<u>" + textView.getText().toString() + "</u>"));
    }

    /**
     * Turns a button into a signed-in label: it puts the save icon, tinted by the crm_text colour
     * list, at the start, widens the right padding by the icon's intrinsic width, sets the text
     * and disables the button. For an icon 20 pixels wide and 16 pixels of right padding, the
     * padding becomes 36.
     */
    private void setupSignInButton(TextView signInButton, String text) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_save_20dp);
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable,
                ContextCompat.getColorStateList(getActivity(), R.color.crm_text));
        signInButton.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        int padding = drawable.getIntrinsicWidth();
        signInButton.setText(text);
        signInButton.setPadding(signInButton.getPaddingLeft(), signInButton.getPaddingTop(),
                signInButton.getPaddingRight() + padding, signInButton.getPaddingBottom());
        signInButton.setEnabled(false);
    }

    private void setupSignedInButton(View signInButton, ImageView icon, TextView label, String text) {
        // The type icon is hidden because setupSignInButton puts the save icon on the label
        // instead; the outer button is disabled too, so neither view takes clicks.
        icon.setVisibility(View.GONE);
        setupSignInButton(label, text);
        signInButton.setEnabled(false);
    }

    /**
     * Shows the welcome text and hides the invalid license message.
     */
    public void showWelcome() {
        // Looked up through getActivity(), not through this fragment's view, so these ids must be
        // found there.
        getActivity().findViewById(R.id.txtWelcome).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.layoutLicenseNotValid).setVisibility(View.GONE);
    }

    /**
     * Updates the views once a CRM account is signed in.
     */
    public void showCrmSignInComplete() {
        logEvent("setCrmSignInComplete");
        this.crmSignInComplete = true;
        this.signInPrimaryText.setText(R.string.intro_heading);

        // The CRM links, divider and secondary text are no longer choices once signed in.
        this.crmSignInOptions.setVisibility(View.GONE);
        this.signInDivider.setVisibility(View.GONE);
        this.signInSecondaryText.setVisibility(View.GONE);

        View view = getActivity().findViewById(R.id.layoutLicenseNotValid);
        view.setVisibility(View.GONE);
        view = getActivity().findViewById(R.id.txtWelcome);
        view.setVisibility(View.VISIBLE);

        this.addEmailAccountButton.setVisibility(View.VISIBLE);
        this.continueButton.setVisibility(View.VISIBLE);

        // The stored session type picks which button stays as the signed-in marker, compared
        // ignoring case: google keeps the Google button, office the Office button, and any other
        // value the main button, with the other two hidden. With no account info all three keep
        // their current state.
        AccountInfo accountInfo = CrmServiceTask.loadAccountInfo(getContext());
        if (accountInfo != null) {
            String sessionType = accountInfo.getSessionType();
            if ("google".equalsIgnoreCase(sessionType)) {
                this.signInButton.setVisibility(View.GONE);
                setupSignedInButton(this.googleSignInButton, this.googleIcon, this.googleLabel,
                        getString(R.string.button_google_sign_in_complete));
                this.officeSignInButton.setVisibility(View.GONE);
            }
            else if ("office".equalsIgnoreCase(sessionType)) {
                this.signInButton.setVisibility(View.GONE);
                this.googleSignInButton.setVisibility(View.GONE);
                setupSignedInButton(this.officeSignInButton, this.officeIcon, this.officeLabel,
                        getString(R.string.button_office_sign_in_complete));
            }
            else {
                setupSignedInButton(this.signInButton, this.signInIcon, this.signInLabel,
                        getString(R.string.button_crm_sign_in_complete));
                this.googleSignInButton.setVisibility(View.GONE);
                this.officeSignInButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the views once an email account is signed in.
     */
    public void showMailSignInComplete(final String emailAddress) {
        logEvent("setMailSignInComplete");
        // Kept so onSaveInstanceState can save it and onActivityCreated can show it again.
        this.emailAddress = emailAddress;
        setupSignInButton(this.addEmailAccountButton, emailAddress);
        this.continueButton.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the invalid license message and the basic sign-in options.
     */
    public void showInvalidLicense() {
        View view = getActivity().findViewById(R.id.txtWelcome);
        view.setVisibility(View.GONE);
        view = getActivity().findViewById(R.id.layoutLicenseNotValid);
        view.setVisibility(View.VISIBLE);

        // onCreate reads this flag again from the arguments, so clearing it lasts only for the
        // current instance.
        this.initialSignIn = false;

        // INVISIBLE rather than GONE keeps the hidden views' space in the layout.
        this.moreSignInOptions.setVisibility(View.INVISIBLE);
        this.googleSignInButton.setVisibility(View.INVISIBLE);
        this.signInPrimaryText.setText(R.string.sign_in_basic_text);
        this.signInDivider.setVisibility(View.INVISIBLE);
        this.signInSecondaryText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logEvent("onActivityCreated");
        // The show methods use views made in onCreateView, so restored state is applied here; the
        // invalid-license extra is checked last and so wins over the welcome text that
        // showCrmSignInComplete makes visible.
        if (this.crmSignInComplete) {
            showCrmSignInComplete();
        }
        if (this.emailAddress != null) {
            showMailSignInComplete(this.emailAddress);
        }
        if (getActivity().getIntent().getBooleanExtra("extraShowInvalidLicense", false)) {
            showInvalidLicense();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logEvent("onSaveInstanceState");
        outState.putBoolean("savedCrmSignInComplete", this.crmSignInComplete);
        outState.putCharSequence("savedEmailAddress", this.emailAddress);
    }

    @Override
    public void onClick(View v) {
        final int sessionType;
        // environment: 0 = default, 1 = sandbox, 2 = community, 4 = SSO
        int environment = 0;
        switch (v.getId()) {
            case R.id.googleSignInButton:
                sessionType = 1;
                this.listener.onSignInRequested(sessionType, environment);
                break;
            case R.id.officeSignInButton:
                sessionType = 2;
                this.listener.onSignInRequested(sessionType, environment);
                break;
            case R.id.signInButton:
                // The tag was set as an Integer in onCreateView or showMoreSignInOptions, so the
                // cast gives the current main-button type.
                sessionType = (Integer) v.getTag();
                this.listener.onSignInRequested(sessionType, environment);
                break;
            // The three CRM links all sign in as type 16 and differ only in environment.
            case R.id.sandboxSignInLink:
                sessionType = 16;
                environment = 1;
                this.listener.onSignInRequested(sessionType, environment);
                break;
            case R.id.ssoSignInLink:
                sessionType = 16;
                environment = 4;
                this.listener.onSignInRequested(sessionType, environment);
                break;
            case R.id.communitySignInLink:
                sessionType = 16;
                environment = 2;
                this.listener.onSignInRequested(sessionType, environment);
                break;
            case R.id.moreSignInOptions:
                showMoreSignInOptions();
                break;
            case R.id.addEmailAccountButton:
                this.listener.onAddEmailAccount();
                break;
            case R.id.continueButton:
                this.listener.onContinue();
                break;
            case R.id.ciLogo:
                // Taps one to four only count; the fifth reaches 5, resets the count to 0 and
                // requests debug mode, so every fifth tap triggers it.
                if (++this.ciLogoTapCount >= 5) {
                    this.ciLogoTapCount = 0;
                    this.listener.onDebugModeRequested();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Make sure that container activity implement the listener
        try {
            // A host without the interface fails at attach with a ClassCastException naming the
            // context.
            this.listener = (OnCrmSignInListener) context;
        } catch (ClassCastException ignored) {
            throw new ClassCastException(context.toString() + " must implement OnCrmSignInListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEvent("onCreate");
        Bundle args = getArguments();
        //noinspection ConstantConditions
        this.initialSignIn = args.getBoolean("initial_sign_in");
        // A fresh fragment takes the CRM flag from its arguments; a recreated one takes it, and
        // the email address, from what onSaveInstanceState stored.
        if (savedInstanceState == null) {
            this.crmSignInComplete = args.getBoolean("crm_sign_in_complete");
        } else {
            this.crmSignInComplete = savedInstanceState.getBoolean("savedCrmSignInComplete");
            this.emailAddress = savedInstanceState.getString("savedEmailAddress");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logEvent("onCreateView");
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        boolean showInvalidLicense = getActivity().getIntent().getBooleanExtra(
                "extraShowInvalidLicense", false);

        int sessionType;
        // Initial sign-in and the invalid-license case force type 16; otherwise the main button
        // starts in the last session type from AppPreferences, so 1 shows the Google label and
        // icon and hides the CRM links.
        if (this.initialSignIn || showInvalidLicense) {
            sessionType = 16;
        }
        else {
            AppPreferences appPreferences = AppPreferences.getInstance(getContext());
            sessionType = appPreferences.getLastSessionType();
        }

        this.signInPrimaryText = (TextView) view.findViewById(R.id.signInPrimaryText);
        this.signInPrimaryText.setText(this.initialSignIn
                ? R.string.sign_in_primary_text
                : R.string.sign_in_basic_text);

        this.signInButton = view.findViewById(R.id.signInButton);
        this.signInButton.setTag(new Integer(sessionType));
        this.signInButton.setOnClickListener(this);
        this.signInLabel = (TextView) this.signInButton.findViewById(R.id.label);
        this.signInLabel.setText(getSignInButtonLabel(sessionType));
        this.signInIcon = (ImageView) this.signInButton.findViewById(R.id.icon);
        this.signInIcon.setImageDrawable(getSessionIcon(sessionType));

        this.crmSignInOptions = view.findViewById(R.id.crmSignInOptions);
        setupSignInLink(this.crmSignInOptions, R.id.sandboxSignInLink);
        setupSignInLink(this.crmSignInOptions, R.id.ssoSignInLink);
        setupSignInLink(this.crmSignInOptions, R.id.communitySignInLink);
        // The CRM links show only for type 16; for any other type they stay GONE until
        // showMoreSignInOptions resets the button to 16.
        int visibility = (sessionType == 16) ? View.VISIBLE : View.GONE;
        this.crmSignInOptions.setVisibility(visibility);

        // In initial sign-in the divider, secondary text and Google button are visible and the
        // more-options link is INVISIBLE; otherwise it is the reverse.
        visibility = (this.initialSignIn) ? View.VISIBLE : View.INVISIBLE;

        this.signInDivider = view.findViewById(R.id.signInDivider);
        this.signInDivider.setVisibility(visibility);

        this.signInSecondaryText = (TextView) view.findViewById(R.id.signInSecondaryText);
        // Passes the layout's secondary text, the substring "don't" and the bold typeface to
        // CustomFonts, then shows the returned spannable.
        SpannableString signInSecondaryText = CustomFonts.applyTypefaceToSubstring(
                this.signInSecondaryText.getText(), "don't", Typeface.DEFAULT_BOLD);
        this.signInSecondaryText.setText(signInSecondaryText);
        this.signInSecondaryText.setVisibility(visibility);

        visibility = (this.initialSignIn) ? View.INVISIBLE : View.VISIBLE;
        this.moreSignInOptions = (TextView) view.findViewById(R.id.moreSignInOptions);
        this.moreSignInOptions.setVisibility(visibility);
        this.moreSignInOptions.setOnClickListener(this);
        underlineText(this.moreSignInOptions);

        this.googleSignInButton = view.findViewById(R.id.googleSignInButton);
        this.googleSignInButton.setOnClickListener(this);
        this.googleSignInButton.setVisibility((this.initialSignIn) ? View.VISIBLE : View.INVISIBLE);
        this.googleLabel = (TextView) this.googleSignInButton.findViewById(R.id.label);
        this.googleLabel.setText(R.string.button_google_sign_in);
        this.googleIcon = (ImageView) this.googleSignInButton.findViewById(R.id.icon);
        this.googleIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.google));

        // Its label and icon are set here; only showCrmSignInComplete hides it, for any session
        // type other than office.
        this.officeSignInButton = view.findViewById(R.id.officeSignInButton);
        this.officeSignInButton.setOnClickListener(this);
        this.officeLabel = (TextView) this.officeSignInButton.findViewById(R.id.label);
        this.officeLabel.setText(R.string.button_office_sign_in);
        this.officeIcon = (ImageView) this.officeSignInButton.findViewById(R.id.icon);
        this.officeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                R.drawable.ic_office_365_24dp));

        this.addEmailAccountButton = (TextView) view.findViewById(R.id.addEmailAccountButton);
        this.addEmailAccountButton.setOnClickListener(this);

        this.continueButton = (TextView) view.findViewById(R.id.continueButton);
        this.continueButton.setOnClickListener(this);

        // The logo takes clicks only for the five-tap debug request in onClick.
        view.findViewById(R.id.ciLogo).setOnClickListener(this);

        return view;
    }
}
