/*
 * Streams the calendars reply into CalendarInfo objects, skipping unknown keys, and exposes them
 * as an array.
 */
package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of schedule/calendars: {"calendars": [{"id", "summary", "primary"}, ...]}.
 */
public class CalendarList extends ResponseParser {

  private CalendarInfo[] calendars;

  @Override
  public boolean parse(JsonReader reader) throws IOException {
    List<CalendarInfo> list = new ArrayList<>();
    reader.beginObject();
    while (reader.hasNext()) {
      if (reader.nextName().equals("calendars")) {
        reader.beginArray();
        while (reader.hasNext()) {
          // Fields missing from an entry stay null or false, so a calendar without "summary" is
          // still added and shows its id.
          String id = null;
          String summary = null;
          boolean primary = false;
          reader.beginObject();
          while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("id")) {
              id = reader.nextString();
            } else if (name.equals("summary")) {
              summary = reader.nextString();
            } else if (name.equals("primary")) {
              primary = reader.nextBoolean();
            } else {
              reader.skipValue();
            }
          }
          reader.endObject();
          // Every array element becomes an entry, even an empty object, which yields a calendar
          // with a null id.
          list.add(new CalendarInfo(id, summary, primary));
        }
        reader.endArray();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    // Without a "calendars" key the result is an empty array, not null; getCalendars returns null
    // only before parse has run.
    calendars = list.toArray(new CalendarInfo[list.size()]);
    return true;
  }

  public CalendarInfo[] getCalendars() {
    return calendars;
  }
}
