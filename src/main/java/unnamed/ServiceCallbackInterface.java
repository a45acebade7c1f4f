/*
 * Binder interface whose three calls can each fail with RemoteException, carrying an account
 * accessor, status codes, and a request with its callbacks.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface ServiceCallbackInterface extends IInterface {
    void notifyCallback(com.google.android.gms.common.internal.IAccountAccessor accessor, int errorCode, boolean flag) throws RemoteException;
    void onStatusChanged(int errorCode) throws RemoteException;
    void connectWith(ServiceCallbacks serviceCallbacks, ServiceRequest serviceRequest) throws RemoteException;
}
