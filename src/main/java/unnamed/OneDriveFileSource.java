/*
 * Talks to the Microsoft Graph OneDrive API for one Account: it lists folder children, fetches a
 * medium thumbnail and creates a view link, each reporting back through a single optional
 * CloudClientListener. Instance requests go through one ApiClient that carries the account's
 * access token and, when the client asks, a refresh request built from the account's refresh
 * token. The static side runs sign-in: exchangeAuthCode posts the auth code, DriveAccessCallback
 * and DriveOwnerCallback look up the user's drive, and fetchDriveOwner builds an Account from the
 * drive owner and broadcasts it via OAuthService.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.garnelin.csk.Account;
import com.garnelin.csk.CloudFile;
import com.garnelin.csk.CloudServiceClient;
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

/**
 * Retrieves file listings, thumbnails and shared links from OneDrive.
 *
 */
public class OneDriveFileSource implements CloudServiceClient {
    private static final String TOKEN_ENDPOINT = "https://login.microsoftonline.com/common/oauth2/token";
    private static final String GRAPH_ENDPOINT = "https://graph.microsoft.com";
    private static final String ONEDRIVE_ENDPOINT = GRAPH_ENDPOINT + "/v1.0/drives";
    private final String clientId;
    private final Account account;
    private final ApiClient driveService;
    /**
     * May be null or replaced at any time; every response handler checks it before use, so replies
     * that arrive while no listener is set are dropped.
     */
    private CloudClientListener callback;

    public OneDriveFileSource(String clientId, Account account) {
        this.clientId = clientId;
        this.account = account;

        driveService = new ApiClient();
        driveService.setAccessToken(account.getAccessToken());
        // ApiClient calls this with the expired token to get a request that renews it; the expired
        // value itself is not used.
        driveService.setTokenProvider(new ApiClient.TokenProvider() {
            @Override
            public ApiRequest refreshRequest(String expiredAccessToken) {
                return refreshAccessToken();
            }
        });
        driveService.setFailureListener(new ApiClient.RequestFailureListener() {
            @Override
            public void onAuthFailure(ApiRequest retry) {
                // The retry request is not used; the listener, if any, receives the account
                // through onAuthSuccess.
                if (callback != null) {
                    callback.onAuthSuccess(account);
                }
            }
        });
    }

    /**
     * Requests an OAuth access token for the given authorization code.
     *
     * @param authCode The authorization code.
     */
    public static void exchangeAuthCode(Context context, String clientId, String authCode) {
        requestAccessToken(context, clientId, authCode);
    }

    private ApiRequest refreshAccessToken() {
        String refreshFormat = "client_id=%s&redirect_uri=%s&refresh_token=%s&grant_type=refresh_token";
        String redirectUri = "https://localhost";
        String refreshRequest = String.format(refreshFormat,
                clientId, redirectUri, account.getRefreshToken());

        // Method 1 is POST
        return new JsonRequest(TOKEN_ENDPOINT, 1,
                refreshRequest, "application/x-www-form-urlencoded",
                new ResponseListener<JSONObject>() {
                    @Override
                    public void onError(int code, String body) {
                        if (callback != null) {
                            callback.onAuthSuccess(account);
                        }
                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // Both tokens are replaced from the reply, so a reply without
                        // refresh_token leaves the account with a null refresh token. The client
                        // then uses the new access token for later requests, and the listener
                        // receives the account via onAuthFailure.
                        account.setAccessToken(response.optString("access_token", null));
                        account.setRefreshToken(response.optString("refresh_token", null));
                        driveService.setAccessToken(account.getAccessToken());
                        if (callback != null) {
                            callback.onAuthFailure(account);
                        }
                    }
                }, false);
    }

