/*
 * Resolves the server hosts and URLs from the crmServerType index saved in AppPreferences.
 * getServerType reads that index and resets it to 0 when it points past the SERVERS table. The
 * builders then take the authority from the table, or from preferences for index 3, and put https
 * on it. The mobile version and logout URLs are fixed and ignore the selection.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppPreferences;

public final class CrmServers {

  static final String[] PINNED_HASHES = {"r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
      "++MBgDH5WGvL9Bcn5Be30cRcL0f5O+NyoXuWtQdX1aI="
  };

  private static final String[] TRACKING_HOSTS =
      {"t.tracker.example", "test.tracker.example", "t2.tracker.example", "tracking.app.example",
          "test-tracking.app.example"};

  /**
   * Order matters: the saved crmServerType is an index into this list, and 0 counts as production.
   * Index 3 is the Custom entry, whose null authority and tracking host are never read from here,
   * because every lookup goes to preferences for 3.
   */
  private static final List<ServerEntry> SERVERS = new ArrayList<ServerEntry>();

  static {
    SERVERS.add(new ServerEntry("Production", "secure3.app.example", "t.tracker.example"));
    SERVERS.add(new ServerEntry("Staging", "staging.app.example", "t2.tracker.example"));
    SERVERS.add(new ServerEntry("Test", "test.app.example", "test.tracker.example"));
    SERVERS.add(new ServerEntry("Custom", null, null));
    SERVERS.add(new ServerEntry("Team C Dev", "team-c.dev.app.example",
        "team-c.dev.app.example/tracking"));
    SERVERS.add(new ServerEntry("Team A Dev", "team-a.dev.app.example",
        "team-a.dev.app.example/tracking"));
    SERVERS.add(new ServerEntry("Team B Dev", "team-b.dev.app.example",
        "team-b.dev.app.example/tracking"));
  }

  private static int getServerType(Context context) {
    AppPreferences appPreferences = AppPreferences.getInstance(context);
    int serverType = appPreferences.getInt("crmServerType");
    // A stale index, for example 9 with seven entries, is reset to 0 and written back so that
    // later reads agree.
    if (serverType >= SERVERS.size()) {
      serverType = 0;
      appPreferences.putInt("crmServerType", serverType).commit();
    }
    return serverType;
  }

  static Builder getAdminServicesBuilder(Context context) {
    return getBaseBuilder(context).path("admin/services");
  }

  // server type 3 is the "Custom" entry, whose values are stored in preferences; the URL builders
  // take the authority as written (encodedAuthority), so a custom "host:port" keeps its port
  public static String getAuthority(Context context) {
    String authority;
    int serverType = getServerType(context);
    if (serverType != 3) {
      authority = SERVERS.get(serverType).authority;
    } else {
      AppPreferences appPreferences = AppPreferences.getInstance(context);
      authority = appPreferences.getString("crmServerOtherAuthority");
    }
    return authority;
  }

  private static String getBaseUrl(Context context) {
    return String.format("https://%s", getAuthority(context));
  }

  static String getMobileVersionUrl() {
    // Built from fixed parts, independent of the selected server.
    return new Uri.Builder().scheme("https").authority("s3.amazonaws.com")
        .path("example-bucket/mobile/mobileVersion.json").build().toString();
  }

  static String getServerUrl(Context context) {
    return getBaseUrl(context);
  }

  static String getPreAuthLoginUrl(Context context, String loginId) {
    String path = "preAuthLogin.php";
    // "office" switches the page to officeOauth.php. "google" adds identityProvider with the id as
    // passed. Any other id, including null, gets preAuthLogin.php with no query.
    if ("office".equalsIgnoreCase(loginId)) {
      path = "officeOauth.php";
    }
    Uri.Builder builder = new Uri.Builder().scheme("https")
        .encodedAuthority(getAuthority(context)).path(path);

    if ("google".equalsIgnoreCase(loginId)) {
      builder.appendQueryParameter("identityProvider", loginId);
    }

    return builder.build().toString();
  }

  static Builder getBaseBuilder(Context context) {
    return new Uri.Builder().scheme("https").encodedAuthority(getAuthority(context));
  }

  public static String[] getServerNames() {
    String[] serverNames = new String[SERVERS.size()];
    for (int i = 0; i < serverNames.length; i++) {
      serverNames[i] = SERVERS.get(i).name;
    }
    return serverNames;
  }

  static String getSfdcLoginUrl(Context context, int signInType) {
    Builder builder = new Builder().scheme("https").encodedAuthority(getAuthority(context));
    // Types 0, 1 and 3 share /sfdcLogin, 4 uses /sfdcLoginServer and 2 uses /sfdcPartnerLogin. Any
    // other value leaves the URL without a path.
    switch (signInType) {
      case 0:
      case 1:
      case 3:
        builder.path("/sfdcLogin");
        break;
      case 4:
        builder.path("/sfdcLoginServer");
        break;
      case 2:
        builder.path("/sfdcPartnerLogin");
        break;
    }

    // Every type except 3 carries a state parameter holding {"identityProvider":"sfdc"}, and type
    // 1 also adds sandbox=1. Type 3 therefore yields a bare /sfdcLogin URL.
    if (signInType != 3) {
      JSONObject state = new JSONObject();
      try {
        state.put("identityProvider", "sfdc");
        builder.appendQueryParameter("state", state.toString());
      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (signInType == 1) {
        builder.appendQueryParameter("sandbox", "1");
      }
    }

    return builder.build().toString();
  }

  static String getLoginUrl(Context context, int pathIdentifier, int loginType) {
    if (pathIdentifier == 16) {
      return getSfdcLoginUrl(context, loginType);
    }

    Builder builder = new Builder().scheme("https").encodedAuthority(getAuthority(context));
    if (pathIdentifier == 1) {
      builder.path("/login");
      builder.appendQueryParameter("isMobile", "1");
    }

    return builder.build().toString();
  }

  public static String[] getTrackingHosts() {
    // Returns the internal array itself, so writing into it changes it for every later caller.
    return TRACKING_HOSTS;
  }

  static String getTrackingBaseUrl(Context context) {
    String trackingBaseUrl;
    int serverType = getServerType(context);
    if (serverType != 3) {
      trackingBaseUrl = SERVERS.get(serverType).getTrackingHost();
    } else {
      AppPreferences appPreferences = AppPreferences.getInstance(context);
      trackingBaseUrl = appPreferences.getString("crmServerOtherTracking");
    }
    return trackingBaseUrl;
  }

  static String getTrackingEventUrl(Context context) {
    String trackingEventUrl;
    int serverType = getServerType(context);
    if (serverType != 3) {
      trackingEventUrl = SERVERS.get(serverType).getTrackingEndpoint();
    } else {
      AppPreferences appPreferences = AppPreferences.getInstance(context);
      // /track is appended to the stored value without a scheme, so any scheme must already be
      // part of that value.
      trackingEventUrl = appPreferences.getString("crmServerOtherTracking") + "/track";
    }
    return trackingEventUrl;
  }

  static Builder getServicesBuilder(Context context) {
    return getBaseBuilder(context).path("services");
  }

  public static boolean isProduction(Context context) {
    // An out-of-range index reset by getServerType also counts as production.
    return getServerType(context) == 0;
  }

  static String getLogoutUrl() {
    return "https://login.salesforce.com/secur/logout.jsp?retUrl=login.salesforce.com";
  }

  static String getVersion() {
    return "3.18.003";
  }

  /**
   * One selectable server: a display name, the authority for app endpoints, and a tracking host
   * that may include a path, as in the dev entries.
   */
  private static class ServerEntry {
    private final String name;
    private final String authority;
    private final String trackHost;

    private String getTrackingHost() {
      return "https://" + trackHost;
    }

    private String getTrackingEndpoint() {
      return "https://" + trackHost + "/track";
    }

    private ServerEntry(String name, String authority, String trackHost) {
      this.name = name;
      this.authority = authority;
      this.trackHost = trackHost;
    }
  }
}
