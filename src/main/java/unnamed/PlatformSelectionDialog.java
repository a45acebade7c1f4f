/*
 * Offers a choice among the google, office and exchange platforms, either for connecting a new
 * account or for re-authorizing an existing one. newInstance stores the title, primary id and
 * allowed platforms as fragment arguments. onCreateDialog reads them back, picks connect or
 * authorize wording, hides any platform that Platform.isValid rejects and tags each remaining
 * selector with its platform key. A tap on a selector dismisses the dialog and passes the primary
 * id and that key to the listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.app.Platform;

public class PlatformSelectionDialog extends androidx.fragment.app.DialogFragment implements View.OnClickListener {

    private static final String TAG = PlatformSelectionDialog.class.getSimpleName();

    /**
     * Held only in this field and not in the arguments, so a recreated fragment has no listener
     * until setListener is called again.
     */
    private OnPlatformSelectedListener listener;

    private TextView messageView;
    private TextView googleSelector;
    private TextView officeSelector;
    private TextView exchangeSelector;

    /**
     * Read from the arguments in onCreateDialog and passed back to the listener in onClick.
     */
    private String primaryId;

    public static PlatformSelectionDialog newInstance(String title, String primaryId, String[] validPlatforms) {
        PlatformSelectionDialog fragment = new PlatformSelectionDialog();

        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        arguments.putString("primaryId", primaryId);
        arguments.putStringArray("validPlatforms", validPlatforms);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.fragment_dialog_platform_selection, null);

        primaryId = getArguments().getString("primaryId");
        String title = getArguments().getString("title");
        String[] validPlatforms = getArguments().getStringArray("validPlatforms");

        // A null or empty primary id means a new account, and the message names only the title;
        // otherwise it names the primary id and the title.
        boolean newAccount = primaryId == null || primaryId.isEmpty();

        messageView = (TextView) view.findViewById(R.id.calendarSyncMessage);
        final String message = newAccount ?
                getString(R.string.dialog_connect_message, title) :
                getString(R.string.dialog_auth_message, primaryId, title);
        messageView.setText(message);

        googleSelector = (TextView) view.findViewById(R.id.googleAccountSelector);
        if (!Platform.isValid("google", validPlatforms)) {
            googleSelector.setVisibility(View.GONE);
        } else {
            final int messageId = newAccount ? R.string.dialog_connect_google_account :
                    R.string.dialog_auth_google_account;
            googleSelector.setText(messageId);
            // The tag is the same key string checked by Platform.isValid, and onClick hands it to
            // the listener.
            googleSelector.setTag("google");
            googleSelector.setOnClickListener(this);
        }

        officeSelector = (TextView) view.findViewById(R.id.officeAccountSelector);
        if (!Platform.isValid("office", validPlatforms)) {
            officeSelector.setVisibility(View.GONE);
        } else {
            final int messageId = newAccount ? R.string.dialog_connect_office_account :
                    R.string.dialog_auth_office_account;
            officeSelector.setText(messageId);
            officeSelector.setTag("office");
            officeSelector.setOnClickListener(this);
        }

        exchangeSelector = (TextView) view.findViewById(R.id.exchangeAccountSelector);
        if (!Platform.isValid("exchange", validPlatforms)) {
            exchangeSelector.setVisibility(View.GONE);
        } else {
            final int messageId = newAccount ? R.string.dialog_connect_exchange_account :
                    R.string.dialog_auth_exchange_account;
            exchangeSelector.setText(messageId);
            exchangeSelector.setTag("exchange");
            exchangeSelector.setOnClickListener(this);
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(title)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null);

        Dialog dialog = dialogBuilder.create();
        // A stray tap outside the dialog does not close it.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    public void setListener(OnPlatformSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dismisses first, then reports; with a null listener the choice is dropped.
        dismiss();
        if (listener != null) {
            listener.onPlatformSelected(primaryId, (String) v.getTag());
        }
    }

    public interface OnPlatformSelectedListener {
        void onPlatformSelected(String primaryId, String platform);
    }
}