    /**
     * Last step of sign-in, reached from DriveOwnerCallback with the tokens from the code
     * exchange. It fetches the drive by id on a fresh ApiClient given the new access token.
     */
    static void fetchDriveOwner(final Context context,
                                String clientId,
                                final String accessToken,
                                final String refreshToken,
                                final String driveId) {
        // Get the account info from the drive owner and report it to the OAuth service
        ApiRequest driveInfoRequest = new JsonRequest(ONEDRIVE_ENDPOINT + "/" + driveId,
                new ResponseListener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String displayName = "";
                        String ownerId = null;
                        try {
                            // displayName is read before id, so a missing displayName also leaves
                            // ownerId null and the sign-in is reported as failed. Both owner.user
                            // fields must be present.
                            JSONObject owner = response.getJSONObject("owner").getJSONObject("user");
                            displayName = owner.getString("displayName");
                            ownerId = owner.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Status -1 carries the new Account built from the owner and the tokens;
                        // on every failure path, status 1 is broadcast with no account.
                        if (ownerId != null) {
                            Account item = new Account(4, ownerId, displayName,
                                    accessToken, refreshToken, driveId);
                            OAuthService.broadcastStatus(context, -1, item);
                        } else {
                            OAuthService.broadcastStatus(context, 1, null);
                        }
                    }

                    @Override
                    public void onError(int code, String body) {
                        OAuthService.broadcastStatus(context, 1, null);
                    }
                }, true);
        ApiClient initService = new ApiClient();
        initService.setAccessToken(accessToken);
        initService.enqueue(driveInfoRequest);
    }

    /**
     * Posts the authorization-code grant with resource set to the Graph root, on an ApiClient with
     * no token. The reply goes to DriveAccessCallback, which keeps the application context rather
     * than the caller's context for its later broadcasts.
     */
    private static void requestAccessToken(Context context, String clientId, String authCode) {
        String tokenFormat = "client_id=%s&redirect_uri=%s&code=%s&grant_type=authorization_code&resource=%s";
        String redirectUri = "https://localhost";
        String tokenRequest = String.format(tokenFormat,
                clientId, redirectUri, authCode, GRAPH_ENDPOINT);

        Context appContext = context.getApplicationContext();
        ApiRequest tokenHttpRequest = new JsonRequest(TOKEN_ENDPOINT, 1,
                tokenRequest, "application/x-www-form-urlencoded", new DriveAccessCallback(appContext, clientId), false);
        ApiClient tokenService = new ApiClient();
        tokenService.enqueue(tokenHttpRequest);
    }

    @Override
    public void setAccessToken(final String itemId) {
        String endpoint = account.getEndpoint();
        String listUri;
        if (itemId != null) {
            listUri = String.format("%s/%s/items/%s/children", ONEDRIVE_ENDPOINT, endpoint, itemId);
        } else {
            listUri = String.format("%s/%s/root/children", ONEDRIVE_ENDPOINT, endpoint);
        }

        JsonRequest request = new JsonRequest(listUri, new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String body) {
                // An HTTP error or a null body both go to onAccountUpdated with the account, and
                // nothing is listed.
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

                List<CloudFile> items = new ArrayList<>();
                JSONArray values = response.optJSONArray("value");
                if (values != null) {
                    int count = values.length();
                    for (int i = 0; i < count; i++) {
                        JSONObject object = values.optJSONObject(i);
                        if (object != null) {
                            items.add(CloudItem.fromJson(object));
                        }
                    }
                }

                if (callback != null) {
                    callback.onFilesListed(itemId, items);
                }
            }
        }, true);
        driveService.enqueue(request);
    }

    @Override
    public void setRefreshToken(final String itemId) {
        String endpoint = account.getEndpoint();
        String listUri = String.format("%s/%s/items/%s/thumbnails?select=medium", ONEDRIVE_ENDPOINT, endpoint, itemId);
        JsonRequest thumbRequest = new JsonRequest(listUri, new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String body) {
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

                String thumbUrl;
                try {
                    // Only the first entry of value is used; an empty array throws here and takes
                    // the null-thumbnail path.
                    JSONObject thumb = response.getJSONArray("value").getJSONObject(0);
                    thumbUrl = thumb.getJSONObject("medium").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onThumbnailLoaded(itemId, null);
                    }
                    return;
                }

                BitmapRequest request = new BitmapRequest(thumbUrl, new ResponseListener<Bitmap>() {
                    @Override
                    public void onError(int code, String body) {
                        if (callback != null) {
                            callback.onAccountUpdated(account);
                        }
                    }

                    @Override
                    public void onResponse(Bitmap response) {
                        if (callback != null) {
                            callback.onThumbnailLoaded(itemId, response);
                        }
                    }
                }, true);
                driveService.enqueue(request);
            }
        }, true);
        driveService.enqueue(thumbRequest);
    }

    @Override
    public void setListener(CloudClientListener listener) {
        this.callback = listener;
    }

    @Override
    public void setEndpoint(final String fileId) {
        String endpoint = account.getEndpoint();
        String linkRequest = String.format("%s/%s/items/%s/createLink", ONEDRIVE_ENDPOINT, endpoint, fileId);

        JsonRequest request = new JsonRequest(linkRequest, 1, "{ \"type\": \"view\"}",
                "application/json", new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String body) {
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

                String webUrl = null;
                try {
                    JSONObject link = response.getJSONObject("link");
                    webUrl = link.getString("webUrl");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onFileCreated(fileId, webUrl);
                }
            }
        }, true);
        driveService.enqueue(request);
    }

    @Override
    public Account getAccount() {
        return account;
    }
}
