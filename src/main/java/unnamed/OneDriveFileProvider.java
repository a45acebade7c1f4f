package unnamed;

import android.app.Activity;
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
 * An implementation of the CloudServiceClient class which supports accessing
 * the cloud storage service hosted by Microsoft.
 */
public class OneDriveFileProvider implements CloudServiceClient {

	/**
	 * Stays null until setListener is called, so every use below checks for null first.
	 */
	private CloudClientListener callback;
	
	private final String clientId, clientSecret;
	private final Account account;
	private final ApiClient requestQueue;
	
	/**
	 * Creates a new OneDrive provider using the supplied client ID and client secret.
	 * @param clientId The client ID to use for account authentication
	 * @param clientSecret The secret key needed to complete the OAuth 2.0 handshake.
	 */
	public OneDriveFileProvider(String clientId, String clientSecret, Account account) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.account = account;
		
		// Initialize the API queue and set the event handlers required
		requestQueue = new ApiClient();
		requestQueue.setAccessToken(account.getAccessToken());
		requestQueue.setTokenProvider(new ApiClient.TokenProvider() {
			
			/**
			 * Builds the request which refreshes the client's access token.
			 * @param expiredAccessToken The access token that has expired.
			 */
			@Override
			public ApiRequest refreshRequest(String expiredAccessToken) { return buildRefreshRequest(); }
		});
		
