/*
 * Shows a message with a sign-in button, or a progress indicator in place of the button, and
 * reports button taps to the host activity's SignInCallback. The message comes from the "message"
 * argument that newInstance sets and onCreate reads. showProgress switches between the two states
 * and relies on onCreateView having found the views first.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;

/**
 * Shows progress and sign in buttons for various states.
 */
public class CrmSignInFragment extends CrmErrorFragment implements View.OnClickListener {
    private static final String TAG = CrmSignInFragment.class.getSimpleName();

    protected SignInCallback callback;

    private TextView titleView;

    private TextView signInButton;

    private View progressView;

    private String message;

    public static CrmSignInFragment newInstance(String message) {
        CrmSignInFragment fragment = new CrmSignInFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When show is true, displays the given message with progress and hides the button; when
     * false, restores the argument message and shows the button again, ignoring the message
     * parameter.
     */
    public void showProgress(boolean show, String message) {
        if (show) {
            titleView.setText(message);
            progressView.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
        } else {
            titleView.setText(this.message);
            signInButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.crmSignInButton:
                // The host decides what signing in does; this fragment only forwards the tap.
                callback.onSignIn();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement SignInCallback; otherwise attaching fails with a
            // ClassCastException that names the context.
            callback = (SignInCallback)context;
        } catch (ClassCastException ce) {
            throw new ClassCastException(context.toString() + " must implement " +
                    SignInCallback.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with a null root, so the view is not attached here; a container, when given, is
        // then made visible.
        View view = inflater.inflate(R.layout.crm_sign_in, null /* root */);

        titleView = view.findViewById(R.id.crmSignInMessage);
        titleView.setText(message);

        signInButton = view.findViewById(R.id.crmSignInButton);
        signInButton.setOnClickListener(this);

        progressView = view.findViewById(R.id.crmSignInProgress);

        if (null != container) {
            container.setVisibility(View.VISIBLE);
        }
        return view;
    }

    // Listener interface for the containing activity.
    public interface SignInCallback {
        void onSignIn();
    }
}
