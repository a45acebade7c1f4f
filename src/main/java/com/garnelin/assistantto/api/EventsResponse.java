/*
 * Parses a reply whose events value maps each day key to an array of event objects, and flattens
 * them into one array in reading order with each event tagged by its key.
 */
package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;

public class EventsResponse extends ResponseParser {

  private CalendarEvent[] events;

  /**
   * Example: {"events":{"d1":[e1,e2],"d2":[e3]}} gives three events, the first two dated "d1". An
   * empty events object gives an empty array, other keys are skipped, and events stays null until
   * parse runs.
   */
  @Override
  public boolean parse(JsonReader reader) throws IOException {
    ArrayList<CalendarEvent> eventsAccum = new ArrayList<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("events")) {
        reader.beginObject();
        while (reader.hasNext()) {
          String date = reader.nextName();
          reader.beginArray();
          while (reader.hasNext()) {
            CalendarEvent event = new CalendarEvent(date);
            event.parse(reader);
            eventsAccum.add(event);
          }
          reader.endArray();
        }
        reader.endObject();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    events = eventsAccum.toArray(new CalendarEvent[eventsAccum.size()]);
    return true;
  }

  public CalendarEvent[] getEvents() {
    return events;
  }
}
