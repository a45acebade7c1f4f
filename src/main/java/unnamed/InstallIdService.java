package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

/** The advertising id service's binder interface. */
public interface InstallIdService extends IInterface {
    String getId() throws RemoteException;

    boolean setDataCollectionEnabled(boolean enabled) throws RemoteException;
}
