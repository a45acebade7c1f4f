package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.garnelin.cirrusinsight.R;

/**
 * Fragment made to edit text in a big text area.
 */
public class EditTextFragment extends BaseFragment {

    private static final String ARG_TEXT = "argText";

    /**
     * Set in onAttach; onOptionsItemSelected calls it with the current text.
     */
    private OnSaveTextListener listener;
    private EditText editText;

    public static EditTextFragment newInstance(String text) {
        EditTextFragment fragment = new EditTextFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_save:
            // Returning true marks the save item as handled; any other item returns false so other
            // handlers may take it.
            listener.onSave(editText.getText().toString());
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnSaveTextListener) context;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the interface the host context must implement.
            throw new ClassCastException(context.toString()
                    + " must implement OnSaveTextListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the save item does not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_text, container, false);
        editText = (EditText) view.findViewById(R.id.editText);

        final Bundle args = getArguments();
        // The starting text is read from the arguments each time a view is built.
        editText.setText(args.getString(ARG_TEXT));

        return view;
    }

    /**
     * Receives the edited text when the user saves it.
     */
    public interface OnSaveTextListener {
        public abstract void onSave(String text);
    }
}
