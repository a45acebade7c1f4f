/*
 * A parcelable calendar entry that carries an id, a display summary and a primary flag from the
 * service to the screens.
 */
package com.garnelin.assistantto.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One calendar of the organizer. toString gives the name the calendar spinner shows.
 */
public class CalendarInfo implements Parcelable {

  private String id;
  private String summary;
  private boolean primary;

  public static final Creator<CalendarInfo> CREATOR = new Creator<CalendarInfo>() {
    @Override
    public CalendarInfo createFromParcel(Parcel in) {
      // Java evaluates arguments left to right, so these reads follow the id, summary, flag order
      // of writeToParcel. Reordering either side swaps the fields.
      return new CalendarInfo(in.readString(), in.readString(), in.readInt() != 0);
    }

    @Override
    public CalendarInfo[] newArray(int size) {
      return new CalendarInfo[size];
    }
  };

  public CalendarInfo(String id, String summary, boolean primary) {
    this.id = id;
    this.summary = summary;
    this.primary = primary;
  }

  public String getId() {
    return id;
  }

  public boolean isPrimary() {
    return primary;
  }

  @Override
  public String toString() {
    // A calendar without a summary shows its id, and if both are null the result is null.
    return summary != null ? summary : id;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(summary);
    // The flag is written as 1 or 0 and read back as true for any non-zero int.
    dest.writeInt(primary ? 1 : 0);
  }
}
