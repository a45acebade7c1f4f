/*
 * Collects an Exchange domain, email, username and password, checks that the last three are not
 * empty, and passes all four to CrmServiceTask.validateExchangeAccount while a spinner is shown.
 * The result arrives through the onAuthenticationComplete override, which hides the spinner and
 * ignores results for other platforms. On success it reports the account id to the host activity;
 * otherwise it shows an error dialog. The host must implement OnExchangeSignInListener, which
 * onAttach checks, and the email field is prefilled from the "primaryId" argument that newInstance
 * stores.
 */
package com.garnelin.cirrusinsight.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;

import unnamed.KeyboardHelper;
import unnamed.MessageDialogFragment;

public class ExchangeSignInFragment extends CrmErrorFragment implements View.OnClickListener {

  static final String TAG = ExchangeSignInFragment.class.getSimpleName();

  private EditText domainEditText;
  private EditText emailEditText;
  private EditText usernameEditText;
  private EditText passwordEditText;
  /**
   * Shown by setLoading(true) after a request starts and hidden again when
   * onAuthenticationComplete runs.
   */
  private View progressSpinner;
  private View authorizeButton;
  /**
   * Set in onAttach from the host activity and used to report a validated account.
   */
  private OnExchangeSignInListener callback;

  // Interface for interacting with this fragment
  public interface OnExchangeSignInListener {
    // Called once account has been validated.
    void onAccountAuthenticated(String primaryId);
  }

  /*
   * Hides the android virtual keyboard.
   */
  private void hideKeyboard() {
    Activity activity = getActivity();
    View currentFocus;

    // Hiding is skipped when the fragment is detached, nothing has focus, or the focused view has
    // no window token.
    if (activity != null
        && (currentFocus = activity.getCurrentFocus()) != null
        && currentFocus.getWindowToken() != null) {
      KeyboardHelper.hideKeyboard(activity, currentFocus);
    }
  }

  /*
   * Validates input. Returns true if input is valid. Otherwise shows a Toast and returns false.
   */
  private boolean validateInputs(String email, String username, String password) {
    // Fields are checked in the order email, username, password, so only the first empty one is
    // reported. The domain is never checked and may be empty.
    int errorStringResId;

    if (email.isEmpty()) {
      errorStringResId = R.string.exchange_invalid_email;
    } else if (username.isEmpty()) {
      errorStringResId = R.string.exchange_invalid_username;
    } else if (password.isEmpty()) {
      errorStringResId = R.string.exchange_invalid_password;
    } else {
      // Zero marks "no error" here, because Android never assigns 0 as a resource id.
      errorStringResId = 0;
    }

    if (errorStringResId != 0) {
      Toast.makeText(getActivity(), errorStringResId, Toast.LENGTH_SHORT).show();
      return false;
    }

    return true;
  }

  /**
   * onCreateView reads the "primaryId" argument without a null check, so instances should be
   * created here rather than with the bare constructor.
   */
  public static ExchangeSignInFragment newInstance(String primaryId) {
    ExchangeSignInFragment fragment = new ExchangeSignInFragment();
    final Bundle arguments = new Bundle();
    arguments.putString("primaryId", primaryId);
    fragment.setArguments(arguments);

    return fragment;
  }

  /**
   * Only the spinner changes; the input fields and the authorize button stay enabled while
   * loading.
   */
  private void setLoading(boolean isLoading) {
    if (isLoading) {
      progressSpinner.setVisibility(View.VISIBLE);
    } else {
      progressSpinner.setVisibility(View.GONE);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    setTitleResource(R.string.title_exchange_login);
  }

  // Callback for the authenticate call
  @Override
  public void onAuthenticationComplete(
      int status,
      String platform,
      String primaryId,
      String scope
  ) {
    logDebug("onAuthenticationComplete: status = " + status + ", primaryId = " + primaryId);
    setLoading(false);

    // Exit if the request was not for a Exchange login.
    if (!"exchange".equalsIgnoreCase(platform)) {
      // A null platform also returns here, because equalsIgnoreCase(null) is false. The spinner
      // has already been hidden either way.
      return;
    }

    // Only a status of -1 counts as success; any other value shows the error dialog.
    if (status == -1) {
      // Notify host activity of new account
      callback.onAccountAuthenticated(primaryId);
    } else {
      MessageDialogFragment.newButtonDialog(
          getString(R.string.dialog_auth_error_title),
          getString(R.string.dialog_auth_error_message),
          getString(R.string.button_okay),
          null, null).show(getFragmentManager(), null);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.authorizeAccountButton:
        // Retrieve user credentials
        hideKeyboard();
        String domain = domainEditText.getText().toString();
        String email = emailEditText.getText().toString();
        String username = usernameEditText.getText().toString();
        String password = passwordEditText.getText().toString();

        // On invalid input a Toast is shown and no request is sent, so the spinner stays hidden.
        if (validateInputs(email, username, password)) {
          // The spinner is shown only after the request is handed off, and
          // onAuthenticationComplete later hides it.
          CrmServiceTask.validateExchangeAccount(getActivity(), domain, email, username, password);
          setLoading(true);
        }
        break;
    }

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // Activity must implement OnExchangeSignInListener
    try {
      // A failed cast is rethrown with a message naming the activity, so a host missing the
      // listener fails as soon as it attaches.
      callback = (OnExchangeSignInListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnExchangeSignInListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_exchange_sign_in, container, false);

    domainEditText = (EditText) rootView.findViewById(R.id.domainEditText);
    emailEditText = (EditText) rootView.findViewById(R.id.emailEditText);
    usernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
    passwordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
    authorizeButton = rootView.findViewById(R.id.authorizeAccountButton);
    authorizeButton.setOnClickListener(this);
    progressSpinner = rootView.findViewById(R.id.spinner);

    final Bundle arguments = getArguments();
    // The address passed to newInstance becomes the initial email text, and the user can still
    // edit it.
    final String primaryId = arguments.getString("primaryId");
    emailEditText.setText(primaryId);

    return rootView;
  }

  private static void logDebug(String message) {
  }

}
