/*
 * Hosts the sign-in step for one provider, chosen by the extras that OAuthService sets. Provider 2
 * is sent to a Custom Tab or an external browser, and its redirect comes back through onNewIntent.
 * Every other provider is handed to an AuthWebFragment in this activity's container. Pressing
 * back, or starting without a provider, broadcasts status 0 through OAuthService.
 */
package com.garnelin.csk.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.garnelin.cirrusinsight.R;
import com.garnelin.csk.ColorResources;
import com.garnelin.customtabs.CustomTabsHelper;

public class CskAuthActivity extends AppCompatActivity {

	private static final String TAG = CskAuthActivity.class.getSimpleName();

	private boolean started;
	private AuthProvider authParameters;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.csk_activity_auth);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, ColorResources.status_bar));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs again each time the activity returns to the foreground, for example after
		// the browser hands back control, so the flow is launched only once.
		if (started) {
			return;
		}

		Intent startIntent = getIntent();
		final int serviceId = startIntent.getIntExtra("extraServiceProvider", -1);
		final String clientId = startIntent.getStringExtra("extraClientId");
		final String clientSecret = startIntent.getStringExtra("extraClientSecret");

		// A missing provider extra yields -1, so the activity closes and reports status 0 instead
		// of starting any flow.
		if (serviceId == -1) {
			finish();
			OAuthService.broadcastStatus(this, 0, null);
			return;
		}

		started = true;

		if (isEmbeddedProvider(serviceId)) {
			authParameters = AuthProvider.create(serviceId, clientId, clientSecret);
			launchAuth(authParameters);
		} else {
			AuthWebFragment f =
				AuthWebFragment.newInstance(serviceId, clientId, clientSecret);
			getSupportFragmentManager().beginTransaction()
				.add(R.id.container, f)
				.commitAllowingStateLoss();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri data = intent.getData();
		// authParameters is set only on the browser path, so redirects that arrive here for
		// fragment-hosted providers are ignored; the provider gets a null WebView and reads the
		// code from the redirect URI.
		if (data != null && authParameters != null) {
			authParameters.exchangeCodeFromPage(null, data.toString(), new AuthProvider.TokenCallback() {

				@Override
				public void onCodeReceived(String authCode) {
					OAuthService.startTokenExchange(CskAuthActivity.this,
						authParameters.getServiceId(), authParameters.getTokenUrl(),
						authParameters.getScope(), authCode);
					finish();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		OAuthService.broadcastStatus(this, 0, null);
	}

	private boolean isEmbeddedProvider(int serviceId) {
		return serviceId == 2;
	}

	private void launchAuth(AuthProvider authParams) {
		Context context = this;

		// Prefers a Custom Tab when a supporting package is installed. Otherwise any app that
		// handles ACTION_VIEW is used, and if none exists the activity closes and requests a
		// disconnect, which reaches listeners as an auth error.
		if (CustomTabsHelper.getCustomTabsPackage(context) != null) {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder
				.setToolbarColor(ContextCompat.getColor(context, ColorResources.status_bar))
				.setStartAnimations(context, R.anim.enter_from_right, R.anim.exit_to_left)
				.setExitAnimations(context, R.anim.enter_from_left, R.anim.exit_to_right)
				.build()
				.launchUrl(context, Uri.parse(authParams.getAuthorizationUrl()));
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(authParams.getAuthorizationUrl()));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				finish();
				OAuthService.startDisconnect(this, authParams.getServiceId());
			}
		}
	}
}
