/*
 * Drives an OAuth authorization-code sign-in shown in a WebView. The authorize URL is built once
 * from the client id and secret, with a fixed state, three scopes and the desktop redirect URI.
 * When the WebView reaches that redirect URI, the code query parameter is handed to the provider's
 * callback.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.garnelin.csk.service.AuthProvider;

public class OneDriveAuth extends AuthProvider {

    private final String clientId;
    private final String clientSecret;

    private final String authUrl;

    public OneDriveAuth(final String clientId,
                        final String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Values are inserted without URL encoding, so the client id and secret must already be
        // URL-safe; the scopes are joined with '+'.
        this.authUrl = String.format("https://login.live.com/oauth20_authorize.srf?response_type=code&client_id=%s&client_secret=%s&state=CloudStorageKit&scope=%s&redirect_uri=%s",
                clientId,
                clientSecret,
                "wl.signin+wl.offline_access+onedrive.readwrite",
                "https://login.live.com/oauth20_desktop.srf");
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
    protected boolean shouldOverrideUrl(final WebView view, final String url) {
        // Only the redirect URI is intercepted; every other page loads normally in the WebView.
        return url.startsWith("https://login.live.com/oauth20_desktop.srf");
    }

    @Override
    protected void exchangeCodeFromPage(final WebView view,
                                        final String url,
                                        final AuthProvider.TokenCallback listener) {
        // getQueryParameter returns the decoded value, or null when the URL has no code parameter.
        listener.onCodeReceived(Uri.parse(url).getQueryParameter("code"));
    }

    @Override
    protected int getServiceId() {
        return 3;
    }
}
