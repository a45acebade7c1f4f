/*
 * Shows a CRM inbox app for one record and one email message in a WebView, with the app picked
 * from a spinner in the toolbar. When no app list is held yet, onActivityCreated requests account
 * setup; onPreferencesReceived then fills the spinner, and each new selection saves the choice and
 * asks for authorization. onInboxAppAuthorized loads the returned URL with its cookie. The first
 * finished page sets allowedOrigin; only then is a postMessage helper injected, and JsBridge acts
 * on messages only while the current page has that same origin. It dispatches them to openUrl,
 * startCompose or postEmailInfo, and postEmailInfo answers the page through a javascript: URL
 * posted to the main-thread handler.
 */
package com.garnelin.cirrusinsight.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

import com.garnelin.cirrusinsight.R;
import com.garnelin.cirrusinsight.crm.CrmServiceTask;
import com.garnelin.cirrusinsight.crm.database.AccountInfo;
import com.garnelin.cirrusinsight.crm.database.InboxApp;
import com.garnelin.cirrusinsight.crm.database.Preferences;
import com.garnelin.cirrusinsight.crm.database.Record;
import com.garnelin.cirrusinsight.mail.database.DatabaseManager;
import com.garnelin.cirrusinsight.mail.database.EmailMessage;
import com.garnelin.cirrusinsight.mail.database.MessageAddress;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.InboxAppAdapter;

