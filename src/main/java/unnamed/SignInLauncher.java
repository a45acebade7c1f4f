package unnamed;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.ui.CrmSignInActivity;

/**
 * Shows the CRM sign-in prompt for a fragment. The sign-in activity's result comes back to that
 * fragment under requestCode.
 */
public class SignInLauncher implements CrmSignInDialog.SignInCallback {

    private Fragment fragment;
    private int requestCode;
    private int functionId;

    public SignInLauncher(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
        // Rebinds a dialog already shown under the tag, so its sign-in action reaches this
        // launcher.
        attachListener();
    }

    @Override
    public void onSignIn() {
        // launch login activity
        AppPreferences prefs = AppPreferences.getInstance(fragment.getActivity());
        Intent intent = new Intent(fragment.getActivity(), CrmSignInActivity.class);
        intent.putExtra("extraSessionType", 16);
        intent.putExtra("extraSignInType", prefs.getCrmSignInType());
        // The result is delivered to the fragment's onActivityResult with requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    public int getFunctionId() {
        return functionId;
    }

    public void attachListener() {
        Fragment fragment = this.fragment.getFragmentManager()
                .findFragmentByTag("fragmentTagCrmSignIn");
        if (fragment != null && fragment instanceof CrmSignInDialog) {
            ((CrmSignInDialog) fragment).setCallback(this);
        }
    }

    public void setFunctionId(int functionId) {
        this.functionId = functionId;
    }

    /**
     * Display alert informing user that log in is required.
     *
     * @param title String resource id of the alert title.
     * @param message String resource id of the message to display to user.
     * @return String tag for newly created dialog fragment.
     */
    public String showSignInDialog(int title, int message) {
        String titleString = fragment.getString(title);
        String msgString = fragment.getString(message);
        CrmSignInDialog dialog = CrmSignInDialog.newInstance(titleString,
                msgString);
        dialog.setCallback(this);
        // This tag must match the lookup in attachListener, or a dialog that is already showing
        // keeps no callback.
        dialog.show(fragment.getFragmentManager(), "fragmentTagCrmSignIn");
        return "fragmentTagCrmSignIn";
    }

}
