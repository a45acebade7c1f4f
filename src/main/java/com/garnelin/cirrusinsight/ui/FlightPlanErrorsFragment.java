package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.CrmDatabaseManager;
import com.garnelin.cirrusinsight.crm.database.Flight;
import com.garnelin.cirrusinsight.crm.database.Outcome;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.List;
import java.util.Locale;

import unnamed.AppPreferences;
import unnamed.FlightActions;
import unnamed.FlightListAdapter;
import unnamed.LocaleResolver;
import unnamed.MessageDialogFragment;

/**
 * Displays a list of flights with errors for the current user. Errors can be
 * resolved by retrying, skipping or stopping the affected flight.
 */
public class FlightPlanErrorsFragment extends CrmErrorFragment
        implements FlightListAdapter.FlightActionListener,
        MessageDialogFragment.DialogButtonListener {
    public static final String TAG = FlightPlanErrorsFragment.class.getSimpleName();

    // Saved instance values
    private static final String STATE_SAVED_FLIGHT_ID   = "savedFlightId";
    private static final String STATE_SAVED_ADAPTER     = "savedAdapterItems";

    // Dialog fragment keys
    private static final String DIALOG_SKIP_FLIGHT_KEY  = "skipFlightDialog";
    private static final String DIALOG_UPDATING_FLIGHT_KEY = "updatingFlightDialog";

    /**
     * Passed as the status filter so the request asks only for flights in the "error" state. The
     * same literal decides in onFlightStatusUpdated whether a flight stays in the list.
     */
    private static final String[] errorStatusFilter = { "error" };

    /**
     * Defines callbacks that allow the parent activity to act on a flight with an error.
     */
    public interface OnStopFlightListener {
        /**
         * Called when the user requests the <var>action</var> for the flight
         * specified by the <var>flightId</var>.
         *
         * @param flightId  The ID of the flight.
         * @param action    The requested action.
         */
        void onFlightActionRequested(int flightId, String action);
    }

    /**
     * Defines callbacks that allow the parent activity to take action when the count
     * of items in the list changes.
     */
    public interface OnErrorCountListener {
        /**
         * Called when the number of items shown in the adapter has changed.
         *
         * @param count The number of items shown in the adapter.
         */
        void onErrorCountChanged(int count);
    }

    private OnStopFlightListener stopListener;
    private OnErrorCountListener errorCountListener;
    private FlightListAdapter adapter;
    private RecyclerView recyclerView;
    private View progressView;
    private TextView emptyView;

    // The current flightId of the flight experiencing an error
    private int flightId;

    //  Collection of general flight items, used for saved instances
    private Parcelable[] pendingAdapterItems;

    /**
     * Creates and returns a new instance of this fragment.
     *
     * @return A new instance of this fragment.
     */
    public static FlightPlanErrorsFragment newInstance() {
        FlightPlanErrorsFragment fragment = new FlightPlanErrorsFragment();

        return fragment;
    }

    /**
     * Restores the specified <var>adapterItems</var>. This is usually done
     * when receiving items from a fragment saved instance bundle.
     *
     * @param adapterItems The adapter items.
     */
    private void restoreAdapter(Parcelable[] adapterItems) {
        // adapterItems must not be null; onStart calls this only after checking.
        logEvent("restoreAdapter: adapterItems = " + adapterItems.length);

        adapter.restoreState(adapterItems);
    }

    /**
     * Asynchronously requests a list of flights with errors and shows
     * a loading indicator while the request is being processed.
     */
    private void loadFlightErrors() {
        logEvent("loadErrors");

        // The results arrive later through onFlightsReceived, which hides the loading indicator
        // again.
        CrmServiceTask.requestPersonStatusesForUsers(getActivity(),
                null, errorStatusFilter, false);

        showLoading(true);
    }

    /**
     * Displays or hides the loading indicator.
     *
     * @param enabled True to display the loading indicator, false otherwise.
     */
    private void showLoading(boolean enabled) {
        // The list and the progress view are never visible at the same time.
        if (enabled) {
            recyclerView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays a dialog so users are informed of skipping a flight with an error.
     */
    private void showSkipStepDialog() {
        AppPreferences prefs = AppPreferences.getInstance(getActivity());

        // With the prompt disabled, the skip is sent at once, exactly as if the dialog had been
        // confirmed in onDialogButtonClick.
        if (prefs.isSkipFlightPromptEnabled()) {
            // Show skip flight dialog
            String title = null;
            String message = getString(R.string.dialog_skip_step);
            String okButton = getString(R.string.button_okay);
            String cancelButton = getString(R.string.button_cancel);

            MessageDialogFragment dialogFrag = MessageDialogFragment.newButtonDialog(title,
                    message, okButton, null, cancelButton);
            dialogFrag.setOnButtonListener(this);
            dialogFrag.show(getFragmentManager(), DIALOG_SKIP_FLIGHT_KEY);
        } else {
            // Auto-skip the flight without showing the dialog
            FlightActions.skipFlight(getActivity(), "flights with error", flightId);

            String waitMessage = getString(R.string.dialog_flight_updating);
            showMessageDialog(DIALOG_UPDATING_FLIGHT_KEY, waitMessage);
        }
    }

    /**
     * Called when the user selects a flight plan.
     * @param flightPlanName
     *         The name of the flight plan.
     */
    @Override
    public void onViewFlightPlan(int flightId, String flightPlanName) {
        // There are no flight plans associated with this list
    }

    /**
     * Handles an updated flight by updating or removing it in the adapter and
     * displays an empty label when no items are in the adapter.
     */
    @Override
    public void onFlightStatusUpdated(int result, int flightId, String action, Flight flight) {
        if (isAdded() == false) {
            return;
        }

        // The progress dialog is dismissed for any result, even when the update is ignored below.
        dismissDialog(DIALOG_UPDATING_FLIGHT_KEY);

        // Update the flight
        if (result == -1
                && flight != null && flight.getFlightId() == this.flightId) {
            // A flight still in "error" is refreshed in place; any other status means it was
            // resolved, so it leaves the list.
            if ("error".equalsIgnoreCase(flight.getStatus())) {
                adapter.updateFlight(flight);
            } else {
                adapter.removeFlight(flight);
            }

            int errorCount = adapter.getFlightCount();
            // The empty label is only ever shown here, because updating or removing a flight can't
            // make an empty list non-empty.
            if (errorCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }

            if (errorCountListener != null) {
                errorCountListener.onErrorCountChanged(errorCount);
            }

            // Clears the pending action so a later onStart reloads from the server.
            this.flightId = 0;
        }
    }

    /**
     * Called when receiving flights with errors. The loading indicator is hidden and
     * the flights are shown in the adapter.
     */
    @Override
    public void onFlightsReceived(int result, String personId, List<Flight> flights) {
        if (isAdded() == false) {
            return;
        }

        // Hide loading indicator
        showLoading(false);

        // Populate the adapter with flights having an error
        if (result == -1 && flights != null) {
            int errorCount = flights.size();

            // The result replaces the flights shown before. An empty result still reports a count
            // of 0 to the listener.
            adapter.clear();
            if (errorCount > 0) {
                adapter.updateFlights(flights);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            if (errorCountListener != null) {
                errorCountListener.onErrorCountChanged(errorCount);
            }
        }
    }

    /**
     * Skips or retries the flight with an error.
     *
     * @param flightId
     *         The flightId.
     * @param action
     *         The requested action.
     */
    @Override
    public void onFlightAction(int flightId, String action) {
        // Actions other than "skip" and "retry" are ignored here; stopping goes to the host
        // through onChooseOutcome.
        if ("skip".equalsIgnoreCase(action)) {
            // Will skip the flight with errors
            this.flightId = flightId;
            showSkipStepDialog();
        } else if ("retry".equalsIgnoreCase(action)) {
            // Will retry the flight with errors
            this.flightId = flightId;
            FlightActions.retryFlight(getActivity(), "flights with error", this.flightId);

            String waitMessage = getString(R.string.dialog_flight_updating);
            showMessageDialog(DIALOG_UPDATING_FLIGHT_KEY, waitMessage);
        }
    }

    /**
     * Stops the flight and adds an outcome.
     *
     * @param flightId
     *         The flightId.
     * @param outcome
     *         The outcome of the flight.
     * @param startDate
     *         The start date used when stopping the flight.
     * @param notes
     *         The notes for the stopped flight.
     */
    public void stopFlight(int flightId, Outcome outcome, long startDate, String notes) {
        logEvent("stopFlight: flightId = " + flightId);

        // Recorded so that the resulting onFlightStatusUpdated is matched to this flight and not
        // ignored.
        this.flightId = flightId;
        FlightActions.stopFlight(getContext(), "flights with error", flightId, outcome, startDate, notes);
    }

    /**
     * Skips the selected flight once the skip flight dialog is confirmed.
     *
     * @param dialog
     *         The target dialog fragment.
     * @param button
     *         The button action.
     */
    @Override
    public void onDialogButtonClick(androidx.fragment.app.DialogFragment dialog, int button) {
        // Only button 0 sends the skip; any other button leaves the list unchanged.
        if (button == 0) {
            FlightActions.skipFlight(getActivity(), "flights with error", flightId);

            String waitMessage = getString(R.string.dialog_flight_updating);
            showMessageDialog(DIALOG_UPDATING_FLIGHT_KEY, waitMessage);
        }
    }

    /**
     * Saves the current flightId and adapter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        logEvent("onSaveInstanceState");

        // Save the selected flight ID that experienced an error
        outState.putInt(STATE_SAVED_FLIGHT_ID, flightId);

        // Save the input adapter state
        if (adapter != null) {
            Parcelable[] savedAdapter = adapter.saveState();
            outState.putParcelableArray(STATE_SAVED_ADAPTER, savedAdapter);
        }
    }

    /**
     * Restores the saved items or loads the flight errors when the fragment starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        logEvent("onStart");

        // Saved items take priority over a server reload. They are consumed once so that a later
        // onStart doesn't restore stale items.
        if (pendingAdapterItems != null) {
            if (pendingAdapterItems.length > 0) {
                restoreAdapter(pendingAdapterItems);
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }

            pendingAdapterItems = null;
        } else if (flightId == 0) {
            // Query the server for flight plan errors on start
            loadFlightErrors();
        }
    }

    /**
     * Called when the fragment is no longer started.
     */
    @Override
    public void onStop() {
        super.onStop();
        logEvent("onStop");
    }

    /**
     * Called just prior to when the fragment is attached to an activity.
     *
     * @param context the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Fails at attach time with a clear message rather than on the first stop request.
            stopListener = (OnStopFlightListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + OnStopFlightListener.class.getSimpleName());
        }
    }

    /**
     * Initializes the fragment by retrieving the saved instance options.
     *
     * @param savedInstanceState
     *         A bundle containing saved instance variables.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEvent("onCreate");

        // Restore the saved input adapter items if they exist
        if (savedInstanceState != null) {
            // Restored so that an update arriving after recreation is still matched to the pending
            // flight.
            flightId = savedInstanceState.getInt(STATE_SAVED_FLIGHT_ID);

            Parcelable[] savedAdapter = savedInstanceState.getParcelableArray(STATE_SAVED_ADAPTER);
            if (savedAdapter != null) {
                pendingAdapterItems = savedAdapter;
            }
        }

        // Attach the listener if the dialog fragment currently exists.
        // This may occur when the device changes orientation.
        Fragment frag = getFragmentManager().findFragmentByTag(DIALOG_SKIP_FLIGHT_KEY);
        if (frag != null && frag instanceof MessageDialogFragment) {
            ((MessageDialogFragment)frag).setOnButtonListener(this);
        }
    }

    /**
     * Called when the fragment's UI is to be created.
     *
     * @param inflater
     *         The fragment inflater.
     * @param container
     *         The fragment container.
     * @param savedInstanceState
     *         A bundle containing saved instance variables.
     * @return A configured fragment view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        logEvent("onCreateView");

        View view = inflater.inflate(R.layout.fragment_flight_plan_errors, container, false);

        LinearLayoutManager layoutMgr = new LinearLayoutManager(getActivity());

        // Setup the recycler view
        recyclerView = (RecyclerView)view.findViewById(R.id.flightPlanErrorsRecyclerView);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutMgr);
        recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), 1));

        emptyView = (TextView)view.findViewById(R.id.noFlightPlansText);
        progressView = view.findViewById(R.id.spinner);

        return view;
    }

    /**
     * Configures the flight plan errors list.
     *
     * @param savedInstanceState
     *         A bundle containing saved instance variables.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logEvent("onActivityCreated");

        // Reuse the adapter if it exists, otherwise create the adapter
        if (adapter == null) {
            adapter = new FlightListAdapter(getActivity());

            // Provide the locale used for date localization
            Locale locale;
            AccountInfo acctInfo = CrmDatabaseManager.getInstance(getActivity()).getAccountInfo();
            if (acctInfo != null) {
                locale = LocaleResolver.resolveLocale(acctInfo.getLocale());
            } else {
                // Without stored account info, dates are formatted for Locale.US.
                locale = Locale.US;
            }

            adapter.setLocale(locale);
            adapter.setShowPersonInfo(true);
            adapter.setListener(this);
        }

        // Assign the active adapter to the list view
        recyclerView.setAdapter(adapter);
    }

    /**
     * Called when the fragment is no longer in use. This is called after onStop().
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logEvent("onDestroy");
    }

    /**
     * Called when the user chooses the outcome for a failed flight.
     *
     * @param flightId the ID of the flight experiencing the error.
     */
    @Override
    public void onChooseOutcome(int flightId) {
        // The host decides how the outcome is collected; stopFlight is the entry point for
        // carrying it out.
        stopListener.onFlightActionRequested(flightId, "stop");
    }

    /**
     * Sets the listener used when the error count changes.
     *
     * @param errorCountListener The error count listener.
     */
    public void setErrorCountListener(OnErrorCountListener errorCountListener) {
        this.errorCountListener = errorCountListener;
    }

    // Intentionally a no-op.
    private static void logEvent(String message) {
    }
}
