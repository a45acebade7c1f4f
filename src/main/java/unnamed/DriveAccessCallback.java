/*
 * Handles the reply to the OAuth token exchange. When the reply carries an access token, it
 * requests the signed-in user's drive with that token and hands both tokens to DriveOwnerCallback
 * for the next step. An error or a missing token is broadcast through OAuthService as status 1
 * with no account.
 */
package unnamed;

import android.content.Context;

import com.garnelin.csk.service.ApiClient;
import com.garnelin.csk.service.ApiRequest;
import com.garnelin.csk.service.ApiResponse;
import com.garnelin.csk.service.JsonRequest;
import com.garnelin.csk.service.OAuthService;

import org.json.JSONObject;

class DriveAccessCallback implements ApiResponse.ResponseListener<JSONObject> {
    /**
     * The context and client id are package-visible because DriveOwnerCallback reads them from
     * this object when it continues the chain.
     */
    final Context appContext;
    final String clientId;

    DriveAccessCallback(final Context appContext, final String clientId) {
        this.appContext = appContext;
        this.clientId = clientId;
    }

    @Override
    public void onError(int code, String body) {
        OAuthService.broadcastStatus(appContext, 1, null);
    }

    @Override
    public void onResponse(JSONObject response) {
        // Request the drive ID of the logged in user
        final String driveToken = response.optString("access_token", null);
        final String driveRefreshToken = response.optString("refresh_token", null);
        if (driveToken == null) {
            OAuthService.broadcastStatus(appContext, 1, null);
            return;
        }

        ApiRequest driveRequest = new JsonRequest("https://graph.microsoft.com/v1.0/me/drive",
                new DriveOwnerCallback(this, driveToken, driveRefreshToken), true);
        ApiClient driveService = new ApiClient();
        driveService.setAccessToken(driveToken);
        driveService.enqueue(driveRequest);
    }
}
