package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.assistantto.api.TimeZoneOption;

import java.util.Arrays;

import unnamed.LayoutRes;
import unnamed.StringRes;
import unnamed.TimezoneAdapter;
import unnamed.ViewIds;

/**A time zone list fragment for displaying available time zones and filtering results.*/
public class TimezoneFragment extends SectionFormFragment
        implements TimezoneAdapter.OnTimezoneClickListener {
    public static final String TAG = TimezoneFragment.class.getSimpleName();

    /** Creates a new instance of TimezoneFragment based on the given params.
     * @param currentTimezone The index of the current timezone. Used for scrolling the selected
     * timezone into view.
     * @param timezones The timezones to display.
     * @return A new instance of TimezoneFragment. */
    public static TimezoneFragment newInstance(int currentTimezone, TimeZoneOption[] timezones) {
        TimezoneFragment fragment = new TimezoneFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CURR_TIMEZONE, currentTimezone);
        // Both values are read back in onActivityCreated under these same keys, so the key
        // constants must stay shared between the two sides.
        args.putParcelableArray(ARG_TIMEZONES, timezones);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_CURR_TIMEZONE = "argA2CurrentTimezone";
    private static final String ARG_TIMEZONES = "argA2Timezones";
    /**
     * Holds the full, unfiltered list from the arguments. filterTimezones and reloadTimezones
     * restore the adapter from it.
     */
    TimeZoneOption[] timezones;
    private TimezoneListener listener;
    private RecyclerView recyclerView;
    private TimezoneAdapter adapter;

    /** Indicates that a time zone was selected.
     * @param timezone The selected time zone. */
    @Override
    public void onTimezoneClick(TimeZoneOption timezone) {
        logDebug("onTimezoneClick: " + timezone.getLabel());
        // listener is assigned only in onAttach, so a click before then is logged and ignored.
        if (listener != null) {
            listener.onTimezoneSelected(timezone);
        }
    }

    /** Sets the activity title. */
    @Override
    public void onStart() {
        super.onStart();

        setActivityTitle(StringRes.title_timezone);
    }

    /** Filters the time zone list for the given search query and hides the keyboard.
     * @param search The term string to filter the list on. */
    public void filterTimezones(CharSequence search) {
        // Until onActivityCreated has created the adapter, filtering does nothing and the keyboard
        // is left as it is.
        if (adapter != null) {
            // Reload the list before filtering, if necessary.
            if (adapter.isFiltered()) {
                // Restoring the full list first makes every search filter all time zones, not just
                // the result of the previous search.
                adapter.setTimezones(timezones);
            }
            adapter.getFilter().filter(search);
            hideKeyboard();
        }
    }

    /** Reloads the time zone list to clear any filtering. */
    public void reloadTimezones() {
        // Reload the list if necessary.
        if (adapter != null && adapter.isFiltered()) {
            adapter.setTimezones(timezones);
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This method dereferences recyclerView, which only onCreateView assigns, so onCreateView
        // must have run first.
        super.onActivityCreated(savedInstanceState);

        // Setup the adapter.
        adapter = new TimezoneAdapter(getActivity());
        Parcelable[] parcelables = getArguments().getParcelableArray(ARG_TIMEZONES);
        timezones = Arrays.copyOf(parcelables, parcelables.length, TimeZoneOption[].class);
        adapter.setTimezones(timezones);
        adapter.setOnTimezoneClickListener(this);

        // Setup recycler view.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        // Scroll the currently selected time zone into view.
        int curr = getArguments().getInt(ARG_CURR_TIMEZONE, 0);
        // curr defaults to 0 when the argument is absent. An index outside the array skips the
        // scroll instead of throwing.
        if (curr >= 0 && curr < timezones.length) {
            TimeZoneOption timezone = timezones[curr];
            // curr indexes the argument array, so the matching row is looked up in the adapter. A
            // negative result means the option is not listed, and no scroll happens.
            int currIndex = adapter.indexOfTimezone(timezone);
            if (currIndex >= 0) {
                recyclerView.scrollToPosition(currIndex);
            }
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement TimezoneListener, or attaching fails with a
            // ClassCastException that names the activity.
            listener = (TimezoneListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + TimezoneListener.class.getSimpleName());
        }
    }

    /** {@inheritDoc}*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** {@inheritDoc}*/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutRes.fragment_menu_list, container, false);
        recyclerView = root.findViewById(ViewIds.a2MenuList);
        return root;
    }

    /** Notification interface for handling events indicating that a different time zone was
     * selected. */
    public interface TimezoneListener {
        /** Indicates that a different time zone was selected.
         * @param timezone The timezone that was selected. */
        void onTimezoneSelected(TimeZoneOption timezone);
    }
}
