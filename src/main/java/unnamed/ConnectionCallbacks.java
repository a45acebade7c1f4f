/*
 * Client contract called on connection, on suspension, with each service request result, and with
 * the sign-in outcome and account accessor.
 */
package unnamed;

public interface ConnectionCallbacks extends com.google.android.gms.common.api.Api.Client {
    void onConnected();

    void onConnectionSuspended();

    void onResultReceived(ServiceRequest serviceRequest);

    void onSignInResult(com.google.android.gms.common.internal.IAccountAccessor accessor, boolean flag);
}
