/*
 * Reads the title and description strings of the preview reply and skips any other key.
 */
package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Reply of schedule/preview: the proposed title and the HTML description of the offered times,
 * {"title": ..., "description": ...}.
 */
public class PreviewResponse extends ResponseParser {

  private String title;
  private String description;

  @Override
  public boolean parse(JsonReader reader) throws IOException {
    // Fields absent from the reply stay null and parse returns true either way, so a null getter
    // is the only sign that a field was missing.
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("title")) {
        title = reader.nextString();
      } else if (name.equals("description")) {
        description = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return true;
  }

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }
}
