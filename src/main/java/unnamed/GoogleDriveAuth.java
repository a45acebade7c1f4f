package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.garnelin.csk.service.AuthProvider;

/**
 * The sign-in of Google Drive (service 2). CskAuthActivity opens its URL in a browser, and the
 * redirect comes back to it through onNewIntent.
 */
public class GoogleDriveAuth extends AuthProvider {
    /** Also sent by DriveRepository when it exchanges the code; the two must match. */
    static final String REDIRECT_URI = "com.garnelin.cirrusinsight:/oauth2redirect";

    private final String authUrl;
    private final String clientId;
    private final String clientSecret;

    public GoogleDriveAuth(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // access_type=offline asks for a refresh token along with the access token.
        this.authUrl = String.format("https://accounts.google.com/o/oauth2/v2/auth?response_type=code&client_id=%s&redirect_uri=%s&scope=%s&access_type=offline",
                clientId, REDIRECT_URI, "https://www.googleapis.com/auth/drive");
    }

    @Override
    protected String getAuthorizationUrl() {
        return authUrl;
    }

    @Override
    protected String getTokenUrl() {
        return clientId;
    }

    @Override
    protected String getScope() {
        return clientSecret;
    }

    @Override
    protected int getServiceId() {
        return 2;
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return url.startsWith(REDIRECT_URI);
    }

    @Override
    protected void exchangeCodeFromPage(WebView view, String url, TokenCallback callback) {
        // The code is null when the redirect has no "code" parameter, as when access is denied.
        callback.onCodeReceived(Uri.parse(url).getQueryParameter("code"));
    }
}
