package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A binder proxy for the interface descriptor passed to BaseProxy.
 */
public final class AdvertisingIdServiceProxy extends BaseProxy implements InstallIdService {

    AdvertisingIdServiceProxy(IBinder client) {
        super(client, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    @Override
    public final boolean setDataCollectionEnabled(boolean datCollectionEnabled) throws RemoteException {
        Parcel parcel1 = this.obtainData();
        ParcelHelper.writeBoolean(parcel1, datCollectionEnabled);
        parcel1 = this.transact(2, parcel1);
        boolean datCollectionEnabledFlag = ParcelHelper.readBoolean(parcel1);
        // The reply parcel is recycled after its value is read, so it must not be used afterwards.
        parcel1.recycle();
        return datCollectionEnabledFlag;
    }

    @Override
    public final String getId() throws RemoteException {
        // The reply is read as a single string and then recycled.
        Parcel parcel1 = this.transact(1, this.obtainData());
        String id = parcel1.readString();
        parcel1.recycle();
        return id;
    }

}
