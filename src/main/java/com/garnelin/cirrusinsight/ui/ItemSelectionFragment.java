/*
 * Shows option groups in a list and keeps the user's selections across re-creation. newInstance
 * packs the groups and the starting selections into the arguments. onCreate builds a
 * SelectionAdapter from them, preferring selections saved in onSaveInstanceState over the starting
 * ones, and onCreateView attaches that adapter to a RecyclerView. Option taps come back through
 * onOptionSelected and go to the adapter, which getSelections also reads.
 */
package com.garnelin.cirrusinsight.ui;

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
import unnamed.SelectionAdapter;

public class ItemSelectionFragment extends BaseFragment implements OptionsAdapter.OnOptionSelectedListener {

    private SelectionAdapter adapter;

    public static ItemSelectionFragment newInstance(OptionGroup[] optionGroups, int[] selections) {
        ItemSelectionFragment fragment = new ItemSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelableArray("argArray", optionGroups);
        args.putIntArray("argSelections", selections);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current selections are saved so that onCreate can restore them in place of the
        // argument selections.
        outState.putIntArray("savedSelections", getSelections());
    }

    @Override
    public void onOptionSelected(int newSelection) {
        adapter.select(newSelection);
    }

    public int[] getSelections() {
        // Reads from the adapter, so it works only after onCreate has created it.
        return adapter.getSelections();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        int[] selections;
        // After re-creation the saved selections replace the ones passed in, so the user's changes
        // are kept.
        if (savedInstanceState != null) {
            selections = savedInstanceState.getIntArray("savedSelections");
        } else {
            selections = args.getIntArray("argSelections");
        }
        // The adapter is created in onCreate rather than onCreateView, so the groups and
        // selections are set up once per fragment instance and each new view reuses them.
        adapter = new SelectionAdapter(this);
        // An unparcelled array is a plain Parcelable[], so cast each element.
        Parcelable[] parcelables = args.getParcelableArray("argArray");
        for ( int i=0; i < parcelables.length; i++ ) {
            adapter.addOptionGroup((OptionGroup) parcelables[i]);
        }
        // Selections are applied after all option groups have been added.
        adapter.restoreSelections(selections);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout
        View parent = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        RecyclerView recyclerView = (RecyclerView) parent.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return parent;
    }
}
