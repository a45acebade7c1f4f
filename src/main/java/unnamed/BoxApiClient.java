/*
 * Talks to the Box web API for one account. A static method trades an OAuth authorization code for
 * tokens, looks up the user's id and login, and broadcasts the result. An instance lists folder
 * items, loads thumbnails and opens shared links through one shared ApiClient. Instance results go
 * to the optional listener set by setListener, so requests made before a listener is set report
 * nothing. The client's token provider builds its refresh request with createRefreshRequest, whose
 * success writes the new tokens into both the account and the client.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnelin.csk.Account;
import com.garnelin.csk.CloudFile;
import com.garnelin.csk.CloudServiceClient;
import com.garnelin.csk.service.ApiClient;
import com.garnelin.csk.service.ApiRequest;
import com.garnelin.csk.service.ApiResponse;
import com.garnelin.csk.service.BitmapRequest;
import com.garnelin.csk.service.JsonRequest;
import com.garnelin.csk.service.OAuthService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Account and one ApiClient; a refresh updates the passed-in Account object in place, so
 * its caller sees the new tokens too.
 */
public class BoxApiClient implements CloudServiceClient {
	/**
	 * Null until setListener is called, and every callback site checks it before use.
	 */
	private CloudClientListener callback;
    private final Account account;
    private final ApiClient client;
    private final String clientId;
    private final String clientSecret;

    public BoxApiClient(String clientId, String clientSecret, Account account) {
    	this.clientId = clientId;
    	this.clientSecret = clientSecret;
        this.account = account;
        this.client = new ApiClient();
        // Seeds the client with the account's stored access token; a successful refresh later
        // replaces it.
        this.client.setAccessToken(account.getAccessToken());
        // The expired token passed in is ignored; the refresh is built from the account's refresh
        // token instead.
        this.client.setTokenProvider(new ApiClient.TokenProvider() {
        	@Override
        	public ApiRequest refreshRequest(String expiredToken) {
        		return createRefreshRequest();
        	}
        });
        // When any request fails authentication, this passes the account to the listener's
        // onAuthSuccess.
        this.client.setFailureListener(new ApiClient.RequestFailureListener() {
        	@Override
        	public void onAuthFailure(ApiRequest request) {
        		if (callback != null) {
        			callback.onAuthSuccess(account);
        		}
        	}
        });
    }

    /**
     * Runs two chained requests: the token exchange, then a users/me lookup with the new access
     * token. A failure at either step, or a token response without access_token, broadcasts status
     * 1 with no account; success broadcasts -1 with the built Account.
     */
    public static void exchangeAuthCode(Context context, String clientId, String clientSecret, String authCode) {
    	// Under OAuth the redirect URI has to match the one used to obtain the code, so it is
    	// derived from the client id in the same way as for refresh.
    	String requestBody = String.format("client_id=%s&client_secret=%s&redirect_uri=%s&code=%s&grant_type=authorization_code",
    			clientId, clientSecret, redirectUri(clientId), authCode);
    	// Keeps the application context rather than the caller's, so the asynchronous listeners
    	// below do not hold on to the caller's context.
    	final Context appContext = context.getApplicationContext();
    	
    	ApiRequest exchangeTokenRequest = new JsonRequest("https://api.box.com/oauth2/token",
    			1, requestBody, "application/x-www-form-urlencoded", new ApiResponse.ResponseListener<JSONObject>() {
			@Override
			public void onError(int statusCode, String statusMessage) {
				OAuthService.broadcastStatus(appContext, 1, null);
			}

			@Override
			public void onResponse(JSONObject response) {
				final String accessToken = response.optString("access_token", null);
				// The refresh token may be absent, and it then stays null in the Account.
				final String refreshToken = response.optString("refresh_token", null);
				if (accessToken == null) {
					OAuthService.broadcastStatus(appContext, 1, null);
					return;
				}
				
				JsonRequest userIdRequest = new JsonRequest("https://api.box.com/2.0/users/me",
		    			new ApiResponse.ResponseListener<JSONObject>() {
					@Override
					public void onError(int statusCode, String statusMessage) {
						OAuthService.broadcastStatus(appContext, 1, null);
					}

					@Override
					public void onResponse(JSONObject response) {
						String id = response.optString("id");
						// When login is absent, the user id is used as the email.
						String email = response.optString("login", id);
						Account account = new Account(0, id, email, accessToken, refreshToken);
						OAuthService.broadcastStatus(appContext, -1, account);
					}
		    	}, true);
				
				// A separate ApiClient carries the new token here, since no BoxApiClient exists
				// yet for this account.
				ApiClient apiClient = new ApiClient();
				apiClient.setAccessToken(accessToken);
				apiClient.enqueue(userIdRequest);
			}
    	}, false);
    	
    	// Exchange auth code for auth and refresh tokens
    	new ApiClient().enqueue(exchangeTokenRequest);
    }

