/*
 * Recovery exception wrapping a Play services availability failure and exposing its connection
 * status code.
 */
package unnamed;

public class AuthApiException extends AuthRecoveryException {
    public AuthApiException(com.google.android.gms.auth.GooglePlayServicesAvailabilityException status) {
        super(status);
    }

    /**
     * Casts the cause to the wrapped type so getStatusCode can read its code.
     */
    @Override
    public com.google.android.gms.auth.GooglePlayServicesAvailabilityException getCause() {
        return (com.google.android.gms.auth.GooglePlayServicesAvailabilityException) super.getCause();
    }

    public final int getStatusCode() {
        return getCause().getConnectionStatusCode();
    }
}
