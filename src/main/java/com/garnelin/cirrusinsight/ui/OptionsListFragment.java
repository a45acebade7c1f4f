/*
 * Shows a vertical list of option groups and passes the index the user picks on to the hosting
 * context. newInstance packs the groups, a starting selection and a blank-header flag into the
 * fragment arguments. onCreate rebuilds the adapter from those arguments before onCreateView
 * attaches it to the RecyclerView. The adapter reports picks back to this fragment, which relays
 * them to the listener that onAttach takes from the host, so attachment has to come before any
 * pick.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;

import unnamed.OptionGroup;
import unnamed.OptionsAdapter;

public class OptionsListFragment extends BaseFragment
        implements OptionsAdapter.OnOptionSelectedListener {

    protected OptionsAdapter optionsAdapter;
    private OnOptionSelectedListener listener;

    /**
     * Uses true as the default for the blank-header flag.
     */
    public static OptionsListFragment newInstance(OptionGroup[] objects, int selectionIndex) {
        return newInstance(objects, selectionIndex, true);
    }

    public static OptionsListFragment newInstance(OptionGroup[] objects, int selectionIndex,
            boolean showBlankHeader) {
        OptionsListFragment optionsListFragment = new OptionsListFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("argArray", objects);
        args.putInt("argSelection", selectionIndex);
        args.putBoolean("argShowBlankHeader", showBlankHeader);
        optionsListFragment.setArguments(args);
        return optionsListFragment;
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int index);
    }

    @Override
    public void onOptionSelected(int index) {
        // Relays the pick unchanged to the host; listener is only set in onAttach.
        listener.onOptionSelected(index);
    }

    /**
     * Subclasses can override this to supply a different adapter; onCreate calls it once each time
     * the fragment is created.
     */
    protected OptionsAdapter createAdapter() {
        return new OptionsAdapter(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement OnOptionSelectedListener; otherwise the cast error
            // is rethrown with a message naming the context.
            listener = (OnOptionSelectedListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnOptionSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        optionsAdapter = createAdapter();
        // If the key is missing, a blank header is shown.
        boolean showBlankHeader = args.getBoolean("argShowBlankHeader", true);
        // A restored bundle hands back a plain Parcelable[], so cast each element
        Parcelable[] arrayParcels = args.getParcelableArray("argArray");
        for (int i = 0; i < arrayParcels.length; i++) {
            OptionGroup option = (OptionGroup) arrayParcels[i];
            optionsAdapter.addOptionGroup(option, showBlankHeader);
        }
        // A negative index leaves nothing preselected, e.g. -1 skips select; if the key is
        // missing, getInt returns 0, so the first entry is selected.
        int selectionIndex = args.getInt("argSelection");
        if (selectionIndex >= 0) {
            optionsAdapter.select(selectionIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // The linear layout manager stacks the rows vertically, one option per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(optionsAdapter);
        return v;
    }
}
