/*
 * Supplies the Box OAuth authorization-code flow to AuthProvider. It builds the authorize URL from
 * the client id, watches WebView navigation for the redirect URI, and passes the code query
 * parameter to the token callback.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.garnelin.csk.service.AuthProvider;

public class BoxAuthService extends AuthProvider {
    private final String redirectUri;
    private final String authUrl;
    private final String clientId;
    private final String clientSecret;

    public BoxAuthService(String clientId, String clientSecret) {
        super();

        this.clientId = clientId;
        this.clientSecret = clientSecret;

        this.redirectUri = String.format("boxsdk-%s://boxsdkoauth2redirect", clientId);
        this.authUrl = String.format("https://api.box.com/oauth2/authorize?response_type=code&client_id=%s&state=CloudStorageKit&redirect_uri=%s",
                clientId, redirectUri);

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
        return 0;
    }

    @Override
    protected boolean shouldOverrideUrl(WebView view, String url) {
        return url.startsWith(redirectUri);
    }

    @Override
    protected void exchangeCodeFromPage(WebView view, String url, AuthProvider.TokenCallback callbackCompletion) {
        Uri uri = Uri.parse(url);
        // getQueryParameter gives null when the redirect has no code parameter, and that null goes
        // to the callback unchanged.
        String code = uri.getQueryParameter("code");
        callbackCompletion.onCodeReceived(code);
    }
}
