/*
 * Wraps a cloud storage HTTP API behind the CloudServiceClient interface. Each instance operation
 * builds a JSON body or header, enqueues it on one shared ApiClient carrying the account's access
 * token, and reports results asynchronously to the single listener given to setListener. A static
 * helper trades an OAuth authorization code for tokens, then fetches the current account with a
 * second request and broadcasts the resulting Account through OAuthService. Instance handlers read
 * the listener field when responses arrive, so results are dropped unless setListener has been
 * called by then.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnelin.csk.Account;
import com.garnelin.csk.CloudFile;
import com.garnelin.csk.CloudServiceClient;
import com.garnelin.csk.CloudServiceClient.CloudClientListener;
import com.garnelin.csk.service.ApiClient;
import com.garnelin.csk.service.ApiRequest;
import com.garnelin.csk.service.ApiResponse.ResponseListener;
import com.garnelin.csk.service.BitmapRequest;
import com.garnelin.csk.service.JsonRequest;
import com.garnelin.csk.service.OAuthService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStorageProvider implements CloudServiceClient {
	/**
	 * The token and account endpoints are used only by the static exchangeAuthCode; the others go
	 * through the instance's shared client.
	 */
	private static final String OAUTH_TOKEN_ENPOINT = "https://api.dropboxapi.com/oauth2/token";
	private static final String OAUTH_ACCOUNT_ENDPOINT = "https://api.dropboxapi.com/2/users/get_current_account";	
	private static final String FILES_LIST_ENDPOINT = "https://api.dropboxapi.com/2/files/list_folder";
	private static final String FILES_THUMBNAIL_ENDPOINT = "https://content.dropboxapi.com/2/files/get_thumbnail";
	private static final String SHARING_GET_LINK_ENDPOINT = "https://api.dropboxapi.com/2/sharing/list_shared_links";
	private static final String SHARING_CREATE_LINK_ENDPOINT = "https://api.dropboxapi.com/2/sharing/create_shared_link_with_settings";
	
	private final Account account;
	private final ApiClient client;
	/**
	 * Null until setListener is called; every instance handler checks it before use.
	 */
	private CloudClientListener callback;	
	
	public CloudStorageProvider(final Account account) {
		this.account = account;	
		this.client = new ApiClient();
		// The token is read from the account once, at construction.
		this.client.setAccessToken(account.getAccessToken());				
		this.client.setFailureListener(new ApiClient.RequestFailureListener() {
			
			@Override 
			public void onAuthFailure(ApiRequest request) {
				if (callback != null) {
					callback.onAuthSuccess(CloudStorageProvider.this.account);
				}
			}			
		});
	}
		
	/**
	 * Runs the authorization-code grant as two chained requests: the form-encoded token request
	 * goes through a client with no token, and only on success does a second client with the new
	 * access token fetch the account. Each failure path broadcasts status 1 with no account;
	 * success broadcasts -1 with the built Account.
	 */
	public static void exchangeAuthCode(Context context, String id, String secret, String authCode) {				
		// Values are inserted without URL encoding, so they must already be form-safe; per OAuth
		// the redirect URI must match the one used when the code was issued.
		String body = String.format(
			"client_id=%s&client_secret=%s&redirect_uri=%s&code=%s&grant_type=authorization_code",
			id, secret, "http://localhost", authCode);
		// The application context is kept so the handlers, which fire later, do not hold the
		// caller's Context.
		final Context appContext = context.getApplicationContext();
		
		ApiRequest oauthTokenReq = new JsonRequest(
				OAUTH_TOKEN_ENPOINT, 
				1, 
				body, 
				"application/x-www-form-urlencoded", 
				new ResponseListener<JSONObject>() {
		
					@Override 
					public void onError(int code, String error) {							
						OAuthService.broadcastStatus(appContext, 1, null);
					}
					
					@Override
					public void onResponse(JSONObject response) {
						// A missing access_token yields null and ends the flow below; a missing
						// refresh token stays null and is passed into the Account as is.
						final String accessToken = response.optString("access_token", null);
						final String refreshToken = response.optString("refresh_token", null);
						final String uid = response.optString("uid");
						
						if (accessToken == null) {
							OAuthService.broadcastStatus(appContext, 1, null);
							return;
						}
						
						ApiRequest accountReq = new JsonRequest(
								OAUTH_ACCOUNT_ENDPOINT, 
								1, 
								null, 
								null, 
								new ResponseListener<JSONObject>() {
									
									@Override
									public void onError(int code, String error) {
										OAuthService.broadcastStatus(appContext, 1, null);
									}
						
									@Override
									public void onResponse(JSONObject response) {
										// Falls back to the uid from the token response when the
										// account response has no email.
										String name = response.optString("email", uid); // use email as name
										Account account = new Account(1, uid, name, accessToken, refreshToken);
										OAuthService.broadcastStatus(appContext, -1, account);
									}
						
								}, 
								true);						   
						// A new client is needed here because the token client was created before
						// any access token existed.
						ApiClient accountClient = new ApiClient();
						accountClient.setAccessToken(accessToken);
						accountClient.enqueue(accountReq); 			
					}					
		
				}, 
				false);		
		ApiClient tokenClient = new ApiClient();		
		tokenClient.enqueue(oauthTokenReq);
	}

	/**
	 * Lists one folder; a null dirPath is sent as an empty path, but onFilesListed still receives
	 * the original dirPath, which may be null.
	 */
	@Override
	public void setAccessToken(final String dirPath) {
		JSONObject json = new JSONObject();
		try {
			json.put("path", dirPath != null ? dirPath : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ApiRequest listReq = new JsonRequest(
				FILES_LIST_ENDPOINT, 
				1, 
				json.toString(), 
				"application/json",
				new ResponseListener<JSONObject>() {
	
					@Override 
					public void onError(int code, String error) {
						if (callback != null) {
							callback.onAccountUpdated(account);
						}
					}				
					
					@Override
					public void onResponse(JSONObject response) {
						if (response == null) {	
							if (callback != null) {
								callback.onAccountUpdated(account);
							}
							return;
						}
						List<CloudFile> cloudFiles = new ArrayList<CloudFile>();
						JSONArray entries = response.optJSONArray("entries");
						if (entries != null) {
							int entryCount = entries.length();
							// Non-object entries are skipped, so the list can be shorter than the
							// array: three entries with one null give two files.
							for (int i = 0; i < entryCount; i++) {
								JSONObject entry = entries.optJSONObject(i);
								if (entry != null) {
									cloudFiles.add(FileEntryParser.fromJson(entry));
								}
							}
						}						
						if (callback != null) {
							callback.onFilesListed(dirPath, cloudFiles);
						}
					}								
		
				}, 
				true);
		client.enqueue(listReq);
	}

	/**
	 * Requests a 64x64 JPEG thumbnail; the arguments travel as JSON in a request header, which is
	 * why the request has a null body and content type.
	 */
	@Override
	public void setRefreshToken(final String filePath) {
		JSONObject json = new JSONObject();
		try {
			// Unlike the other methods, a null filePath is not replaced here; org.json's put with
			// a null value removes the key, so the path is left out.
			json.put("path", filePath);
			json.put("format", "jpeg");	
			json.put("size", "w64h64");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ApiRequest<Bitmap> thumbnailReq = new BitmapRequest(
				FILES_THUMBNAIL_ENDPOINT, 
				1, 
				null,
				null,
				new ResponseListener<Bitmap>() {
	
					@Override 
					public void onError(int code, String error) {
						if (callback != null) {
							callback.onAccountUpdated(account);
						}
					}				
					
					@Override
					public void onResponse(Bitmap response) {
						if (callback != null) {
							callback.onThumbnailLoaded(filePath, response);
						}
					}								
		
				}, 
				true);
		// Added before enqueue because the request may be sent as soon as it is queued.
		thumbnailReq.addHeader("Dropbox-API-Arg", json.toString());
		client.enqueue(thumbnailReq);
	}

	@Override
	public void setListener(CloudClientListener observer) {
		this.callback = observer;
	}

	/**
	 * Gets a public shared link in up to two steps: it lists existing links and, if none resolves
	 * to public visibility, sends a create request with public visibility, reusing the same body
	 * with a settings object added. Either way the URL goes to onFileCreated.
	 */
	@Override
	public void setEndpoint(final String filePath) {
		// Final so the nested handler can add settings to this same object before building the
		// create request.
		final JSONObject json = new JSONObject();
		try {
			json.put("path", filePath != null ? filePath : "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ApiRequest getLinkReq = new JsonRequest(
				SHARING_GET_LINK_ENDPOINT, 
				1, 
				json.toString(), 
				"application/json",
				new ResponseListener<JSONObject>() {
	
					@Override 
					public void onError(int code, String error) {
						if (callback != null) {
							callback.onAccountUpdated(account);
						}
					}				
					
					@Override
					public void onResponse(JSONObject response) {
						if (response == null) {	
							if (callback != null) {
								callback.onAccountUpdated(account);
							}
							return;
						}
						String url = null;							
						JSONArray entries = response.optJSONArray("links");
						if (entries != null) {
							int entryCount = entries.length();
							// If several links are public the last one wins, so links [private,
							// public A, public B] yield B; a link missing any nested key throws,
							// is logged, and the loop goes on.
							for (int i = 0; i < entryCount; i++) {
								try {
									JSONObject linkObj = entries.getJSONObject(i);
									String permission = linkObj
											.getJSONObject("link_permissions")
											.getJSONObject("resolved_visibility")
											.getString(".tag");
									if (permission.equals("public")) {
										url = linkObj.getString("url");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}		
							}
						}										
						if (url != null) {
							if (callback != null) {
								callback.onFileCreated(filePath, url);
							}
						} else {
							// A link needs to be created for the file
							try {
								JSONObject settings = new JSONObject();
								settings.put("requested_visibility", "public");
								json.put("settings", settings);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							ApiRequest createLinkReq = new JsonRequest(
								SHARING_CREATE_LINK_ENDPOINT, 
								1, 
								json.toString(), 
								"application/json",
								new ResponseListener<JSONObject>() {
			
									@Override 
									public void onError(int code, String error) {
										if (callback != null) {
											callback.onAccountUpdated(account);
										}
									}				
									
									@Override
									public void onResponse(JSONObject response) {
										if (response == null) {
											if (callback != null) {
												callback.onAccountUpdated(account);
											}
											return;
										}
										// A create response without url passes null to
										// onFileCreated, whereas the list step reports only a
										// non-null URL.
										String url = response.optString("url", null);							
										if (callback != null) {
											callback.onFileCreated(filePath, url);
										}								
									}								
					
								}, 
								true);		
							client.enqueue(createLinkReq);
						}																						
					}							
		
				},
				true);
		client.enqueue(getLinkReq);		
	}

	@Override
	public Account getAccount() {
		return account;
	}
}