public class InboxAppsFragment extends CrmErrorFragment
        implements AdapterView.OnItemSelectedListener {

	private static final String TAG = InboxAppsFragment.class.getSimpleName();

	private WebView webView;
	private View progressView;

	private Spinner spinner;

	private Handler handler;

	private Record record;

	private com.garnelin.cirrusinsight.crm.database.AccountInfo accountInfo;
	private AppPreferences inboxAppManager;

	/**
	 * -1 means no app is selected; onInboxAppAuthorized compares against it to drop authorizations
	 * for apps that are no longer selected.
	 */
	private int selectedIndex;
	/**
	 * Null until preferences arrive; onActivityCreated uses null to decide whether to request
	 * setup.
	 */
	private List<InboxApp> inboxApps;

	private long accountId;
	private long dbMessageId;

	/**
	 * Kept because setUserVisibleHint can arrive before the spinner exists; onActivityCreated
	 * applies it later.
	 */
	private boolean visibleToUser;

	/**
	 * Volatile because WebViewClient callbacks write these on the UI thread while
	 * JavascriptInterface methods read them on a WebView background thread.
	 */
	private volatile String allowedOrigin;
	private volatile String currentOrigin;

	private static String originOf(String url) {
		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);
		if (uri.getScheme() == null || uri.getAuthority() == null) {
			return null;
		}
		return uri.getScheme() + "://" + uri.getAuthority();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		visibleToUser = isVisibleToUser;

		if (spinner != null) {
			setSpinnerVisible(isVisibleToUser);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Cleared so later callbacks see null; the posted Runnable in postEmailInfo checks webView
		// for this.
		spinner = null;
		webView = null;
		progressView = null;
	}

	private void startCompose(String subject, String body, String[] to) {
		Intent composer = new Intent(getActivity(), MessageComposeActivity.class);
		// The account id is only added when one was passed; -1 is the default for a missing
		// argument.
		if (accountId != -1) {
			composer.putExtra("extraAccountId", accountId);
		}

		composer.putExtra("extraType", 1);
		composer.putExtra(Intent.EXTRA_SUBJECT, subject);
		composer.putExtra(Intent.EXTRA_TEXT, body);
		composer.putExtra(Intent.EXTRA_EMAIL, to);

		startActivity(composer);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (inboxApps == null) {
			progressView.setVisibility(View.VISIBLE);
			CrmServiceTask.requestAccountSetup(getContext());
		} else {
			populateSpinner();
		}

		setSpinnerVisible(visibleToUser);
	}

	@Override
	public void onAccountInfoReceived(int statusCode, AccountInfo accountInfo) {
		// Only a status code of -1 stores the received info.
		if (statusCode == -1) {
			this.accountInfo = accountInfo;
		}
	}

	@Override
	public void onInboxAppAuthorized(int statusCode, String inboxAppId, String inboxAppUrl,
	                                 String cookie) {
		if (isSuccess(statusCode)) {
			// Skips the load when the fragment is hidden, nothing is selected, or another app was
			// chosen after this authorization was requested.
			if (visibleToUser && selectedIndex != -1 &&
			        inboxApps.get(selectedIndex).getId().equals(inboxAppId)) {
				HashMap<String, String> headerMap = new HashMap<>();
				headerMap.put("Cookie", cookie);
				// The app's origin is taken where this load finishes, after any server redirect.
				allowedOrigin = null;
				webView.loadUrl(inboxAppUrl, headerMap);
			}

		} else if (getContext() != null) {
			progressView.setVisibility(View.GONE);
			Toast.makeText(getContext(), R.string.alert_unable_to_load_inbox_apps,
			               Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Picking the same position again does nothing; otherwise the page is blanked, the choice
		// is saved per record type, and authorization is requested, with its result coming back in
		// onInboxAppAuthorized.
		if (selectedIndex != position) {
			progressView.setVisibility(View.VISIBLE);

			webView.loadUrl("about:blank");

			inboxAppManager.setInboxAppId(record.getType(),
			                              inboxApps.get(position).getId()).commit();
			selectedIndex = position;
			recordInboxAppSelection(inboxApps.get(position));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		selectedIndex = -1;

		webView.loadUrl("about:blank");
	}

	@Override
	public void onPreferencesReceived(int statusCode, Preferences preferences) {
		if (isSuccess(statusCode) && preferences != null) {
			// The list is taken for this record's type only.
			inboxApps = preferences.getInboxApps(record.getType());
			populateSpinner();

		} else if (getContext() != null) {
			progressView.setVisibility(View.GONE);
			Toast.makeText(getContext(), R.string.alert_unable_to_load_inbox_apps,
			               Toast.LENGTH_SHORT).show();
		}
	}

	private void postEmailInfo(final String token) {
		final JSONObject emailInfo = new JSONObject();
		DatabaseManager databaseManager = DatabaseManager.getInstance(getContext());
		// When no message is found, emailInfo stays an empty object and is still sent.
		EmailMessage message = databaseManager.getEmailMessage(dbMessageId);
		if (message != null) {
			try {
				emailInfo.put("subject", message.getSubject());
				emailInfo.put("body", message.getBody().getPlainText());
				emailInfo.put("from", message.getFrom().getEmailAddress());

				// Address types: 1 = to, 2 = cc, 3 = bcc.
				emailInfo.put("to", toJsonAddresses(
				    databaseManager.getAddresses(message, 1)));
				emailInfo.put("cc", toJsonAddresses(
				    databaseManager.getAddresses(message, 2)));
				emailInfo.put("bcc", toJsonAddresses(
				    databaseManager.getAddresses(message, 3)));

			} catch (JSONException e) {
				// A JSON failure leaves the fields added so far and still sends them.
				e.printStackTrace();
			}
		}

		final String tokenLiteral = toJsTokenLiteral(token);
		// The bridge call runs off the UI thread, so the WebView call is posted to the handler
		// made in onCreate.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (webView != null) {
					// With token "42" this runs javascript:cirrusinsight.__hostCallback(42,
					// {...}); with token abc the first argument becomes the quoted string "abc".
					webView.loadUrl("javascript:cirrusinsight.__hostCallback(" + tokenLiteral
					                + ", " + emailInfo + ");");
				}
			}
		});
	}

	private static String toJsTokenLiteral(String token) {
		try {
			// Numeric tokens go out as a bare number; any other value goes out as a quoted JSON
			// string.
			return String.valueOf(Long.parseLong(token));
		} catch (NumberFormatException e) {
			return JSONObject.quote(token);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (accountInfo == null) {
			accountInfo = CrmServiceTask.loadAccountInfo(getContext());
		}

		Bundle args = getArguments();
		// Both ids fall back to -1 when the argument is absent.
		accountId = args.getLong("argAccountId", -1);
		dbMessageId = args.getLong("argDbMessageId", -1);
		record = Record.fromJson(args.getString("argRecord"));

		handler = new Handler();

		inboxAppManager = AppPreferences.getInstance(getContext());
		selectedIndex = -1;

		// Every stored WebView cookie is removed before any page loads; API 21 and later use the
		// asynchronous call, older versions use the deprecated one.
		CookieManager cookieManager = CookieManager.getInstance();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookies(null);
		} else {
			//noinspection deprecation
			cookieManager.removeAllCookie();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_crm_inbox_apps, container, false);

		webView = (WebView)view.findViewById(R.id.webview);
		progressView = view.findViewById(R.id.progress);

		webView.getSettings().setJavaScriptEnabled(true);
		// Exposed as "android", the name the injected postMessage helper calls.
		webView.addJavascriptInterface(new JsBridge(), "android");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load every navigation itself.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Set at both start and finish of a load, so JsBridge checks against the page that
				// is actually showing.
				currentOrigin = originOf(url);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				currentOrigin = originOf(url);
				// about:blank is used to clear the view between apps and is skipped here.
				if (!url.equals("about:blank") && progressView != null) {
					progressView.setVisibility(View.GONE);
					String origin = currentOrigin;
					// The first finished load after allowedOrigin is reset fixes the origin; a
					// later page from another origin gets no helper, and its bridge messages are
					// dropped.
					if (allowedOrigin == null) {
						allowedOrigin = origin;
					}
					if (origin == null || !origin.equals(allowedOrigin)) {
						return;
					}
					// Inject shorthand method for posting messages to the web page.
					view.loadUrl("javascript:function postMessage(message, origin){" +
					             "android.onPostMessage(JSON.stringify(message), " +
					             "origin);}");
				}
			}
		});

		// Inflated with the toolbar as parent for layout params only; setSpinnerVisible attaches
		// it.
		spinner = (Spinner)inflater.inflate(R.layout.toolbar_title_spinner,
		                                    getBaseActivity().getToolbar(), false);

		spinner.setOnItemSelectedListener(this);
		spinner.setBackgroundResource(0);

		return view;
	}

	/**
	 * Returns the matching index, or 0 when the id is null or not found; an id matching the third
	 * app gives 2, and an empty list also gives 0.
	 */
	private static int findInboxAppIndex(String inboxAppId, List<InboxApp> inboxApps) {
		if (inboxAppId == null) {
			return 0;
		}

		int index = 0;
		int listSize = inboxApps.size();
		while (index < listSize) {
			if (inboxApps.get(index).getId().equals(inboxAppId)) {
				break;
			}

			index++;
		}

		if (index == listSize) {
			index = 0;
		}

		return index;
	}

	private void populateSpinner() {
		if (spinner == null) {
			return;
		}

		// With a single app, the spinner is shown without a background and cannot be changed.
		if (inboxApps.size() == 1) {
			spinner.setBackground(null);
			spinner.setEnabled(false);
		}

		int selectedIndex = findInboxAppIndex(inboxAppManager.getInboxAppId(record.getType()),
		                                      inboxApps);

		InboxAppAdapter inboxAppAdapter = new InboxAppAdapter(this.getActivity(), inboxApps);

		spinner.setAdapter(inboxAppAdapter);
		// Setting the selection leads to onItemSelected; since selectedIndex starts at -1, the
		// saved app is then authorized and loaded.
		spinner.setSelection(selectedIndex);
	}

	public static InboxAppsFragment newInstance(long accountId, Record record,
	                                            long dbMessageId) {
		InboxAppsFragment fragment = new InboxAppsFragment();
		Bundle args = new Bundle();
		args.putLong("argAccountId", accountId);
		// Stored as a string and parsed back by Record.fromJson in onCreate.
		args.putString("argRecord", record.toString());
		args.putLong("argDbMessageId", dbMessageId);
		fragment.setArguments(args);
		return fragment;
	}

	private void recordInboxAppSelection(InboxApp inboxApp) {
		CrmServiceTask.authorizeInboxApp(getContext(), inboxApp, record.getRecordId());
	}

	private void openUrl(String url) {
		if (url == null) {
			return;
		}

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The URL only opens when some activity can handle the view intent.
		if (browserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(browserIntent);
		}
	}

	private void setSpinnerVisible(boolean visible) {
		// The toolbar title is hidden while the spinner is shown.
		getBaseActivity().getSupportActionBar().setDisplayShowTitleEnabled(!visible);
		if (visible) {
			// The parent check avoids adding the spinner twice, which addView rejects.
			if (spinner != null && spinner.getParent() == null) {
				getBaseActivity().getToolbar().addView(spinner);
			}

		} else if (spinner != null) {
			getBaseActivity().getToolbar().removeView(spinner);
		}
	}

	private static JSONArray toJsonAddresses(List<MessageAddress> addressList) {
		// An empty list gives null, and JSONObject.put with null drops that key from emailInfo.
		if (addressList.isEmpty()) {
			return null;
		}

		JSONArray result = new JSONArray();
		for (MessageAddress address : addressList) {
			result.put(address.getEmailAddress());
		}

		return result;
	}

	private class JsBridge {
		@JavascriptInterface
		public void onPostMessage(String messageString, String url) {
			// The page showing now must have the origin fixed at load; otherwise the message is
			// ignored.
			String origin = currentOrigin;
			if (origin == null || !origin.equals(allowedOrigin)) {
				return;
			}

			JSONObject message;
			try {
				message = new JSONObject(messageString);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

			JSONObject data = message.optJSONObject("data");
			// Messages without a data object are ignored, getEmailInfo included.
			if (data == null) {
				return;
			}

			// Unknown names fall through and nothing happens.
			switch (message.optString("name")) {
				case "openUrl":
					openUrl(data.optString("url", null));
					break;
				case "compose":
					JSONArray nameArray = data.optJSONArray("to");

					// Without a "to" array, null recipients are passed to the composer.
					String[] to = null;
					if (nameArray != null) {
						to = new String[nameArray.length()];
						int i = 0;
						int len = nameArray.length();
						while (i < len) {
							to[i] = nameArray.optString(i);
							i++;
						}
					}

					startCompose(data.optString("subject"),
					             data.optString("body"),
					             to);
					break;
				case "getEmailInfo":
					// The token is read from the message itself, not from data, and is echoed back
					// so the page can match the reply.
					postEmailInfo(message.optString("token"));
					break;
			}
		}
	}

}
