package com.garnelin.cirrusinsight.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmHelper;

/**
 * Shows the OAuth sign-in page for one service provider and passes the redirect URL to the host.
 * The WebView lives in a headless fragment found under FRAGMENT_TAG_WEBVIEW, so a sign-in that is
 * under way keeps its page when this view is re-created.
 */
public class CrmSignInFragment2 extends BaseFragment {

	public static final String TAG = CrmSignInFragment2.class.getSimpleName();

	private static final String SAVED_PROGRESS_BAR_VISIBILITY = "savedProgressBarVisibility"; //$NON-NLS-1$

	private static final String FRAGMENT_TAG_WEBVIEW = "fragmentTagWebview"; //$NON-NLS-1$

	private static final String ARG_SERVICE_PROVIDER = "argServiceProvider"; //$NON-NLS-1$

	protected String serviceProvider;
	protected WebView webView;
	protected FrameLayout webViewContainer;
	protected View progressView;
	
	protected OAuthSignInListener listener;
	
	/**
	 * The host context must implement this, or onAttach throws ClassCastException.
	 */
	public interface OAuthSignInListener {
		void onSignInUrlReady(String serviceProvider, String url);
	}
	
	public static CrmSignInFragment2 newInstance(String serviceProvider) {
		CrmSignInFragment2 fragment = new CrmSignInFragment2();
		Bundle argument = new Bundle();
		argument.putString(ARG_SERVICE_PROVIDER, serviceProvider);
		fragment.setArguments(argument);
		return fragment;
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    	if (webView != null && !getActivity().isChangingConfigurations()) {
    		// The WebView is kept for reuse, so unless the activity is being re-created it is
    		// blanked here. It is also removed from the
    		// container because onCreateView adds it to a new container, and Android rejects adding
    		// a view that still has a parent.
    		webView.loadUrl("about:blank"); //$NON-NLS-1$
    	}
    	if (webViewContainer != null) {
			webViewContainer.removeAllViews();
    	}
    }
    
	@Override
	public void onResume() {
		super.onResume();
		// The comparison ignores case. Providers other than google and office keep the current
		// title.
		if ("google" //$NON-NLS-1$
				.equalsIgnoreCase(serviceProvider)) {
			setTitleResource(R.string.title_google_login);
		} else if ("office" //$NON-NLS-1$
				.equalsIgnoreCase(serviceProvider)) {
			setTitleResource(R.string.title_office_login);
		}
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		// progressView is set only in onCreateView, so this needs the view to have been created.
		// onCreateView restores the saved value.
		outState.putInt(SAVED_PROGRESS_BAR_VISIBILITY, 
				progressView.getVisibility());
    }
	
	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (isResumed()) {
					progressView.setVisibility(View.GONE);
					view.requestFocus();
					// about:blank is loaded both when clearing and after a redirect, so it must
					// never be handled as a redirect.
					if (!("about:blank".equalsIgnoreCase(url)) //$NON-NLS-1$
							&& CrmHelper.isServerUrl(url)) {
						handleRedirectUrl(url);
					}
				}
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon) {
				progressView.setVisibility(View.VISIBLE);
			}
		};
	}
	
	protected void handleRedirectUrl(String authorizationUrl) {
		// Blank the page first so that a later re-creation sees about:blank and starts a fresh
		// sign-in instead of handling the same redirect twice.
		webView.loadUrl("about:blank"); //$NON-NLS-1$
		listener.onSignInUrlReady(serviceProvider, authorizationUrl);
	}
	
	protected void loadAuthUrl() {
		webView.loadUrl(CrmHelper.getAuthUrl(getActivity(), 
				serviceProvider));
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (OAuthSignInListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() 
					+ " must implement OAuthSignInListener"); //$NON-NLS-1$
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is null if the fragment was not built through newInstance.
		this.serviceProvider = getArguments().getString(ARG_SERVICE_PROVIDER);
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public View onCreateView(
    		LayoutInflater inflater, 
    		ViewGroup container,
            Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_crm_sign_in, 
				container, false);
		webViewContainer = (FrameLayout) rootView.findViewById(R.id.webViewPlaceholder);
		progressView = rootView.findViewById(R.id.progress);
		if (savedInstanceState != null) {
			progressView.setVisibility(savedInstanceState
					.getInt(SAVED_PROGRESS_BAR_VISIBILITY, View.GONE));
		}
		
		// WebView is displayed in the fragment view.
		webView = null;
		WebViewFragment headlessFragment = (WebViewFragment) 
				getFragmentManager().findFragmentByTag(FRAGMENT_TAG_WEBVIEW);
		if (headlessFragment == null) {
			// Create fragment holding WebView in case activity is re-created during
			// sign in (e.g. by screen orientation change).
			headlessFragment = new WebViewFragment();
			getFragmentManager().beginTransaction()
					.add(headlessFragment, FRAGMENT_TAG_WEBVIEW)
					.commit();
		} else {
			webView = headlessFragment.getWebView();
		}
		
		if (webView == null) {
			// Create WebView.
			webView = new WebView(getActivity().getApplicationContext());

			// Default is JS disabled.
			webView.getSettings().setJavaScriptEnabled(true);
			// Store the WebView before loading so the page survives re-creation of the activity.
			headlessFragment.setWebView(webView);
			loadAuthUrl();
		} else {
			// WebView already exists on re-creation. 
			// Check what URL is currently loaded.
			String url = webView.getUrl();
			if ("about:blank".equalsIgnoreCase(url)) { //$NON-NLS-1$
				// Haven't started authorization yet. Load URL.
				loadAuthUrl();
			} else if (CrmHelper.isServerUrl(url)) {
				// Authorization complete. Handle redirect URL.
				progressView.setVisibility(View.GONE);
				handleRedirectUrl(url);
			}
			// Else do nothing because authorization is in progress.
		}
		
		// Set a new client each time because the client reads progressView from this fragment
		// instance.
		webView.setWebViewClient(createWebViewClient());
		// This works only because onDestroyView removed the WebView from its previous container.
		webViewContainer.addView(webView);
		return rootView;
    }
	
	/**
	 * Holds one WebView across re-creations of CrmSignInFragment2's view. It has no view of its
	 * own.
	 */
	public static class WebViewFragment extends Fragment {
		private WebView webView;
		
		public WebView getWebView() {
			return webView;
		}
		
		public void setWebView(WebView webView) {
			this.webView = webView;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	
	}
	
}
