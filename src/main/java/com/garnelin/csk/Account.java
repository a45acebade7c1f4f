/*
 * Holds a cloud service account: its service number, id and name are fixed, while the access and
 * refresh tokens can be replaced. The endpoint is set only by the constructor. The account is
 * passed between components as a Parcelable, and writeToParcel and the private Parcel constructor
 * must keep the same field order: id, name, access token, refresh token, service, endpoint.
 */
package com.garnelin.csk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cloud service account that may be used to connect to a cloud
 * service.
 */
public class Account implements Parcelable {
    private final String id;
    private final String name;
    /**
     * CloudServiceManager.createClient switches on this value, accepting 0 to 4 and throwing for
     * anything else.
     */
    private final int service;
    /**
     * The tokens are the only mutable fields, so they can be updated in place after a refresh.
     */
    private String accessToken;
    private String refreshToken;
    private String endpoint;

    public String getAccessToken() {
        return accessToken;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public int getService() {
        return service;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(accessToken);
        dest.writeString(refreshToken);
        // The int sits between strings, so the read side must read it at exactly the same point.
        dest.writeInt(service);
        dest.writeString(endpoint);
    }

    public Account(int service, String id, String name, String accessToken, String refreshToken) {
        // Leaves the endpoint null.
        this(service, id, name, accessToken, refreshToken, null);
    }

    public Account(int service, String id, String name, String accessToken, String refreshToken,
                   String endpoint) {
        this.service = service;
        this.id = id;
        this.name = name;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.endpoint = endpoint;
    }

    /**
     * Reads in the same order the values were written; changing either side alone would put values
     * into the wrong fields.
     */
    private Account(Parcel in) {
        id = in.readString();
        name = in.readString();
        accessToken = in.readString();
        refreshToken = in.readString();
        service = in.readInt();
        endpoint = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR field to rebuild accounts from a parcel.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            // The array's elements start out null.
            return new Account[size];
        }
    };
}
