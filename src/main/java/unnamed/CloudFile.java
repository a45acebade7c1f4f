/*
 * Parcelable holder for a cloud file's id, name, share link, service name and type. The type is
 * kept as a string so that it can be written like the other fields. Objects come either from the
 * public constructor or from a Parcel through CREATOR. writeToParcel and the private Parcel
 * constructor must agree on the field order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cloud file that can be passed in a Parcel. Its type is kept as the name string of a
 * com.garnelin.csk.CloudFile.FileType.
 */
public class CloudFile implements Parcelable {

    private String fileId;

    private String typeName;

    private String name;

    private String shareLink;

    private String serviceName;


    public String getFileId() {
        return fileId;
    }

    public FileType getType() {
        // The stored name is turned back into a FileType by valueOf, so it must match the name of
        // one of its constants.
        return FileType.valueOf(typeName);
    }

    public String getName() {
        return name;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getShareLink() {
        return shareLink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written as fileId, name, shareLink, typeName, serviceName, and the Parcel
        // constructor reads them back in that order. Reordering one side without the other puts
        // values into the wrong fields.
        out.writeString(fileId);
        out.writeString(name);
        out.writeString(shareLink);
        out.writeString(typeName);
        out.writeString(serviceName);
    }

    public static final Parcelable.Creator<CloudFile> CREATOR
            = new Parcelable.Creator<CloudFile>() {
        public CloudFile createFromParcel(Parcel in) {
            return new CloudFile(in);
        }

        public CloudFile[] newArray(int size) {
            return new CloudFile[size];
        }
    };


    public CloudFile(String fileId, String name, com.garnelin.csk.CloudFile.FileType type,
                     String shareLink, String serviceName) {
        this.fileId = fileId;
        this.name = name;
        // type must not be null, because toString is called on it.
        this.typeName = type.toString();
        this.shareLink = shareLink;
        this.serviceName = serviceName;
    }

    private CloudFile(Parcel in) {
        this.fileId = in.readString();
        this.name = in.readString();
        this.shareLink = in.readString();
        this.typeName = in.readString();
        this.serviceName = in.readString();
    }
}
