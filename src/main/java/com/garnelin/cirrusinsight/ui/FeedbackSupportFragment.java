/*
 * Shows a support menu of five tappable rows: about, legal, knowledge base, feedback and contact.
 * It hands each tap to the hosting activity through the Callback interface. The host is captured
 * in onAttach and must implement Callback. onCreateView builds the rows and registers the fragment
 * as their click listener. onClick then matches the tapped view's id to the one Callback method
 * for that row.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garnelin.cirrusinsight.R;

public class FeedbackSupportFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The host activity implements this interface; the fragment only routes taps and leaves the
     * response to each row to the host.
     */
    public interface Callback {
        public void onAboutClicked();
        public void onLegalClicked();
        public void onKnowledgeBaseClicked();
        public void onFeedbackClicked();
        public void onContactClicked();
    }

    public static FeedbackSupportFragment newInstance() {
        return new FeedbackSupportFragment();
    }

    /**
     * Set in onAttach from the attaching context, so onClick relies on attachment having happened
     * first.
     */
    private Callback callback;

    @Override
    public void onResume() {
        super.onResume();
        // Setting the title on every resume restores it whenever this screen comes back to the
        // foreground.
        setTitleResource(R.string.title_feedback_support);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about:
                callback.onAboutClicked();
                break;
            case R.id.legal:
                callback.onLegalClicked();
                break;
            case R.id.knowledgeBase:
                callback.onKnowledgeBaseClicked();
                break;
            case R.id.feedback:
                callback.onFeedbackClicked();
                break;
            case R.id.contact:
                callback.onContactClicked();
                break;
            default:
                // no-op
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement Callback fails here with a message naming the
            // context, rather than later at the first tap.
            callback = (Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement FeedbackSupportFragment.Callback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback_support, container, false);

        View about = setupSettingFieldNoText(view, R.id.about, R.string.settings_about, true);
        View legal = setupSettingFieldNoText(view, R.id.legal, R.string.settings_legal, false);
        View knowledge = setupSettingFieldNoText(view, R.id.knowledgeBase, R.string.settings_knowledge_base, false);
        View feedback = setupSettingFieldNoText(view, R.id.feedback, R.string.settings_feedback, false);
        // The contact row is looked up directly instead of through setupSettingFieldNoText, so no
        // label is applied to it here.
        View contact = view.findViewById(R.id.contact);

        about.setOnClickListener(this);
        legal.setOnClickListener(this);
        knowledge.setOnClickListener(this);
        feedback.setOnClickListener(this);
        contact.setOnClickListener(this);

        return view;
    }
}
