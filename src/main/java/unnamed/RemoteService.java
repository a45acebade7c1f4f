package unnamed;

import android.os.RemoteException;

/** The remote service a ClientTask calls; the reply comes to the callback. */
interface RemoteService {
    void request(TaskCallback callback) throws RemoteException;
}