		// When requests fail, report an authentication failure for the account
		requestQueue.setFailureListener(new ApiClient.RequestFailureListener() {
			
			/**
			 * When a request fails, report the account.
			 */
			@Override
			public void onAuthFailure(ApiRequest request) {
				// Every request failure is reported as an authentication failure, whatever its
				// cause.
				if (callback != null) callback.onAuthSuccess(account);
			}
		});
	}
	
	/**
	 * Exchanges an authorization code for an access and refresh token pair, then
	 * queries the user's identity and broadcasts the result through OAuthService.
	 */
	public static void exchangeAuthCode(Context context, String clientId, String clientSecret, String authCode) {
		// Create the form parameter body
		String formData = String.format("client_id=%s&client_secret=%s&redirect_uri=%s&code=%s&grant_type=authorization_code",
				clientId, clientSecret, "https://login.live.com/oauth20_desktop.srf", authCode);

		// On success, retrieve the identity of the user
		final Context appContext = context.getApplicationContext();
		ApiResponse.ResponseListener<JSONObject> accessTokensListener = new ApiResponse.ResponseListener<JSONObject>() {

			@Override
			public void onError(int responseStatus, String errorReason) {
				OAuthService.broadcastStatus(appContext, Activity.RESULT_FIRST_USER, null);
			}
			
			/**
			 * When the access and refresh tokens have been retrieved, query the account information next.
			 */
			@Override
			public void onResponse(final JSONObject response) {
				final String accessCode = response.optString("access_token", null);
				final String refreshCode = response.optString("refresh_token", null);
				// Without a fallback argument, optString returns an empty string when the key is
				// missing.
				final String userId = response.optString("user_id");

				// A response without an access token is reported as a failure; a missing refresh
				// token is not checked.
				if (accessCode == null) { /* Unknown error */
					OAuthService.broadcastStatus(appContext, Activity.RESULT_FIRST_USER, null);
					return;
				}
				
				// Attempt to retrieve information for the user account next
				JsonRequest identityRequest = new JsonRequest("https://apis.live.net/v5.0/me", new ApiResponse.ResponseListener<JSONObject>() {
					
					@Override
					public void onError(int responseStatus, String errorReason) {
						OAuthService.broadcastStatus(appContext, Activity.RESULT_FIRST_USER, null);
					}
					
					/** Called when the identity request has completed. */
					@Override
					public void onResponse(JSONObject response) {
						// Falls back to the user ID when the profile has no name.
						String userName = response.optString("name", userId);
						Account account = new Account(3, userId, userName, accessCode, refreshCode);
						OAuthService.broadcastStatus(appContext, Activity.RESULT_OK, account);
					}
				}, true);
				
				// Enqueue the identity request using the new access token
				ApiClient queue = new ApiClient();
				queue.setAccessToken(accessCode);
				queue.enqueue(identityRequest);
			}
		};
		
		// Enqueue the request using the standard API queue
		JsonRequest authRequest = new JsonRequest("https://login.live.com/oauth20_token.srf", 1, formData, "application/x-www-form-urlencoded", accessTokensListener, false);
		// This queue has no access token; the token endpoint reads the credentials from the form
		// body.
		ApiClient queue = new ApiClient();
		queue.enqueue(authRequest);
	}
	
	/**
	 * Builds a request which will refresh the account's access/refresh token pair
	 * @return A refresh HTTP Request for the user's account.
	 */
	private ApiRequest buildRefreshRequest() {
		String formData = String.format("client_id=%s&redirect_uri=%s&client_secret=%s&refresh_token=%s&grant_type=refresh_token",
				clientId, "https://login.live.com/oauth20_desktop.srf", clientSecret, account.getRefreshToken());
		
		// Construct the request (note that this isn't enqueued)
		return new JsonRequest("https://login.live.com/oauth20_token.srf", 1, formData, "application/x-www-form-urlencoded", new ApiResponse.ResponseListener<JSONObject>() {
			
			/**
			 * In case of an error, report an authentication failure for the account.
			 */
			@Override
			public void onError(int responseStatus, String errorReason) {
				if (callback != null) callback.onAuthSuccess(account);
			}
			
			/**
			 * In case of a success, update the account's tokens and report the account.
			 */
			@Override
			public void onResponse(JSONObject response) {
				// Both tokens are overwritten from the response before the queue and the listener
				// see them.
				account.setAccessToken(response.optString("access_token", null));
				account.setRefreshToken(response.optString("refresh_token", null));
				requestQueue.setAccessToken(account.getAccessToken());
				if (callback != null) callback.onAuthFailure(account);
			}
		}, false);
	}

	@Override
	public void setAccessToken(final String fileId) {
		// A null fileId lists the drive root. The select clause limits each item to the fields
		// OneDriveFile reads.
		String url = (fileId != null) ?
				String.format("https://api.onedrive.com/v1.0/drive/items/%s/children?select=id,name,file,folder", fileId) :
				"https://api.onedrive.com/v1.0/drive/root/children?select=id,name,file,folder";

		JsonRequest request = new JsonRequest(url, new ApiResponse.ResponseListener<JSONObject>() {
			
			@Override
			public void onError(int responseStatus, String errorReason) {
				if (callback != null) callback.onAccountUpdated(account);
			}

			/**
			 * On response, enumerate the list of items
			 */
			@Override
			public void onResponse(JSONObject response) {
				// A null body is reported the same way as a transport error.
				if (response == null) {
					if (callback != null) callback.onAccountUpdated(account);
					return;
				}
				
				// Create a list of the files to use
				List<CloudFile> files = new ArrayList<CloudFile>();
				
				// Pull out the list of files
				JSONArray filesList = response.optJSONArray("value");
				// A missing "value" array still reports, with an empty list. Entries that are not
				// objects are skipped.
				if (filesList != null) {
					int maxLen = filesList.length();
					
					// Add every parsed item
					for (int i = 0; i < maxLen; i++) {
						JSONObject file = filesList.optJSONObject(i);
						if (file != null) files.add(OneDriveFile.fromJson(file));
					}
				}

				// Trigger the callback, passing the list of files
				if (callback != null) callback.onFilesListed(fileId, files);
			}
			
		}, true);
		
		requestQueue.enqueue(request);
	}

	@Override
	public void setRefreshToken(final String fileId) {
		// Query the thumbnail information of the file first
		String url = String.format("https://api.onedrive.com/v1.0/drive/items/%s/thumbnails?select=medium", fileId);
		
		// Enqueue the thumbnails request
		JsonRequest request = new JsonRequest(url, new ApiResponse.ResponseListener<JSONObject>() {
			
			@Override
			public void onError(int responseStatus, String errorReason) {
				if (callback != null) callback.onAccountUpdated(account);
			}

			/**
			 * On a successful listing of thumbnails, enqueue a request to download the medium thumbnail
			 */
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					if (callback != null) callback.onAccountUpdated(account);
					return;
				}
				
				// Attempt to retrieve the thumbnail link for the specified file
				String iconUrl = null;
				// Any missing link in value[0].medium.url ends the request here with a null bitmap
				// rather than onRequestFailed.
				try {
					iconUrl = response.getJSONArray("value")
							.getJSONObject(0)
							.getJSONObject("medium")
							.getString("url");
				}
				catch (JSONException ex) {
					ex.printStackTrace();
					if (callback != null) callback.onThumbnailLoaded(fileId, null);
					return;
				}
				
				// Enqueue the request to retrieve the bitmap's content
				BitmapRequest bitmapRequest = new BitmapRequest(iconUrl, new ApiResponse.ResponseListener<Bitmap>() {
					
					@Override
					public void onError(int responseStatus, String errorReason) {
						if (callback != null) callback.onAccountUpdated(account);
					}
					
					/**
					 * On completion of the download, just hand off the bitmap
					 */
					@Override
					public void onResponse(Bitmap response) {
						if (callback != null) callback.onThumbnailLoaded(fileId, response);
					}
					
				}, true);
				
				requestQueue.enqueue(bitmapRequest);
			}
		}, true);
		
		requestQueue.enqueue(request);
	}
	
	@Override
	public void setListener(CloudClientListener listener) {
		// Replaces any earlier listener; passing null silences all callbacks.
		this.callback = listener;
	}

	@Override
	public void setEndpoint(final String fileId) {
		// Ask the OneDrive API to create a view link for the file
		String url = String.format("https://api.onedrive.com/v1.0/drive/items/%s/action.createLink", fileId);
		// The body asks for a view-only link.
		JsonRequest request = new JsonRequest(url, 1, "{ \"type\": \"view\"}", "application/json", new ApiResponse.ResponseListener<JSONObject>() {
			
			@Override
			public void onError(int responseStatus, String errorReason) {
				if (callback != null) callback.onAccountUpdated(account);
			}

			/**
			 * On response, extract the link that was created
			 */
			@Override
			public void onResponse(JSONObject response) {
				if (response == null) {
					if (callback != null) callback.onAccountUpdated(account);
					return;
				}
				
				// Attempt to extract the link to use
				String url = null;
				// If parsing fails, url stays null and onFileCreated is still called with null.
				try {
					url = response.getJSONObject("link").getString("webUrl");
				}
				catch (JSONException ex) {
					ex.printStackTrace();
				}
				
				// Trigger the callback
				if (callback != null) callback.onFileCreated(fileId, url);
			}
		}, true);
		
		requestQueue.enqueue(request);
	}
	
	@Override
	public Account getAccount() { return account; }
}
