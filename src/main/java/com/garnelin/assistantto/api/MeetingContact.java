package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;

/**
 * Reply of schedule/create: {"schedule": ...}, the times offered to the participants as the text
 * that goes into the mail.
 */
public class MeetingContact extends ResponseParser {

  private String schedule;

  @Override
  public boolean parse(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      if (reader.nextName().equals("schedule")) {
        schedule = reader.nextString();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return true;
  }

  public String getSchedule() {
    return schedule;
  }
}
