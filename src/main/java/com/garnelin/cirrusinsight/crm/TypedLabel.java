/*
 * Pairs a type with a display label and a custom flag, and carries them through a Parcel.
 * writeToParcel and the Parcel constructor must keep the same order: type, label, then custom as
 * an int.
 */
package com.garnelin.cirrusinsight.crm;

import android.os.Parcel;
import android.os.Parcelable;

public class TypedLabel implements Parcelable {
  private String type;
  private String label;
  private boolean custom;

  /**
   * This form leaves custom false.
   */
  public TypedLabel(String type, String label) {
    this.type = type;
    this.label = label;
  }

  public TypedLabel(String type, String label, boolean custom) {
    this.type = type;
    this.label = label;
    this.custom = custom;
  }

  public TypedLabel(Parcel in) {
    type = in.readString();
    label = in.readString();
    custom = in.readInt() != 0;
  }

  public String getLabel() {
    return label;
  }

  public String getType() {
    return type;
  }

  public boolean isCustom() {
    return custom;
  }

  public int describeContents() {
    return 0;
  }

  @Override
  public String toString() {
    // String conversion shows only the label.
    return this.label;
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeString(type);
    out.writeString(label);
    // The flag is written as 1 or 0, and the Parcel constructor reads any non-zero value as true.
    out.writeInt(custom ? 1 : 0);
  }

  public static final Parcelable.Creator<TypedLabel> CREATOR =
      new Parcelable.Creator<TypedLabel>() {
        public TypedLabel createFromParcel(Parcel in) {
          return new TypedLabel(in);
        }

        public TypedLabel[] newArray(int size) {
          return new TypedLabel[size];
        }
      };
}
