package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.garnelin.csk.service.AuthProvider;

public class OAuthWebFlow extends AuthProvider {
    private final String authUrl;
    private final String clientId;
    private final String clientSecret;

    public OAuthWebFlow(String clientId, String clientSecret) {
        // The client id is inserted into the query without URL encoding.
        final String authFormat = "https://login.microsoftonline.com/common/oauth2/authorize?response_type=code" +
                "&client_id=%s&redirect_uri=%s";
        final String redirectUri = "https://localhost";

        authUrl = String.format(authFormat, clientId, redirectUri);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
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

    /**
     * Catches the redirect to localhost so the page is never loaded and its code can be read
     * instead.
     */
    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return url.startsWith("https://localhost");
    }

    @Override
    protected void exchangeCodeFromPage(WebView view, String url, TokenCallback callback) {
        // getQueryParameter returns null when the URL has no code parameter.
        callback.onCodeReceived(Uri.parse(url).getQueryParameter("code"));
    }

    @Override
    protected int getServiceId() {
        return 4;
    }
}
