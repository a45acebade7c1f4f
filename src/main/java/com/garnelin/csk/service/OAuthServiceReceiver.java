/*
 * Forwards OAuthService results to an AuthCallback: action 2 becomes onAuthorized with the status
 * and account, action 3 becomes onAuthError with the provider, and other actions are ignored.
 */
package com.garnelin.csk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garnelin.csk.Account;
import com.garnelin.csk.CloudServiceManager.AuthCallback;

/**
 * A BroadcastReceiver that can be used to register a listener for OAuth broadcasts sent
 * from an OAuthService.
 */
public class OAuthServiceReceiver extends BroadcastReceiver {

	private AuthCallback listener;

	public void setListener(AuthCallback listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int action = intent.getIntExtra("extraAction", -1);
		switch (action) {
			case 2:
				int status = intent.getIntExtra("extraStatus", 0);
				Account account = intent.getParcelableExtra("extraAccount");
				// Unregistering before the callback makes the receiver one-shot: after the first
				// final result it hears nothing more until it is registered again.
				OAuthService.unregisterReceiver(context, this);
				if (listener != null) {
					listener.onAuthorized(status, account);
				}
				break;
			case 3:
				int serviceProvider = intent.getIntExtra("extraServiceProvider", -1);
				OAuthService.unregisterReceiver(context, this);
				if (listener != null) {
					listener.onAuthError(serviceProvider);
				}
				break;
		}
	}
}
