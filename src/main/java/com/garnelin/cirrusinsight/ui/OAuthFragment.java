/*
 * Base for OAuth screens that supplies red or blue outlined-button drawables and text colors,
 * chosen by a destructive flag, and leaves startAuthentication and resetAuth as empty hooks for
 * subclasses to override.
 */
package com.garnelin.cirrusinsight.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garnelin.cirrusinsight.R;

/**
 * Base fragment for OAuth screens; hosting activities must implement {@link OAuthListener}.
 */
public class OAuthFragment extends CrmErrorFragment {

    public interface OAuthListener {
        void onOAuthResult(String url, String code, String error, boolean isCancelled);
    }

    public static final String TAG = OAuthFragment.class.getSimpleName();

    /**
     * Set in onAttach from the hosting context, and null before that.
     */
    protected OAuthListener oauthListener;

    /**
     * Both styling helpers resolve resources through getActivity(), so call them only while the
     * fragment is attached.
     */
    protected Drawable getButtonBackground(boolean destructive) {
        if (destructive) {
            return androidx.core.content.ContextCompat.getDrawable(getActivity(),
                    R.drawable.outlined_button_background_red);
        } else {
            return androidx.core.content.ContextCompat.getDrawable(getActivity(),
                    R.drawable.outlined_button_background_blue);
        }
    }

    /**
     * Returns a resolved color value, not a resource ID, and pairs with the drawable that
     * getButtonBackground picks for the same flag.
     */
    protected int getButtonTextColor(boolean destructive) {
        return destructive ?
                androidx.core.content.ContextCompat.getColor(getActivity(), R.color.button_text_red) :
                androidx.core.content.ContextCompat.getColor(getActivity(), R.color.button_text_blue);
    }

    public void startAuthentication(String primaryId, String platform) {
        // Do nothing in base class
    }

    public void resetAuth() {
        // Do nothing in base class
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A failed cast is rethrown naming the host, so a host without the interface fails at
        // attach time.
        try {
            oauthListener = (OAuthListener)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OAuthListener");
        }
    }
}
