package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * A ClickToCallFragment created with argIsLogCallEnabled set to false. Clicks on views carrying a
 * String tag are reported to the host activity's Callbacks.
 */
public class FlightPlansCallFragment extends ClickToCallFragment {

    @SuppressWarnings("unused")
    private static final String TAG = FlightPlansCallFragment.class.getSimpleName();

    /*
     * Provide a callback interface to notify when a call result is selected.
     */

    private Callbacks callbacks;

    /**
     * Callbacks for notifying when a call result is selected.
     */
    public interface Callbacks {
        /**
         * Notify that the call tag is selected.
         * @param tag the selected call tag.
         */
        void onTagSelected(String tag);
    }

    /**
     * Prepare and create a new instance using the specified record id.
     * @param id the id of the related record.
     * @return a fully initialized call fragment instance.
     */
    public static FlightPlansCallFragment newInstance(String id) {
        FlightPlansCallFragment fragment = new FlightPlansCallFragment();
        Bundle args = new Bundle();
        args.putBoolean("argIsLogCallEnabled", false);
        args.putString("argRecordId", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for request code 1 are not passed on to the base class.
        if (requestCode != 1) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        // Notify the activity that a call result was chosen.
        String callResult = (String) view.getTag();
        // Views without a tag are ignored, and a tag that is not a String throws
        // ClassCastException.
        if (callResult != null) {
            callbacks.onTagSelected(callResult);
        }
    }

    // Connect the activity as our callback client.

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Callbacks. Otherwise attaching fails with a message
            // naming the interface.
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FlightPlansCallFragment.Callbacks");
        }
    }

}
