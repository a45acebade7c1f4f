/*
 * Keeps one partner portal URL per record id in a private preferences file, through a lazily
 * created process-wide instance. Writes use apply, so they return before the data reaches disk.
 */
package com.garnelin.cirrusinsight.crm;

import android.content.Context;
import android.content.SharedPreferences;

/** Persists partner portal URLs in shared preferences. */
public class PartnerPortalStore {
  private static PartnerPortalStore instance;

  public static PartnerPortalStore getInstance(Context context) {
    if (instance == null) {
      instance = new PartnerPortalStore(context);
    }
    return instance;
  }

  private Context context;

  private PartnerPortalStore(Context context) {
    // Keeping the application context stops the singleton from holding on to whichever component
    // first asked for it.
    this.context = context.getApplicationContext();
  }

  private SharedPreferences.Editor createEditor() {
    return getPreferences().edit();
  }

  private SharedPreferences getPreferences() {
    return context.getSharedPreferences("com.garnelin.cirrusinsight.crm.partnerportal",
        Context.MODE_PRIVATE);
  }

  public void putUrl(String sfdcId, String url) {
    createEditor().putString(sfdcId, url).apply();
  }

  public void removeUrl(String sfdcId) {
    createEditor().remove(sfdcId).apply();
  }
}
