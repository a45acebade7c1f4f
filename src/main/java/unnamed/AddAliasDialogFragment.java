/*
 * Shows an alert dialog with one text field and Add and Cancel buttons, and hands the typed text
 * to the Callback when Add is pressed. The callback must be supplied through setCallback before
 * the user presses Add; Cancel just dismisses the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.garnelin.cirrusinsight.R;

public class AddAliasDialogFragment extends DialogFragment {

  public interface Callback {

    void onAliasAdded(String alias);
  }

  private EditText aliasEditText;

  private Callback callback;

  public static AddAliasDialogFragment newInstance() {
    return new AddAliasDialogFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.
            fragment_dialog_add_new_alias, null);
    aliasEditText = dialogView.findViewById(R.id.edit);
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder .setTitle(R.string.title_add_new_alias).setView(dialogView)
            .setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The text is passed exactly as typed, so it may be empty or have surrounding
                // spaces. If no callback was set, the press only closes the dialog.
                if (callback != null && aliasEditText != null) {
                  callback.onAliasAdded(aliasEditText.getText().toString());
                }
              }
            }).setNegativeButton(R.string.button_cancel, null).setCancelable(false);
    return builder.create();
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }
}
