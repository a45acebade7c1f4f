/*
 * When executed, a task that gets the client's RemoteService and sends it a request carrying a
 * TaskCallback bound to this task.
 */
package unnamed;

import android.os.RemoteException;

final class ClientTask extends BaseClientTask {

    ClientTask(ServiceApi api, com.google.android.gms.common.api.GoogleApiClient googleApiClient) {
        super(googleApiClient);
    }

    @Override
    protected final void execute(com.google.android.gms.common.api.Api.AnyClient client) throws RemoteException {
        // The client must be a ServiceClient whose service is a RemoteService, or these casts
        // throw ClassCastException.
        RemoteService service = (RemoteService) ((ServiceClient) client).getService();
        TaskCallback callback = new TaskCallback(this);
        service.request(callback);
    }
}
