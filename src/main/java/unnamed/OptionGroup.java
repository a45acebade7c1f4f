package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A group of options shown under one header in an options list. The header may be null; it is
 * passed between screens in a Bundle's parcelable array.
 */
public class OptionGroup implements Parcelable {

    private final String header;

    private final String[] items;

    public OptionGroup(String header, String[] items) {
        this.header = header;
        this.items = items;
    }

    private OptionGroup(Parcel in) {
        header = in.readString();
        items = in.createStringArray();
    }

    /** The header text, or null for a group without one. */
    public String getHeader() {
        return header;
    }

    /** The option labels, in order. */
    public String[] getItems() {
        return items;
    }

    public String[] getOptions() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(header);
        out.writeStringArray(items);
    }

    public static final Parcelable.Creator<OptionGroup> CREATOR = new Parcelable.Creator<OptionGroup>() {
        public OptionGroup createFromParcel(Parcel in) {
            return new OptionGroup(in);
        }

        public OptionGroup[] newArray(int size) {
            return new OptionGroup[size];
        }
    };
}
