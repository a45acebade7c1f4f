/*
 * Shows a non-cancelable dialog with a title and message taken from the fragment arguments, plus a
 * sign-in button. newInstance stores both strings under the keys that onCreateDialog reads. The
 * click listener reads the callback field only when clicked, so setCallback can be called any time
 * before then.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelin.cirrusinsight.R;

public class CrmSignInDialog extends DialogFragment {
	private TextView messageView;
	private TextView signInButton;
	private SignInCallback callback;

	public static CrmSignInDialog newInstance(String title, String message) {
		CrmSignInDialog dialog = new CrmSignInDialog();
		Bundle args = new Bundle();
		args.putString("extraTitle", title);
		args.putString("extraMessage", message);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Relies on the argument bundle that newInstance sets.
		Bundle args = getArguments();
		String title = args.getString("extraTitle");
		String message = args.getString("extraMessage");
		
		ViewGroup dialogView = (ViewGroup) getActivity().getLayoutInflater()
				.inflate(R.layout.fragment_dialog_crm_sign_in, null);

		messageView = (TextView)dialogView.findViewById(R.id.crmSignInMessage);
		messageView.setText(message);
		signInButton = (TextView)dialogView.findViewById(R.id.crmSignInButton);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no callback set, the click closes nothing else but still reaches dismiss().
				if (callback != null) {
					callback.onSignIn();
				}
				dismiss();
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// With setCancelable(false), back press and outside touches do not close the dialog, so it
		// closes only through the cancel button or the sign-in button.
		builder.setTitle(title)
			.setView(dialogView)
			.setNegativeButton(R.string.button_cancel, null)
			.setCancelable(false);
		return builder.create();
	}

	public void setCallback(SignInCallback callback) {
		this.callback = callback;
	}

	/**
	 * Implemented by the host to start sign-in when the button is pressed.
	 */
	public interface SignInCallback {
		void onSignIn();
	}
}
