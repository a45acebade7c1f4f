/*
 * Wraps a platform DatePickerDialog or TimePickerDialog in a DialogFragment. Its mode and starting
 * values live in the arguments bundle, so they survive recreation; the listener is a plain field
 * and does not. In date-and-time mode, the date dialog reports the date and then opens a new
 * time-mode instance with the stored hour and minute and the same listener. Each platform dialog
 * gets a neutral button that calls onClear.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.garnelin.cirrusinsight.R;

/**
 * Picks a date, a time, or a date and then a time, and reports them to its DateTimeListener; the
 * "clear" button reports onClear. After recreation the owner sets the listener again (it finds
 * the dialog by its tag).
 */
public class DateTimePickerDialog extends DialogFragment
        implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    public interface DateTimeListener {
        /**
         * The month counts from 0, as the platform date picker gives it.
         */
        void onDateSet(int year, int month, int dayOfMonth);

        void onTimeSet(int hourOfDay, int minute);

        void onClear();
    }

    private static final int MODE_DATE = 0;
    private static final int MODE_TIME = 1;
    private static final int MODE_DATE_TIME = 2;

    /**
     * This field is not kept in the arguments, so it is null after recreation until setListener is
     * called again; every callback checks it before use.
     */
    private DateTimeListener listener;

    /**
     * Values a mode does not read are passed as 0. For example, time mode stores year, month and
     * day as 0, because only the date dialog reads them.
     */
    private static DateTimePickerDialog newInstance(int mode, int year, int month, int day,
            int hourOfDay, int minute) {
        DateTimePickerDialog dialog = new DateTimePickerDialog();
        Bundle args = new Bundle();
        args.putInt("argMode", mode);
        args.putInt("argYear", year);
        args.putInt("argMonth", month);
        args.putInt("argDay", day);
        args.putInt("argHour", hourOfDay);
        args.putInt("argMinute", minute);
        dialog.setArguments(args);
        return dialog;
    }

    public static DateTimePickerDialog newInstanceForDate(int year, int month, int day) {
        return newInstance(MODE_DATE, year, month, day, 0, 0);
    }

    public static DateTimePickerDialog newInstanceForTime(int hourOfDay, int minute) {
        return newInstance(MODE_TIME, 0, 0, 0, hourOfDay, minute);
    }

    public static DateTimePickerDialog newInstanceForDateTime(int year, int month, int day,
            int hourOfDay, int minute) {
        return newInstance(MODE_DATE_TIME, year, month, day, hourOfDay, minute);
    }

    public void setListener(DateTimeListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        DialogInterface.OnClickListener clear = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClear();
                }
            }
        };
        // Only time mode builds the time dialog; date mode and date-time mode both start with the
        // date dialog.
        if (args.getInt("argMode") == MODE_TIME) {
            // The 24-hour display follows the device setting.
            TimePickerDialog dialog = new TimePickerDialog(requireContext(), this,
                    args.getInt("argHour"), args.getInt("argMinute"),
                    DateFormat.is24HourFormat(requireContext()));
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_clear), clear);
            return dialog;
        }
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), this,
                args.getInt("argYear"), args.getInt("argMonth"), args.getInt("argDay"));
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.button_clear), clear);
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if (listener != null) {
            listener.onDateSet(year, month, dayOfMonth);
        }
        Bundle args = requireArguments();
        // In date-only mode the date is the final step; date-time mode goes on to the time step.
        if (args.getInt("argMode") == MODE_DATE_TIME) {
            // The time step follows as a dialog of its own under the same tag.
            DateTimePickerDialog timeDialog =
                    newInstanceForTime(args.getInt("argHour"), args.getInt("argMinute"));
            timeDialog.setListener(listener);
            // Shown under this dialog's tag, so after recreation the owner finds the time step by
            // the same tag and can set its listener again.
            timeDialog.show(getParentFragmentManager(), getTag());
        }
    }

    /**
     * Reached from the time dialog in both time and date-time modes; in date-time mode the date
     * has already been reported by then.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (listener != null) {
            listener.onTimeSet(hourOfDay, minute);
        }
    }
}
