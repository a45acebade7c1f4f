/*
 * Client-side binder proxy that talks to the remote service named by the descriptor passed to
 * BaseProxy. Each method gets a data parcel from obtainData, writes any arguments, transacts with
 * a fixed code, reads the value from the returned parcel and recycles that parcel.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import androidx.core.os.ParcelCompat;

public final class AdvertisingIdServiceProxy extends BaseProxy implements InstallIdService {

    AdvertisingIdServiceProxy(IBinder client) {
        super(client, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setDataCollectionEnabled(boolean datCollectionEnabled) throws RemoteException {
        Parcel parcel = this.obtainData();
        ParcelCompat.writeBoolean(parcel, datCollectionEnabled);
        // Transaction code 2, and the reply now takes the place of the request in the local
        // variable, so the boolean is read from the reply.
        parcel = this.transact(2, parcel);
        boolean datCollectionEnabledFlag = ParcelCompat.readBoolean(parcel);
        parcel.recycle();
        return datCollectionEnabledFlag;
    }

    @Override
    public final String getId() throws RemoteException {
        // Transaction code 1, with no arguments.
        Parcel parcel = this.transact(1, this.obtainData());
        String id = parcel.readString();
        parcel.recycle();
        return id;
    }

}
