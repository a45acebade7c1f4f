/*
 * Shows the legal notices page bundled in the app assets in a WebView, and sets the screen title
 * each time the fragment resumes.
 */
package com.garnelin.cirrusinsight.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garnelin.cirrusinsight.R;

/**
 * Shows the legal notices.
 */
public class LegalFragment extends BaseFragment {

    public static LegalFragment newInstance() {
        return new LegalFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume rather than once, so the title is restored whenever this screen comes
        // back into view.
        setTitleResource(R.string.title_legal);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WebView view = (WebView) inflater.inflate(R.layout.fragment_legal, container, false);
        view.loadUrl("file:///android_asset/legal.html");
        return view;
    }
}
