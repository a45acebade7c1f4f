package unnamed;

/**
 * getCause narrows the inherited cause to the status type passed to the constructor.
 */
public class AuthApiException extends AuthRecoveryException {
    public AuthApiException(com.google.android.gms.auth.c status) {
        super(status);
    }

    @Override
    public com.google.android.gms.auth.c getCause() {
        return (com.google.android.gms.auth.c) super.getCause();
    }

    public final int getStatusCode() {
        return getCause().b();
    }
}
