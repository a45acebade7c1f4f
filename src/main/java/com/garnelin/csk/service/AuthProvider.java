/*
 * Defines the abstract contract for a WebView-based authorization flow, and a static factory that
 * maps an integer service type to one of five concrete subclasses, each built from the same client
 * id and secret.
 */
package com.garnelin.csk.service;

import android.webkit.WebView;

import unnamed.BoxAuthService;
import unnamed.DropboxAuth;
import unnamed.GoogleDriveAuth;
import unnamed.OAuthWebFlow;
import unnamed.OneDriveAuth;

public abstract class AuthProvider {

  protected abstract void exchangeCodeFromPage(WebView view, String clientId, TokenCallback callback);

  protected abstract String getTokenUrl();

  protected abstract String getAuthorizationUrl();

  protected abstract int getServiceId();

  protected abstract String getScope();

  protected abstract boolean shouldOverrideUrl(WebView view, String url);


  /**
   * Only service types 0 through 4 are accepted; any other number throws IllegalStateException
   * instead of returning null.
   */
  public static AuthProvider create(int serviceType, String clientId, String clientSecret) {
    switch (serviceType) {
      case 0:
        return new BoxAuthService(clientId, clientSecret);
      case 1:
        return new DropboxAuth(clientId, clientSecret);
      case 2:
        return new GoogleDriveAuth(clientId, clientSecret);
      case 3:
        return new OneDriveAuth(clientId, clientSecret);
      case 4:
        return new OAuthWebFlow(clientId, clientSecret);
      default:
        throw new IllegalStateException("Service provider is not valid: " + serviceType);
    }
  }


  public interface TokenCallback {

    void onCodeReceived(String token);

  }
}
