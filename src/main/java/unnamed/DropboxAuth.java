package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.garnelin.csk.service.AuthProvider;

/**
 * The sign-in of Dropbox (service 1) in the in-app web view. The redirect URI is the one that
 * CloudStorageProvider.exchangeAuthCode sends with the code.
 */
public class DropboxAuth extends AuthProvider {
    private final String authUrl;
    private final String clientId;
    private final String clientSecret;

    public DropboxAuth(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.authUrl = String.format("https://www.dropbox.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s",
                clientId, "http://localhost");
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
        return 1;
    }

    /**
     * Catches the redirect to localhost, whose query carries the code.
     */
    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return url.startsWith("http://localhost");
    }

    @Override
    protected void exchangeCodeFromPage(WebView view, String url, TokenCallback callback) {
        callback.onCodeReceived(Uri.parse(url).getQueryParameter("code"));
    }
}
