/*
 * Coordinates OAuth sign-in through a queue of intents: static helpers build an intent whose
 * keyServiceType selects the work, and onHandleIntent runs each one in turn on the IntentService
 * worker thread. Type 0 opens CskAuthActivity, type 1 passes an authorization code to the client
 * class for the chosen provider, type 2 relays a status and account, and type 3 relays a
 * disconnect. Every handled intent ends in a local broadcast whose extraAction equals its type,
 * and OAuthServiceReceiver listens for these after registerReceiver.
 */
package com.garnelin.csk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garnelin.csk.Account;

import unnamed.BoxApiClient;
import unnamed.CloudStorageProvider;
import unnamed.DriveRepository;
import unnamed.OneDriveFileProvider;
import unnamed.OneDriveFileSource;

/**
 * A service for exchanging authorization codes for access tokens, and broadcasting
 * the success or failure of the token exchanges.
 */
public class OAuthService extends IntentService {

	private static final String TAG = OAuthService.class.getSimpleName();

	public OAuthService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// An intent without a type yields -1, matches no case, and still broadcasts action -1 with
		// empty extras.
		int serviceType = intent.getIntExtra("keyServiceType", -1);
		int serviceProvider = -1;
		Bundle extras = new Bundle();

		switch (serviceType) {
			case 0:
				serviceProvider = intent.getIntExtra("keyServiceProvider", -1);
				String clientId = intent.getStringExtra("keyClientId");
				String clientSecret = intent.getStringExtra("keyClientSecret");
				Intent authIntent = new Intent(this, CskAuthActivity.class);
				authIntent.putExtra("extraServiceProvider", serviceProvider);
				authIntent.putExtra("extraClientId", clientId);
				authIntent.putExtra("extraClientSecret", clientSecret);
				// A service has no activity task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				authIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(authIntent);
				break;
			case 2:
				int status = intent.getIntExtra("keyStatus", 0);
				Account account = intent.getParcelableExtra("keyAccount");
				extras.putInt("extraStatus", status);
				extras.putParcelable("extraAccount", account);
				// broadcastStatus sets no provider extra, so this value is -1 for intents from
				// that helper.
				serviceProvider = intent.getIntExtra("keyServiceProvider", -1);
				extras.putInt("extraServiceProvider", serviceProvider);
				break;
			case 1:
				serviceProvider = intent.getIntExtra("keyServiceProvider", -1);
				clientId = intent.getStringExtra("keyClientId");
				clientSecret = intent.getStringExtra("keyClientSecret");
				String authCode = intent.getStringExtra("keyAuthCode");
				// Providers 2 and 4 receive only clientId and authCode, while the other three also
				// receive clientSecret; any other provider number throws on the worker thread.
				if (authCode != null) {
					switch (serviceProvider) {
						case 0:
							BoxApiClient.exchangeAuthCode(this, clientId, clientSecret, authCode);
							break;
						case 1:
							CloudStorageProvider.exchangeAuthCode(this, clientId, clientSecret, authCode);
							break;
						case 2:
							DriveRepository.exchangeAuthCode(this, clientId, authCode);
							break;
						case 3:
							OneDriveFileProvider.exchangeAuthCode(this, clientId, clientSecret, authCode);
							break;
						case 4:
							OneDriveFileSource.exchangeAuthCode(this, clientId, authCode);
							break;
						default:
							throw new IllegalArgumentException("Unexpected provider service type: "
								+ serviceProvider);
					}
				} else {
					// Without a code, status 1 is queued as a separate type 2 intent, and this
					// intent still broadcasts action 1 below.
					broadcastStatus(getApplicationContext(), 1, null);
				}
				break;
			case 3:
				extras.putInt("extraServiceProvider", intent.getIntExtra("keyServiceProvider", -1));
				break;
		}

		broadcastResult(serviceType, extras);
	}

	/**
	 * The extras are copied onto the intent after extraAction, so the action sits beside whatever
	 * status, account or provider the case collected.
	 */
	private void broadcastResult(int action, Bundle extras) {
		Intent intent = new Intent("com.garnelin.csk.oauth.OAUTH_INTENT_SERVICE");
		intent.putExtra("extraAction", action);
		intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public static void startTokenExchange(Context context, int serviceType, String clientId,
	                                      String clientSecret, String authCode) {
		Intent intent = new Intent(context, OAuthService.class);
		intent.putExtra("keyServiceType", 1);
		intent.putExtra("keyServiceProvider", serviceType);
		intent.putExtra("keyClientId", clientId);
		intent.putExtra("keyClientSecret", clientSecret);
		intent.putExtra("keyAuthCode", authCode);
		context.startService(intent);
	}

	public static void startDisconnect(Context context, int serviceProvider) {
		Intent intent = new Intent(context, OAuthService.class);
		intent.putExtra("keyServiceType", 3);
		intent.putExtra("keyServiceProvider", serviceProvider);
		context.startService(intent);
	}

	/**
	 * Receivers registered here only see broadcasts that LocalBroadcastManager sends within this
	 * app, matched by the shared action string.
	 */
	public static void registerReceiver(Context context, OAuthServiceReceiver receiver) {
		IntentFilter intentFilter = new IntentFilter("com.garnelin.csk.oauth.OAUTH_INTENT_SERVICE");
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
	}

	/**
	 * Goes through the service rather than broadcasting directly, so the status is delivered after
	 * any intents already queued.
	 */
	public static void broadcastStatus(Context context, int status, Account account) {
		Intent intent = new Intent(context, OAuthService.class);
		intent.putExtra("keyServiceType",
			2);
		intent.putExtra("keyStatus", status);
		intent.putExtra("keyAccount", account);
		context.startService(intent);
	}

	public static void startAuthActivity(Context context, int serviceProvider,
	                                     String clientId, String clientSecret) {
		Intent intent = new Intent(context, OAuthService.class);
		intent.putExtra("keyServiceType", 0);
		intent.putExtra("keyServiceProvider", serviceProvider);
		intent.putExtra("keyClientId", clientId);
		intent.putExtra("keyClientSecret", clientSecret);
		context.startService(intent);
	}

	public static void unregisterReceiver(Context context, OAuthServiceReceiver receiver) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}
}
