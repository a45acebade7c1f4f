/*
 * Lists the saved locations from LocationStore in an adapter that takes favorites and the other
 * locations as two separate lists, and passes a tapped location to the hosting activity through
 * LocationPickListener. Marking or unmarking a favorite moves the entry in the adapter and writes
 * the flag back to the store. The adapter is created and filled once per fragment instance, and
 * search text from the host is filtered against the full list reloaded from the store.
 */
package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import unnamed.LocationListAdapter;
import unnamed.LocationStore;
import unnamed.ViewIds;
import unnamed.LayoutRes;
import unnamed.StringRes;

/**
 * Fragment that lists the saved locations. Use the {@link
 * LocationFragment#newInstance} factory method to create an instance of
 * this fragment.
 */
public class LocationFragment extends SectionFormFragment implements LocationListAdapter.LocationListener {

    public static final String TAG = LocationFragment.class.getSimpleName();

    private LocationPickListener listener;

    private RecyclerView recyclerView;
    private LocationListAdapter locationAdapter;

    /**
     * Splits the store's locations by favorite flag, keeps the store's order within each group,
     * and replaces the adapter's content.
     */
    private void loadLocations() {

        List<String> sectionList = new ArrayList<>();
        List<String> dataList = new ArrayList<>();
        LocationStore store = LocationStore.getInstance(getActivity());
        List<String> locations = store.getLocations();
        for (String location : locations) {
            if (store.isFavorite(location)) {
                sectionList.add(location);
            } else {
                dataList.add(location);
            }
        }

        locationAdapter.setLocations(sectionList, dataList);
    }

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        setActivityTitle(StringRes.title_location);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(LayoutRes.fragment_menu_list, container, false);

        recyclerView = (RecyclerView)view.findViewById(ViewIds.a2MenuList);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter and its data outlive the view, so a rebuilt view reuses them without reading
        // the store again.
        if (locationAdapter == null) {
            locationAdapter = new LocationListAdapter(getActivity());
            loadLocations();
            locationAdapter.setListener(this);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(locationAdapter);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The hosting activity must implement LocationPickListener; any other host fails here with
        // a message naming the interface.
        try {
            listener = (LocationPickListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + LocationPickListener.class.getSimpleName());
        }
    }

    @Override
    public void onLocationChanged(final int position, final String location, final boolean favorite) {
        // Posted so the remove and re-add run on the view's message queue after the adapter
        // callback that reported the change has returned.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The entry is removed at its old position and added again with the new flag, and
                // the store is updated to match.
                locationAdapter.removeLocation(position);
                locationAdapter.addLocation(location, favorite);
                LocationStore.getInstance(getActivity()).setFavorite(location, favorite);
            }
        });
    }

    @Override
    public void onLocationClicked(String location) {
        logDebug("onLocationClick: " + location);
        if (listener != null) {
            listener.onLocationSelected(location);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void filterLocations(CharSequence text) {
        // Does nothing before onActivityCreated has created the adapter.
        if (locationAdapter != null) {
            // An empty or filtered adapter is refilled from the store before the filter is applied,
            // so every search looks at all locations, not only at those the last one left.
            if (locationAdapter.getItemCount() == 0 || locationAdapter.isFiltered()) {
                loadLocations();
            }
            locationAdapter.getFilter().
                    filter(text);
            // The keyboard is hidden after each search request.
            hideKeyboard();
        }
    }

    public void reloadIfEmpty() {
        // A filtered list is reloaded too, so clearing the search shows every location again.
        if (locationAdapter != null
                && (locationAdapter.getItemCount() == 0 || locationAdapter.isFiltered())) {
            loadLocations();
        }
    }

    public interface LocationPickListener {

        void onLocationSelected(String location);
    }
}
