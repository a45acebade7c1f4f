/*
 * Base of one call made through the GoogleApiClient it is created with; subclasses do the work on
 * the connected client in execute, which may throw RemoteException.
 */
package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/** A call run on a connected Google API client. */
abstract class BaseClientTask {
    private final GoogleApiClient googleApiClient;

    protected BaseClientTask(GoogleApiClient googleApiClient) {
        this.googleApiClient = Preconditions.checkNotNull(googleApiClient);
    }

    protected final GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    protected abstract void execute(Api.AnyClient client) throws RemoteException;
}
