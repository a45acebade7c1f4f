/*
 * Streams the config reply into an int array of meeting lengths and an array of TimeZoneOption
 * built by readOption, ignoring any other keys.
 */
package com.garnelin.assistantto.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of assistantto/config: the meeting lengths in minutes and the time zone options,
 * {"slot_sizes": [15, 30], "timezones": [{"id", "name", "label", "offset"}, ...]}.
 */
public class ConfigResponse extends ResponseParser {

  private int[] meetingLengths;
  private TimeZoneOption[] timezones;

  @Override
  public boolean parse(JsonReader reader) throws IOException {
    List<Integer> lengths = new ArrayList<>();
    List<TimeZoneOption> options = new ArrayList<>();
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if (key.equals("slot_sizes")) {
        reader.beginArray();
        while (reader.hasNext()) {
          // nextInt accepts an integral number or a numeric string, but a fractional length throws
          // NumberFormatException.
          lengths.add(reader.nextInt());
        }
        reader.endArray();
      } else if (key.equals("timezones")) {
        reader.beginArray();
        while (reader.hasNext()) {
          options.add(readOption(reader));
        }
        reader.endArray();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    // The list is unboxed into a plain int[] because the service puts it into an int array extra.
    // For "slot_sizes": [15, 30] this gives {15, 30}, and a missing key gives an empty array.
    meetingLengths = new int[lengths.size()];
    for (int i = 0; i < meetingLengths.length; i++) {
      meetingLengths[i] = lengths.get(i);
    }
    timezones = options.toArray(new TimeZoneOption[options.size()]);
    return true;
  }

  private static TimeZoneOption readOption(JsonReader reader) throws IOException {
    // An option missing "id" or "offset" gets 0 for it, and missing strings stay null, so an
    // offset of 0 looks the same as an absent one.
    int id = 0;
    int offset = 0;
    String name = null;
    String label = null;
    reader.beginObject();
    while (reader.hasNext()) {
      String key = reader.nextName();
      if (key.equals("id")) {
        id = reader.nextInt();
      } else if (key.equals("name")) {
        name = reader.nextString();
      } else if (key.equals("label")) {
        label = reader.nextString();
      } else if (key.equals("offset")) {
        offset = reader.nextInt();
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return new TimeZoneOption(id, name, label, offset);
  }

  public int[] getMeetingLengths() {
    return meetingLengths;
  }

  public TimeZoneOption[] getTimezones() {
    return timezones;
  }
}
