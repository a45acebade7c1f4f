package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Reply of services/auth: the scopes the CRM holds for each account of a service,
 * {"google": {"ann@example.com": "scope1 scope2"}}. Authorized when the account asked for holds
 * the scope asked for.
 */
public class AuthRequest extends ResponseParser {

  private final String service;
  private final String email;
  private final String scope;
  private boolean authorized;

  public AuthRequest(String service, String email, String scope) {
    this.service = service;
    this.email = email;
    this.scope = scope;
  }

  @Override
  public boolean parse(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      if (reader.nextName().equals(service)) {
        reader.beginObject();
        while (reader.hasNext()) {
          String account = reader.nextName();
          String scopes = reader.nextString();
          if (account.equalsIgnoreCase(email) && (" " + scopes + " ").contains(" " + scope + " ")) {
            authorized = true;
          }
        }
        reader.endObject();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return true;
  }

  public boolean isAuthorized() {
    return authorized;
  }
}
