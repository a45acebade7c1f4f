/*
 * Second step of the sign-in chain: reads the drive id from the /me/drive reply and passes it to
 * OneDriveFileSource.fetchDriveOwner, together with the tokens and the context and client id held
 * by DriveAccessCallback. Each failure broadcasts status 1 with no account.
 */
package unnamed;

import com.garnelin.csk.service.ApiResponse;
import com.garnelin.csk.service.OAuthService;

import org.json.JSONException;
import org.json.JSONObject;

class DriveOwnerCallback implements ApiResponse.ResponseListener<JSONObject> {
    final DriveAccessCallback accessCallback;
    final String accessToken;
    final String refreshToken;

    DriveOwnerCallback(final DriveAccessCallback accessCallback,
                       final String accessToken,
                       final String refreshToken) {
        this.accessCallback = accessCallback;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    @Override
    public void onError(int code, String body) {
        OAuthService.broadcastStatus(accessCallback.appContext, 1, null);
    }

    @Override
    public void onResponse(JSONObject response) {
        // A null reply, or one without an id field, ends the chain here.
        if (response == null || response.has("id") == false) {
            OAuthService.broadcastStatus(accessCallback.appContext, 1, null);
            return;
        }

        String driveId = null;
        // getString can still throw when the id value cannot be read as a string; driveId then
        // stays null and the check below broadcasts the failure.
        try {
            driveId = response.getString("id");
        } catch (JSONException ex)
        {
            //there's nothing to do here, driveId will be null and handled below
        }

        if (driveId == null) {
            OAuthService.broadcastStatus(accessCallback.appContext, 1, null);
            return;
        }

        OneDriveFileSource.fetchDriveOwner(accessCallback.appContext, accessCallback.clientId,
                accessToken, refreshToken, driveId);
    }
}
