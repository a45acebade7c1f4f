/*
 * Lists flight plans in a RecyclerView and passes the tapped one to the host activity, which must
 * implement OnFlightPlanSelectedListener. The startsWith filter comes from the arguments, and
 * onStart requests the first page through CrmServiceTask only when no list is held.
 * onFlightPlansReceived accepts a result only when its filter equals this fragment's. A received
 * list is kept in flightPlans, saved across recreation as a parcelable ArrayList and bound to a
 * new FlightPlanAdapter2 in onCreateView, so a restored fragment shows its list without another
 * request.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.FlightPlan;
import com.garnelin.cirrusinsight.ui.widget.ListDividerDecoration;

import java.util.ArrayList;
import java.util.List;

import unnamed.FlightPlanAdapter2;

public class FlightPlanListFragment extends CrmErrorFragment
        implements FlightPlanAdapter2.OnFlightPlanClickListener {

    /**
     * Implemented by the host activity; onAttach enforces it.
     */
    public interface OnFlightPlanSelectedListener {
        void onFlightPlanSelected(FlightPlan flightPlan);
    }

    private static final String TAG = FlightPlanListFragment.class.getSimpleName();

    private RecyclerView recyclerView;

    private FlightPlanAdapter2 adapter;

    private TextView emptyView;

    private View progressView;

    /**
     * Null until a result arrives or a saved list is restored; a null list is what makes onStart
     * send the request.
     */
    private List<FlightPlan> flightPlans;

    /**
     * The filter sent with the request and compared with each response's filter; null means no
     * filter, and "email" also picks the empty-list text.
     */
    private String startsWith;

    private OnFlightPlanSelectedListener listener;


    @Override
    public void onFlightPlanClicked(FlightPlan flightPlan) {
        // Relies on the listener set in onAttach.
        listener.onFlightPlanSelected(flightPlan);
    }


    @Override
    public void onFlightPlansReceived(int status, List<FlightPlan> flightPlans,
                                      int limit, int page, boolean sortAsc,
                                      String sortBy, String startsWith) {
        // When canShowError(status) is true the list is applied; otherwise the spinner is hidden
        // and the empty view shown, skipped while progressView is still null before onCreateView.
        if (canShowError(status)) {
            // Accepts only a response for this fragment's filter, meaning both null or equal
            // strings; a fragment filtering "email" ignores a response for null, and the reverse.
            if ((this.startsWith == null && startsWith == null)
                    || (this.startsWith != null && this.startsWith.equals(startsWith))) {
                this.flightPlans = flightPlans;
                this.adapter = new FlightPlanAdapter2(flightPlans);
                this.adapter.setListener(this);
                this.recyclerView.setAdapter(adapter);
                this.progressView.setVisibility(View.GONE);
                // The empty view is only ever made visible here, never hidden, so a non-empty list
                // leaves it as the layout set it.
                if (this.flightPlans.isEmpty()) {
                    this.emptyView.setVisibility(View.VISIBLE);
                }
            }
        } else if (null != this.progressView){
            this.progressView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach with a
            // ClassCastException naming the context.
            this.listener = (OnFlightPlanSelectedListener) context;
        }
        catch (ClassCastException ignored) {
            throw new ClassCastException(
                    context.toString() + " must implement OnFlightPlanSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.startsWith = getArguments().getString("argStartsWith");
        if (null != savedInstanceState) {
            // A restored list lets onStart skip the request.
            this.flightPlans = savedInstanceState.getParcelableArrayList("savedFlightPlans");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (null != this.flightPlans) {
            // putParcelableArrayList needs an ArrayList, so any other List type is copied into one
            // first.
            if (this.flightPlans instanceof ArrayList<?>) {
                outState.putParcelableArrayList("savedFlightPlans",
                        (ArrayList<FlightPlan>) this.flightPlans);
            }
            else {
                outState.putParcelableArrayList("savedFlightPlans",
                        new ArrayList<>(this.flightPlans));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recyclerview, container, false);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.addItemDecoration(new ListDividerDecoration(getContext(), LinearLayoutManager.VERTICAL));
        this.progressView = view.findViewById(R.id.progress);
        this.emptyView = (TextView) view.findViewById(R.id.empty);

        // The "email" filter gets the with-emails message; any other filter, including null, gets
        // the plain one.
        if (null != this.startsWith && this.startsWith.equals("email")) {
            this.emptyView.setText(R.string.fp_empty_list_with_emails);
        }
        else {
            this.emptyView.setText(R.string.fp_empty_list);
        }

        // A list held from before, such as after recreation, is shown at once with a fresh adapter
        // bound to this view.
        if (null != this.flightPlans) {
            this.adapter = new FlightPlanAdapter2(this.flightPlans);
            this.adapter.setListener(this);
            this.recyclerView.setAdapter(this.adapter);
            if (this.flightPlans.isEmpty()) {
                this.emptyView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitleResource(R.string.title_choose_flight_plan);
        if (null == this.flightPlans) {
            // first page of 50 flight plans, sorted ascending by name
            CrmServiceTask.requestPagedList(getContext(), 50, 1, true, "name", this.startsWith);
            this.progressView.setVisibility(View.VISIBLE);
        }
    }

    public static FlightPlanListFragment newInstance(String startsWith) {
        FlightPlanListFragment fragment = new FlightPlanListFragment();
        Bundle args = new Bundle();
        args.putString("argStartsWith", startsWith);
        fragment.setArguments(args);
        return fragment;
    }
}
