/*
 * Talks to the Drive v2 API for one account through a single ApiClient that the constructor sets
 * up with the account's access token, a token provider that builds a refresh request, and a
 * failure listener. The static exchangeAuthCode() is separate: it turns an authorization code into
 * tokens, reads the user from "about" and broadcasts the resulting Account through OAuthService.
 * The instance methods each enqueue JSON requests on that client and report results to the
 * CloudClientListener from setListener(). setAccessToken() lists a folder's children,
 * setRefreshToken() fetches a thumbnail link and then the bitmap, and setEndpoint() adds a
 * link-reader permission and then reads the file's link. Every report checks the listener for
 * null, so results that arrive while no listener is set are dropped.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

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
import org.json.JSONObject;

/**
 * Retrieves file listings, thumbnails and shared links from Google Drive (service 2) through the
 * Drive v2 API, whose items DriveFile reads.
 */
public class DriveRepository implements CloudServiceClient {
    /**
     * Both the code exchange and the refresh post form-encoded bodies to this endpoint.
     */
    private static final String TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    /**
     * Base of the listing query, the per-file field requests and the permissions sub-path.
     */
    private static final String FILES_ENDPOINT = "https://www.googleapis.com/drive/v2/files";
    /**
     * Only the client id goes into the refresh body; no secret is sent.
     */
    private final String clientId;
    /**
     * The refresh handler updates this object in place, so getAccount() returns the current
     * tokens.
     */
    private final Account account;
    /**
     * Carries every instance request and the thumbnail download, and gets the new access token
     * after each refresh.
     */
    private final ApiClient driveService;
    /**
     * Read each time a response arrives, so a listener set after a request was enqueued still gets
     * the result.
     */
    private CloudClientListener callback;

    /**
     * The tokens come from the account given here. clientId is needed only for later refresh
     * requests.
     */
    public DriveRepository(String clientId, Account account) {
        this.clientId = clientId;
        this.account = account;

        driveService = new ApiClient();
        driveService.setAccessToken(account.getAccessToken());
        driveService.setTokenProvider(new ApiClient.TokenProvider() {
            // The expired token passed in is ignored; the request is always built from the
            // account's stored refresh token.
            @Override
            public ApiRequest refreshRequest(String expiredAccessToken) {
                return refreshAccessToken();
            }
        });
        driveService.setFailureListener(new ApiClient.RequestFailureListener() {
            // The listener reads callback when the failure happens, not when the constructor runs.
            @Override
            public void onAuthFailure(ApiRequest request) {
                if (callback != null) {
                    callback.onAuthSuccess(account);
                }
            }
        });
    }

