/*
 * Dialog fragment that shows a name and an underlined email from its arguments, with Contact and
 * Lead buttons. A click passes "contact" or "lead", plus both values, to the listener and then
 * dismisses the dialog. The Lead button is made visible only when the lead config is createable.
 * That config comes either from CrmDatabaseManager or, if none is stored, from a later config
 * event after requestObjectFields. onCreate builds the receiver, onStart registers it, onStop
 * unregisters it, and ConfigListener handles the event.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;
import com.garnelin.cirrusinsight.crm.CrmServiceReceiver;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.ConfigItem;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;

/**
 * Dialog that asks the user whether to create a Contact or a Lead
 * for the given name and email.
 */
public class NewContactDialog extends DialogFragment
    implements View.OnClickListener {

    /**
     * Interface for user selection of the contact type.
     */
    public interface ContactTypeListener {
        public void onTypeChosen(String type, String name, String email);
    }

    /**
     * Null until setContactTypeListener is called; while it is null, onClick skips reading the
     * arguments.
     */
    private ContactTypeListener listener;

    private CrmServiceReceiver crmReceiver;
    /**
     * Kept as a field so that ConfigListener can reveal the button when a config event arrives
     * later. It is assigned here in bindViews, which onCreateDialog calls.
     */
    private View leadButton;

    private void bindViews(View v) {
        TextView nameView = (TextView) v.findViewById(R.id.name);
        TextView emailView = (TextView) v.findViewById(R.id.email);
        View contactButton = v.findViewById(R.id.createContact);
        leadButton = v.findViewById(R.id.createLead);

        // Name and email are read under the argName and argEmail keys; onClick reads the same
        // keys.
        Bundle args = getArguments();
        nameView.setText(args.getString("argName"));

        /* Underline email */
        SpannableString content = new SpannableString(
            args.getString("argEmail"));
        // The span runs from 0 to the text's length, so the whole address is underlined.
        content.setSpan(new UnderlineSpan(), 0, content.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailView.setText(content);

        contactButton.setOnClickListener(this);
        leadButton.setOnClickListener(this);

        CrmDatabaseManager dbMgr = CrmDatabaseManager.getInstance(getContext());
        // A stored config decides visibility right away. Only when no config is stored is a fields
        // request sent, and its answer reaches ConfigListener later. If the stored config is not
        // createable, the button keeps whatever visibility the layout gives it.
        ConfigItem leadConfig = dbMgr.getConfig("lead");
        if (leadConfig != null) {
            if (leadConfig.isCreateable())
                leadButton.setVisibility(View.VISIBLE);
        } else
        //Get fields for the Leads object
        {
          CrmServiceTask.requestObjectFields(getContext(), "lead");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister call in onStop, so config events reach ConfigListener only
        // between the two calls.
        CrmHelper.registerReceiver(getContext(), crmReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();

        CrmHelper.unregisterReceiver(getContext(), crmReceiver);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with a null parent because the view becomes the AlertDialog's content through
        // builder.setView.
        View v = inflater.inflate(R.layout.fragment_dialog_new_contact, null);

        this.bindViews(v);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);

        return builder.create();
    }

    public void setContactTypeListener(ContactTypeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // dismiss() below runs in every case, even when no listener is set or the view id matches
        // neither button.
        String name = null;
        String email = null;
        Bundle args = null;

        if (listener != null) {
            args = getArguments();
            name = args.getString("argName");
            email = args.getString("argEmail");

            // Any other view id falls through to default, so no callback fires.
            switch (v.getId()) {
            case R.id.createContact:
                listener.onTypeChosen("contact", name, email);
                break;

            case R.id.createLead:
                listener.onTypeChosen("lead", name, email);
                break;

            default:
                /* Nothing */
            }
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver routes config events to ConfigListener. It must exist before the register
        // call in onStart.
        crmReceiver = new CrmServiceReceiver(new ConfigListener());
    }

    private class ConfigListener extends CrmHelper.CrmEventAdapter {
        @Override
        public void onConfigReceived(int status, ConfigItem config) {
            Log.d("NewContactDialog", "onConfigReceived: status=" + status);

            if (status == Activity.RESULT_OK) {
                // Only a RESULT_OK event whose config object is "lead" is handled; configs for
                // other objects are ignored.
                if (config != null && config.getObject().equals("lead"))
                {
                      if(config.isCreateable())
                        leadButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