	/**
	 * Builds the form-encoded refresh_token grant from the current refresh token. On error, the
	 * listener's onAuthSuccess gets the unchanged account.
	 */
	private ApiRequest createRefreshRequest() {
		String requestBody = String.format("client_id=%s&redirect_uri=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token",
				clientId, redirectUri(clientId), clientSecret, account.getRefreshToken());
		
		return new JsonRequest("https://api.box.com/oauth2/token",
    			1, requestBody, "application/x-www-form-urlencoded",
    			new ApiResponse.ResponseListener<JSONObject>() {
			@Override
			public void onError(int statusCode, String statusMessage) {
				if (callback != null) {
					callback.onAuthSuccess(account);
				}
			}

			@Override
			public void onResponse(JSONObject response) {
				// optString with a null default means a response lacking either field stores null
				// in the account.
				account.setAccessToken(response.optString("access_token", null));
				account.setRefreshToken(response.optString("refresh_token", null));
				client.setAccessToken(account.getAccessToken());
				
				if (callback != null) {
					callback.onAuthFailure(account);
				}
			}
    	}, false);
	}

	private static String redirectUri(String clientId) {
		return String.format("boxsdk-%s://boxsdkoauth2redirect", clientId);
	}

	/**
	 * Lists the folder's items with only the name and shared_link fields. A null id requests
	 * folder "0", but the listener receives the id exactly as passed, null included.
	 */
	@Override
	public void setAccessToken(final String folderId) {
		String resourceId = folderId != null ? folderId : "0";
		String resource = String.format("https://api.box.com/2.0/folders/%s/items?fields=name,shared_link", resourceId);
		JsonRequest cloudRequest = new JsonRequest(resource, new ApiResponse.ResponseListener<JSONObject>() {
			// Each error path in this class's item requests passes the account to
			// onAccountUpdated.
			@Override
			public void onError(int statusCode, String statusMessage) {
				if (callback != null) {
					callback.onAccountUpdated(account);
				}
			}
			@Override
			public void onResponse(JSONObject data) {
				// A null body is handled the same way as an error.
				if (data == null) {
					if (callback != null) {
						callback.onAccountUpdated(account);
					}
					return;
				}
				List<CloudFile> fileList = new ArrayList<CloudFile>();
				JSONArray entries = data.optJSONArray("entries");
				if (entries != null) {
					// Entries that are not objects are skipped, so the list can be shorter than
					// the array; a missing entries array gives an empty list.
					for (int i = 0, count = entries.length(); i < count; i++) {
						JSONObject object = entries.optJSONObject(i);
						if (object != null) {
							fileList.add(BoxItemParser.parse(object));
						}
					}
				}
				if (callback != null) {
					callback.onFilesListed(folderId, fileList);
				}
			}
		}, true);
		client.enqueue(cloudRequest);
	}

	/**
	 * Fetches a PNG thumbnail of at least 128 by 128 pixels and hands the Bitmap to
	 * onThumbnailLoaded under the same file id.
	 */
	@Override
	public void setRefreshToken(final String fileId) {
		String resource = String.format("https://api.box.com/2.0/files/%s/thumbnail.png?min_height=128&min_width=128", fileId);
		BitmapRequest bitmapRequest = new BitmapRequest(resource, new ApiResponse.ResponseListener<Bitmap>() {
			@Override
			public void onError(int statusCode, String statusMessage) {
				if (callback != null) {
					callback.onAccountUpdated(account);
				}
			}
			@Override
			public void onResponse(Bitmap data) {
				if (callback != null) {
					callback.onThumbnailLoaded(fileId, data);
				}
			}
		}, true);
		client.enqueue(bitmapRequest);
	}

	@Override
	public void setListener(CloudClientListener callback) {
		this.callback = callback;
	}

	/**
	 * Sends a JSON body that sets shared_link access to open, then reads shared_link.url from the
	 * returned file.
	 */
	@Override
	public void setEndpoint(final String fileId) {
		String resource = String.format("https://api.box.com/2.0/files/%s?fields=name,shared_link", fileId);
		JsonRequest jsonRequest = new JsonRequest(resource, 2, "{\"shared_link\": {\"access\": \"open\"}}",
				"application/json", new ApiResponse.ResponseListener<JSONObject>() {
			@Override
			public void onError(int statusCode, String statusMessage) {
				if (callback != null) {
					callback.onAccountUpdated(account);
				}
			}
			@Override
			public void onResponse(JSONObject data) {
				if (data == null) {
					if (callback != null) {
						callback.onAccountUpdated(account);
					}
					return;
				}
				String shareUrl = null;
				// If shared_link or its url is missing, the JSONException is caught and the
				// listener still gets onFileCreated, with a null URL.
				try {
					JSONObject sharedLink = data.getJSONObject("shared_link");
					shareUrl = sharedLink.getString("url");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (callback != null) {
					callback.onFileCreated(fileId, shareUrl);
				}
			}
		}, true);
		client.enqueue(jsonRequest);
	}

	@Override
	public Account getAccount() {
		return account;
	}
}
