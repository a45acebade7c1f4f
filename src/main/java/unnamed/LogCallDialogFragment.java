/*
 * Shows a dialog listing a contact's phone numbers. Tapping one places a call and, when a record
 * id is known, starts call logging. The numbers come from the label and number arrays given to
 * newInstance, or, if either array is absent, from the device contacts provider using a device
 * contact id argument. The displayed list and the dialed list are built side by side, so a tapped
 * row index maps straight to the raw number. When no number is found, the dialog shows a message
 * instead of a list.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmLogCallService;
import com.garnelin.cirrusinsight.crm.database.LogCallInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LogCallDialogFragment extends androidx.fragment.app.DialogFragment {
    private static final String TAG = LogCallDialogFragment.class.getSimpleName();

    /**
     * Stores every value in the fragment's argument Bundle, so onCreateDialog can rebuild the
     * dialog from getArguments after the fragment is recreated. labels and numbers are parallel
     * arrays.
     */
    public static LogCallDialogFragment newInstance(String directoryName, String recordId,
                                                    String accountId, String accountName,
                                                    String[] labels, String[] numbers) {
        LogCallDialogFragment dialog = new LogCallDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("extraName", directoryName);
        arguments.putString("extraRecordId", recordId);
        arguments.putString("extraAccountId", accountId);
        arguments.putString("extraAccountName", accountName);
        arguments.putStringArray("extraLabels", labels);
        arguments.putStringArray("extraNumbers", numbers);
        dialog.setArguments(arguments);

        return dialog;
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        final String name = arguments.getString("extraName");
        final String recordId = arguments.getString("extraRecordId");
        final String accountId = arguments.getString("extraAccountId");
        final String accountName = arguments.getString("extraAccountName");

        // displayNumbers holds each row's text and actualNumbers the number to dial, always at the
        // same index.
        List<String> displayNumbers = new ArrayList<>();
        final List<String> actualNumbers = new ArrayList<>();

        String[] labels = arguments.getStringArray("extraLabels");
        String[] numbers = arguments.getStringArray("extraNumbers");
        if (labels != null && numbers != null) {
            // Loops over the length of labels and reads numbers at the same index, so numbers
            // needs at least as many entries as labels, and any extra numbers are ignored. For
            // example, labels {"Work"} with numbers {"555"} shows the row "Work: 555".
            int count = labels.length;
            for (int i = 0; i < count; ++i) {
                String number = numbers[i];
                actualNumbers.add(number);
                String format = "%s: %s";
                displayNumbers.add(String.format(Locale.US, format, labels[i], number));
            }
        } else {
            // Fallback path: reads the Phone rows whose contact id matches and whose MIME type is
            // the phone item type.
            String contactId = arguments.getString("extraDeviceContactId");
            if (contactId != null) {
                Cursor phoneNumbersCursor = getActivity().getContentResolver()
                        .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " LIKE ?" + " AND " +
                                        ContactsContract.Data.MIMETYPE + " = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                                new String[]{contactId}, null);

                int numberIndex = phoneNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int typeIndex = phoneNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                int labelIndex = phoneNumbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);

                try {
                    while (phoneNumbersCursor.moveToNext()) {
                        String number = phoneNumbersCursor.getString(numberIndex);
                        String label = null;
                        // Custom types use their stored label text, and home, mobile, main and
                        // work map to app strings. Any other type leaves the label null, so the
                        // row shows the raw number alone.
                        switch (phoneNumbersCursor.getInt(typeIndex)) {
                            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                                label = phoneNumbersCursor.getString(labelIndex);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                label = getString(R.string.contact_home_phone);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                label = getString(R.string.contact_mobile_phone);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                                label = getString(R.string.contact_main_phone);
                                break;
                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                label = getString(R.string.contact_work_phone);
                                break;
                        }

                        actualNumbers.add(number);
                        if (label != null) {
                            String format = "%s: %s";
                            number = String.format(Locale.US, format, label, number);
                        }

                        displayNumbers.add(number);
                    }
                } finally {
                    phoneNumbersCursor.close();
                }
            }
        }

        if (displayNumbers.size() > 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setTitle(getString(R.string.title_call_contact, name))
                    .setItems(displayNumbers.toArray(new String[displayNumbers.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without the call permission the tap does nothing, though the item
                            // list still closes the dialog.
                            if (PermissionUtils.hasCallPhonePermission(getContext())) {
                                String number = actualNumbers.get(which);
                                // Logging starts only when placeCall reports success, a record id
                                // exists and phone state can be read. The start time is taken just
                                // after the call is placed, because the checks run left to right
                                // first.
                                if (PhoneCallHelper.placeCall(getContext(), number) && recordId != null &&
                                        PermissionUtils.hasReadPhoneStatePermission(getContext())) {
                                    LogCallInfo info = new LogCallInfo(recordId, name, number, accountId, accountName, System.currentTimeMillis());
                                    CrmLogCallService.startLogCall(getActivity(), info);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null);

            return dialogBuilder.create();
        } else {
            // This dialog has only a title and a message, with no buttons.
            return new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_title_no_number)
                    .setMessage(getString(R.string.dialog_body_no_number, name))
                    .create();
        }
    }
}
