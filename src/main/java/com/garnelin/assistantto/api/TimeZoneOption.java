package com.garnelin.assistantto.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * One time zone choice from the config response. The offset is in minutes west of UTC, the sign
 * the screens compare with (UTC-5 is 300).
 */
public class TimeZoneOption implements Parcelable {

  private int id;
  private String name;
  private String label;
  private int offsetMinutes;

  public static final Creator<TimeZoneOption> CREATOR = new Creator<TimeZoneOption>() {
    @Override
    public TimeZoneOption createFromParcel(Parcel in) {
      return new TimeZoneOption(in.readInt(), in.readString(), in.readString(), in.readInt());
    }

    @Override
    public TimeZoneOption[] newArray(int size) {
      return new TimeZoneOption[size];
    }
  };

  public TimeZoneOption(int id, String name, String label, int offsetMinutes) {
    this.id = id;
    this.name = name;
    this.label = label;
    this.offsetMinutes = offsetMinutes;
  }

  /**
   * The server's id of the option, sent back as "timezone" in the schedule requests.
   */
  public int getId() {
    return id;
  }

  public int getOptionId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getLabel() {
    return label;
  }

  public int getOffsetMinutes() {
    return offsetMinutes;
  }

  /**
   * A zone fixed at the option's offset, so days and times follow the offset the server states.
   */
  public TimeZone getTimeZone() {
    return new SimpleTimeZone(-offsetMinutes * 60000, name != null ? name : label);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(id);
    dest.writeString(name);
    dest.writeString(label);
    dest.writeInt(offsetMinutes);
  }
}
