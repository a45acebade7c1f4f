package com.garnelin.assistantto.api;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

/**
 * The accountInfo member of a reply: an object with the CRM user, or false when unchanged.
 */
public class AccountInfo2 {

  private String userId;
  private String email;

  public void parse(JsonReader reader) throws IOException {
    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
      reader.skipValue();
      return;
    }
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("UserId") && reader.peek() == JsonToken.STRING) {
        userId = reader.nextString();
      } else if (name.equals("Email") && reader.peek() == JsonToken.STRING) {
        email = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
  }
}
