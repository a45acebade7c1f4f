/*
 * Builds a dialog that cannot be cancelled, using arguments stored in a Bundle by one of two
 * factory methods. newButtonDialog stores type 0 with a title, a message and up to three button
 * labels; newProgressDialog stores type 1 with only a title and a message. onCreateDialog reads
 * those arguments back. Type 0 yields an AlertDialog whose buttons report 0, 1 or 2 to the
 * listener, and any other type inflates a progress layout. The listener lives only in a field, not
 * in the arguments, so an instance recreated from its arguments has none until setOnButtonListener
 * is called again.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;

/**
 * Dialog fragment that shows a message with up to three buttons, or a progress message.
 */
public class MessageDialogFragment extends androidx.fragment.app.DialogFragment {
    /** Callback for a button click. */
    public interface DialogButtonListener {
        /** Called when the user clicks a button. */
        void onDialogButtonClick(androidx.fragment.app.DialogFragment dialog, int which);
    }

    /**
     * @param title Title
     * @param message Message
     * @param buttonPos Positive button label, or null for no positive button
     * @param buttonNeutral Neutral button label, or null for no neutral button
     * @param buttonNeg Negative button label, or null for no negative button
     * @return A new MessageDialogFragment with the specified settings
     */
    public static MessageDialogFragment newButtonDialog(String title,
                                                        String message,
                                                        String buttonPos,
                                                        String buttonNeutral,
                                                        String buttonNeg) {
        MessageDialogFragment instance = new MessageDialogFragment();
        // With the fragment not cancelable, Back or an outside tap cannot dismiss the dialog; only
        // a button can.
        instance.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("extraTitle",
                title);
        args.putString("extraMessage",
                message);
        args.putString("extraButtonPositive",
                buttonPos);
        args.putString("extraButtonNeutral",
                buttonNeutral);
        args.putString("extraButtonNegative",
                buttonNeg);
        // Type 0 selects the button branch of onCreateDialog.
        args.putInt("extraDialogType", 0);
        instance.setArguments(args);

        return instance;
    }

    /**
     * @param title Title
     * @param message Message
     * @return A new progress dialog fragment with the specified settings
     */
    public static MessageDialogFragment newProgressDialog(String title,
                                                          String message) {
        MessageDialogFragment instance = new MessageDialogFragment();
        instance.setCancelable(false);

        Bundle args = new Bundle();
        args.putString("extraTitle",
                title);
        args.putString("extraMessage",
                message);
        // Type 1 selects the progress branch; no button labels are stored, and that branch never
        // reads them.
        args.putInt("extraDialogType", 1);
        instance.setArguments(args);

        return instance;
    }

    private DialogButtonListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("extraTitle");
        String message = args.getString("extraMessage");
        // A missing type defaults to 0, which means a button dialog.
        int dialogType = args.getInt("extraDialogType", 0);
        if (dialogType == 0) {
            String btnPos = args.getString("extraButtonPositive");
            String btnNeutral = args.getString("extraButtonNeutral");
            String btnNeg = args.getString("extraButtonNegative");

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // A null title or message is simply left out rather than shown as empty.
            if (title != null)
                builder.setTitle(title);
            if (message != null)
                builder.setMessage(message);
            // Each button is added only when its label is non-null.
            if (btnPos != null) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The framework's which value is ignored; positive is reported as 0,
                        // neutral as 1 and negative as 2.
                        if (listener != null)
                            listener.onDialogButtonClick(MessageDialogFragment.this,
                                    0);
                    }
                };
                builder.setPositiveButton(btnPos, onClickListener);
            }
            if (btnNeutral != null) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onDialogButtonClick(MessageDialogFragment.this,
                                    1);
                    }
                };
                builder.setNeutralButton(btnNeutral, onClickListener);
            }
            if (btnNeg != null) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onDialogButtonClick(MessageDialogFragment.this,
                                    2);
                    }
                };
                builder.setNegativeButton(btnNeg, onClickListener);
            }
            // The builder's dialog is also made non-cancelable, alongside the fragment setting
            // above.
            builder.setCancelable(false);
            return builder.create();
        } else {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The view is inflated with no parent because the dialog attaches it later through
            // setView.
            View view = inflater.inflate(R.layout.dialog_progress, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);
            if (message != null) {
                // Without a message, the layout's loading_msg view keeps whatever text the layout
                // gives it.
                TextView txtMessage = (TextView)view.findViewById(R.id.loading_msg);
                txtMessage.setText(message);
            }
            Dialog dialog = builder.create();
            if (title != null) {
                // In this branch, the title is set on the created dialog instead of on the
                // builder.
                dialog.setTitle(title);
            }
            setCancelable(false);
            return dialog;
        }
    }

    /**
     * Optional - set a button click listener to be notified.
     */
    public MessageDialogFragment setOnButtonListener(DialogButtonListener listener) {
        // Returning this allows chaining, for example newButtonDialog(...).setOnButtonListener(l).
        this.listener = listener;
        return this;
    }
}
