/*
 * Holds one calendar event read from a JSON object and lets Android components pass it around as a
 * Parcelable. The date comes from the constructor, because EventsResponse takes it from the key
 * grouping the event, while parse fills the other fields from the object; writeToParcel and the
 * private Parcel constructor must keep the same field order.
 */
package com.garnelin.assistantto.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class CalendarEvent extends ResponseParser implements Parcelable {

  private String date;
  private String summary;
  private String type;
  private String startDay;
  private long end;
  private long start;

  /**
   * Required by Parcelable; rebuilds each event through the private Parcel constructor.
   */
  public static final Creator<CalendarEvent> CREATOR = new Creator<CalendarEvent>() {
    @Override
    public CalendarEvent createFromParcel(Parcel in) {
      return new CalendarEvent(in);
    }

    @Override
    public CalendarEvent[] newArray(int size) {
      return new CalendarEvent[size];
    }
  };

  /**
   * Reads one object: start and end as longs, start_s into startDay, and a JSON null summary is
   * consumed without changing the field. Unknown keys are skipped and true is returned once the
   * object closes; a wrong token type throws from the reader.
   */
  @Override
  public boolean parse(JsonReader reader) throws IOException {
    reader.beginObject();
    while (reader.hasNext()) {
      String name = reader.nextName();
      if (name.equals("start")) {
        start = reader.nextLong();
      } else if (name.equals("end")) {
        end = reader.nextLong();
      } else if (name.equals("start_s")) {
        startDay = reader.nextString();
      } else if (name.equals("type")) {
        type = reader.nextString();
      } else if (name.equals("summary")) {
        if (reader.peek() == JsonToken.STRING) {
          summary = reader.nextString();
        } else {
          reader.nextNull();
        }
      } else {
        reader.skipValue();
      }
    }
    reader.endObject();
    return true;
  }

  public CalendarEvent(String date) {
    this.date = date;
  }

  /**
   * Reads in exactly the order writeToParcel writes: four strings, then start, then end.
   */
  private CalendarEvent(Parcel in) {
    date = in.readString();
    summary = in.readString();
    type = in.readString();
    startDay = in.readString();
    start = in.readLong();
    end = in.readLong();
  }

  public String getDate() {
    return date;
  }

  public long getEnd() {
    return end;
  }

  public long getStart() {
    return start;
  }

  public String getSummary() {
    return summary;
  }

  public String getType() {
    return type;
  }

  /**
   * Events match when date, summary and type are equal ignoring case, with null matching only
   * null; start, end and startDay are not compared, and other must not be null. Example: summaries
   * "Standup" and "standup" match, "Standup" and null do not.
   */
  public boolean matchesEvent(CalendarEvent other) {
    if (other.getDate() != null ? other.getDate().equalsIgnoreCase(date) : date == null) {
      return (other.getSummary() != null ? other.getSummary().equalsIgnoreCase(summary) : summary == null)
          && (other.getType() != null ? other.getType().equalsIgnoreCase(type) : type == null);
    }
    return false;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(date);
    dest.writeString(summary);
    dest.writeString(type);
    dest.writeString(startDay);
    dest.writeLong(start);
    dest.writeLong(end);
  }
}
