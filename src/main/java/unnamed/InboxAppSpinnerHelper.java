package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.mail.database.EmailAccount;

import java.util.List;

/**
 * Adapter of the compose screen's From spinner: one row per sending address (an account's
 * address or one of its aliases) with the account it belongs to.
 */
public class InboxAppSpinnerHelper extends ArrayAdapter<Pair<String, EmailAccount>> {

    public InboxAppSpinnerHelper(Context context, List<Pair<String, EmailAccount>> items) {
        super(context, R.layout.from_email_spinner_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(R.layout.from_email_spinner_item, parent, false));
        label.setText(getItem(position).first);
        // With a single address there is nothing to choose, so the dropdown arrow is removed.
        if (getCount() == 1) {
            label.setCompoundDrawables(null, null, null, null);
        }
        return label;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = (TextView) (convertView != null ? convertView : LayoutInflater.from(getContext())
                .inflate(R.layout.from_email_dropdown_item, parent, false));
        label.setText(getItem(position).first);
        return label;
    }
}
