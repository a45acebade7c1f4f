/*
 * Shows a multi-choice alert of the account's custom folder names, read from the database in
 * onCreate. The checked array starts from the labels of the first message, or from saved state
 * after recreation, and each tap updates it in place. On OK the dialog passes itself to the target
 * fragment, which then reads getMessageIds and getSelectedLabels. Cancel only dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailFolder;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user check the labels (the account's custom folders) of one or more messages; the
 * labels of the first message start checked. The fragment that opened it hears of the choice.
 */
public class LabelDialog extends DialogFragment {

    public interface LabelSelectionListener {
        /**
         * Receives the dialog itself instead of the values, so the listener pulls IDs and labels
         * through its getters.
         */
        void onLabelsSelected(DialogFragment dialog);
    }

    /**
     * A parallel pair: checked[i] belongs to labelNames[i]. Both are set in onCreate, which must
     * run before the getters or onCreateDialog.
     */
    private String[] labelNames;
    private boolean[] checked;

    /**
     * IDs travel in the arguments Bundle, which survives recreation. The listener must be a
     * Fragment that implements the callback, and it is set as the target fragment rather than held
     * in a field.
     */
    public static <T extends Fragment & LabelSelectionListener> LabelDialog newInstance(
            long accountId, long[] messageIds, T listener) {
        LabelDialog dialog = new LabelDialog();
        Bundle args = new Bundle();
        args.putLong("argAccountId", accountId);
        args.putLongArray("argMessageIds", messageIds);
        dialog.setArguments(args);
        dialog.setTargetFragment(listener, 0);
        return dialog;
    }

    public long[] getMessageIds() {
        // Null when no ID array was passed.
        return requireArguments().getLongArray("argMessageIds");
    }

    /**
     * The checked label names.
     */
    public String[] getSelectedLabels() {
        // Keeps labelNames order: names [A, B, C] with checked [true, false, true] give [A, C].
        List<String> selected = new ArrayList<>();
        for (int i = 0; i < labelNames.length; i++) {
            if (checked[i]) {
                selected.add(labelNames[i]);
            }
        }
        return selected.toArray(new String[0]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseManager db = DatabaseManager.getInstance(requireContext());
        // Label names are the folders' full path names, in the order the database returns them.
        List<EmailFolder> folders = db.getCustomFolders(requireArguments().getLong("argAccountId"));
        labelNames = new String[folders.size()];
        for (int i = 0; i < labelNames.length; i++) {
            labelNames[i] = folders.get(i).getFullPathName();
        }
        // A saved array restores the user's taps after recreation; only without one are checks
        // worked out from the message.
        checked = savedInstanceState != null ? savedInstanceState.getBooleanArray("savedChecked")
                : null;
        if (checked == null) {
            checked = new boolean[labelNames.length];
            long[] ids = getMessageIds();
            // Only the first message's labels seed the checks, even when several IDs are given. No
            // IDs, a missing message or null labels leave everything unchecked.
            EmailMessage message = ids != null && ids.length > 0 ? db.getEmailMessage(ids[0]) : null;
            List<String> current = message != null && message.getLabels() != null
                    ? Arrays.asList(message.getLabels()) : new ArrayList<String>();
            for (int i = 0; i < labelNames.length; i++) {
                // An exact string match between the message's labels and the folder path names.
                checked[i] = current.contains(labelNames[i]);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the same array the click listener changes, so unconfirmed taps survive rotation.
        outState.putBooleanArray("savedChecked", checked);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder and the listener share the checked array, so getSelectedLabels reads what
        // the list shows.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.title_labels)
                .setMultiChoiceItems(labelNames, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(R.string.button_okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A target that is gone or lacks the callback is skipped silently.
                        Fragment target = getTargetFragment();
                        if (target instanceof LabelSelectionListener) {
                            ((LabelSelectionListener) target).onLabelsSelected(LabelDialog.this);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create();
    }
}
