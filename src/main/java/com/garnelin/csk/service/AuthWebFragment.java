/*
 * Runs an OAuth sign-in inside an embedded WebView: it builds an AuthProvider from its arguments,
 * loads the provider's authorization URL, and checks each finished page until the provider
 * recognises one. That page goes to the provider to pull out an authorization code. The code is
 * passed to OAuthService for a token exchange, and then the hosting activity closes. The provider
 * must be created in onCreate before onCreateView uses it.
 */
package com.garnelin.csk.service;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.garnelin.cirrusinsight.R;

public class AuthWebFragment extends Fragment {

	private AuthProvider provider;

	/**
	 * Keeps the values as fragment arguments rather than fields, so onCreate can rebuild the
	 * provider after the system recreates the fragment.
	 */
	static AuthWebFragment newInstance(int serviceId, String clientId, String clientSecret) {
		AuthWebFragment f = new AuthWebFragment();

		Bundle args = new Bundle();
		args.putInt("argServiceProvider", serviceId);
		args.putString("argClientId", clientId);
		args.putString("argClientSecret", clientSecret);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			provider = AuthProvider.create(
				args.getInt("argServiceProvider", 0), args.getString("argClientId", ""),
				args.getString("argClientSecret", ""));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.csk_fragment_auth, container, false);

		WebView webView = (WebView) v.findViewById(R.id.webview);
		webView.setWebViewClient(new WebViewClient() {
			// Stops the exchange from running twice when later pages, such as a redirect, also
			// finish and match.
			private boolean pageHandled = false;

			@Override
			public void onPageFinished(WebView webView, String url) {
				if (!pageHandled && provider.shouldOverrideUrl(webView, url)) {
					pageHandled = true;
					provider.exchangeCodeFromPage(webView, url, new AuthProvider.TokenCallback() {

						@Override
						public void onCodeReceived(String authCode) {
							OAuthService.startTokenExchange(webView.getContext(), provider.getServiceId(),
								provider.getTokenUrl(), provider.getScope(), authCode);
							if (getActivity() != null) {
								getActivity().finish();
							}
						}
					});
				}
			}
		});

		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookies(null);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.clearCache(false);
		webView.loadUrl(provider.getAuthorizationUrl());

		return v;
	}
}