    /**
     * Exchanges the code for tokens, then reads the user from "about". Success broadcasts -1 with
     * the new account, any failure 1 with no account.
     */
    public static void exchangeAuthCode(Context context, String clientId, String authCode) {
        // The client has no secret (service 2 in CloudServiceConfig); the redirect URI must be the
        // one the code was requested with.
        String body = String.format("client_id=%s&redirect_uri=%s&code=%s&grant_type=authorization_code",
                clientId, GoogleDriveAuth.REDIRECT_URI, authCode);
        // The nested listeners keep only the application context, so a short-lived caller context
        // such as an Activity is not held while the requests are pending.
        final Context appContext = context.getApplicationContext();

        ApiRequest tokenRequest = new JsonRequest(TOKEN_ENDPOINT, 1, body,
                "application/x-www-form-urlencoded", new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String error) {
                OAuthService.broadcastStatus(appContext, 1, null);
            }

            @Override
            public void onResponse(JSONObject response) {
                // optString() with a null fallback returns null for a missing field, which is how
                // a failed exchange is detected. The refresh token may be null and is passed on as
                // it is.
                final String accessToken = response.optString("access_token", null);
                final String refreshToken = response.optString("refresh_token", null);
                if (accessToken == null) {
                    OAuthService.broadcastStatus(appContext, 1, null);
                    return;
                }

                // fields=user limits the answer to the user object. The request runs on a new
                // client that holds only the new access token.
                JsonRequest aboutRequest = new JsonRequest("https://www.googleapis.com/drive/v2/about?fields=user",
                        new ResponseListener<JSONObject>() {
                    @Override
                    public void onError(int code, String error) {
                        OAuthService.broadcastStatus(appContext, 1, null);
                    }

                    @Override
                    public void onResponse(JSONObject about) {
                        // An answer without a user object broadcasts the same failure status as a
                        // failed request.
                        JSONObject user = about.optJSONObject("user");
                        if (user == null) {
                            OAuthService.broadcastStatus(appContext, 1, null);
                            return;
                        }
                        // The e-mail address names the account; the display name stands in for it.
                        String name = user.optString("emailAddress", user.optString("displayName"));
                        // optString() returns an empty string when permissionId is missing, so the
                        // account id may be empty.
                        Account account = new Account(2, user.optString("permissionId"), name,
                                accessToken, refreshToken);
                        // Both requests must succeed before an account is broadcast; every failure
                        // path broadcasts 1 with no account instead.
                        OAuthService.broadcastStatus(appContext, -1, account);
                    }
                }, true);
                ApiClient userService = new ApiClient();
                userService.setAccessToken(accessToken);
                userService.enqueue(aboutRequest);
            }
        }, false);
        // The token request goes out on a new client that holds no access token.
        new ApiClient().enqueue(tokenRequest);
    }

    /**
     * Only builds the refresh request and does not send it; the token provider in the constructor
     * hands it to driveService.
     */
    private ApiRequest refreshAccessToken() {
        String body = String.format("client_id=%s&refresh_token=%s&grant_type=refresh_token",
                clientId, account.getRefreshToken());
        return new JsonRequest(TOKEN_ENDPOINT, 1, body, "application/x-www-form-urlencoded",
                new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onAuthSuccess(account);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                // A refresh answer carries no new refresh token, so the old one is kept.
                account.setAccessToken(response.optString("access_token", null));
                account.setRefreshToken(response.optString("refresh_token", account.getRefreshToken()));
                // Updates the client's token as well as the account, so requests made afterwards
                // use the new token.
                driveService.setAccessToken(account.getAccessToken());
                if (callback != null) {
                    callback.onAuthFailure(account);
                }
            }
        }, false);
    }

    @Override
    public void setAccessToken(final String folderId) {
        // A null folderId lists the root.
        String query = String.format("'%s' in parents", folderId != null ? folderId : "root");
        // For folder "abc" the query is 'abc' in parents, which Uri.encode escapes to put into the
        // URL.
        JsonRequest request = new JsonRequest(FILES_ENDPOINT + "?q=" + Uri.encode(query),
                new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onAccountUpdated(account);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                List<CloudFile> files = new ArrayList<>();
                // A response without items is reported as an empty list, and entries that are not
                // objects are skipped.
                JSONArray items = response.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        DriveFile file = DriveFile.fromJson(item);
                        // DriveFile.isFolder() answers its "trashed" label: trashed files are left out.
                        if (!file.isFolder()) {
                            files.add(file);
                        }
                    }
                }
                if (callback != null) {
                    // folderId is passed back as given, null for the root, so the listener can
                    // match results to requests.
                    callback.onFilesListed(folderId, files);
                }
            }
        }, true);
        driveService.enqueue(request);
    }

    @Override
    public void setRefreshToken(final String fileId) {
        // fields=thumbnailLink limits the answer to that one field. The image is fetched in a
        // second request only when the field is present.
        JsonRequest request = new JsonRequest(FILES_ENDPOINT + "/" + fileId + "?fields=thumbnailLink",
                new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onAccountUpdated(account);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                // A file without a thumbnail reports a null bitmap.
                String thumbnailLink = response.optString("thumbnailLink", null);
                if (thumbnailLink == null) {
                    if (callback != null) {
                        callback.onThumbnailLoaded(fileId, null);
                    }
                    return;
                }
                // The bitmap request goes through driveService, so it carries the same access
                // token as the metadata request.
                driveService.enqueue(new BitmapRequest(thumbnailLink, new ResponseListener<Bitmap>() {
                    @Override
                    public void onError(int code, String error) {
                        if (callback != null) {
                            callback.onAccountUpdated(account);
                        }
                    }

                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (callback != null) {
                            callback.onThumbnailLoaded(fileId, bitmap);
                        }
                    }
                }, true));
            }
        }, true);
        driveService.enqueue(request);
    }

    @Override
    public void setListener(CloudClientListener listener) {
        // Replaces any earlier listener; null makes all later results go unreported.
        this.callback = listener;
    }

    /**
     * Lets anyone with the link read the file, then reports the file's link.
     */
    @Override
    public void setEndpoint(final String fileId) {
        // One listener serves both steps, so a failure of the permission request and a failure of
        // the link request are reported the same way.
        final ResponseListener<JSONObject> linkListener = new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) {
                    callback.onAccountUpdated(account);
                }
            }

            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onFileCreated(fileId, response.optString("alternateLink", null));
                }
            }
        };
        // The link is fetched only after this permission is created, so the link that is reported
        // already grants read access to anyone who has it.
        JsonRequest permissionRequest = new JsonRequest(FILES_ENDPOINT + "/" + fileId + "/permissions", 1,
                "{\"role\": \"reader\", \"type\": \"anyone\", \"withLink\": true}", "application/json",
                new ResponseListener<JSONObject>() {
            @Override
            public void onError(int code, String error) {
                linkListener.onError(code, error);
            }

            @Override
            public void onResponse(JSONObject response) {
                // alternateLink becomes null in the report when the answer lacks it.
                driveService.enqueue(new JsonRequest(FILES_ENDPOINT + "/" + fileId + "?fields=alternateLink",
                        linkListener, true));
            }
        }, true);
        driveService.enqueue(permissionRequest);
    }

    @Override
    public Account getAccount() {
        // Returns the same object that the refresh handler updates.
        return account;
    }
}
