package com.garnelin.assistantto.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.LayoutRes;
import unnamed.MeetingLengthAdapter;
import unnamed.StringRes;
import unnamed.ViewIds;

/**A meeting list fragment for displaying available meeting lengths. This does not currently
 * support filtering.*/
public class MeetingLengthFragment extends SectionFormFragment
        implements MeetingLengthAdapter.OnMeetingLengthClickListener {
    public static final String TAG = MeetingLengthFragment.class.getSimpleName();

    /** Creates a new instance of MeetingLengthFragment based on the given params.
     * @param meetingLengths The lengths of time that should be available for the user
     * to select.
     * @return A new instance of MeetingLengthFragment. */
    public static MeetingLengthFragment newInstance(int[] meetingLengths) {
        MeetingLengthFragment fragment = new MeetingLengthFragment();
        Bundle args = new Bundle();
        // The array is stored under ARG_MEETING_LENGTHS and read back in onActivityCreated with the
        // same key. If either side changes alone, Bundle.getIntArray returns null and the adapter
        // gets no lengths.
        args.putIntArray(ARG_MEETING_LENGTHS, meetingLengths);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_MEETING_LENGTHS = "argA2MeetingLengths";

    private MeetingLengthListener listener;
    private RecyclerView recyclerView;
    private MeetingLengthAdapter adapter;

    /** Indicates that a meeting length was selected.
     * @param minutes The length of the meeting. */
    @Override
    public void onMeetingLengthClick(int minutes) {
        logDebug("onMeetingLengthClick: " + minutes);
        // listener is assigned only in onAttach, so a click that arrives before then is logged and
        // dropped.
        if (listener != null) {
            listener.onMeetingLengthSelected(minutes);
        }
    }

    /** Sets the activity title. */
    @Override
    public void onStart() {
        super.onStart();

        setActivityTitle(StringRes.title_meeting_length);
    }

    /** {@inheritDoc}*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This method dereferences recyclerView, which only onCreateView assigns, so onCreateView
        // must have run before it.
        super.onActivityCreated(savedInstanceState);

        // Setup the adapter.
        adapter = new MeetingLengthAdapter(getActivity());
        int[] meetingLengths = getArguments().getIntArray(ARG_MEETING_LENGTHS);
        adapter.setMeetingLengths(meetingLengths);
        adapter.setOnMeetingLengthClickListener(this);

        // Setup recycler view.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }

    /** {@inheritDoc}*/
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement MeetingLengthListener. Otherwise attaching fails
            // with a ClassCastException that names the activity.
            listener = (MeetingLengthListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement " + MeetingLengthListener.class.getSimpleName());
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

    /** Notification interface for handling events indicating that the user selected a different
     * meeting length. */
    public interface MeetingLengthListener {
        /** Indicates that the user selected a different meeting length.
         * @param minutes The selected meeting length. */
        void onMeetingLengthSelected(int minutes);
    }
}
