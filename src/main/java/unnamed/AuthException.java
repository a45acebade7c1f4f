package unnamed;

import java.io.IOException;

public class AuthException extends IOException {
    public AuthException(com.google.android.gms.auth.GoogleAuthException cause) {
        // The cause passes through Preconditions.checkNotNull and is set only here.
        initCause(Preconditions.checkNotNull(cause));
    }

    @Override
    public com.google.android.gms.auth.GoogleAuthException getCause() {
        // initCause can succeed only once, so this cast always sees the constructor argument.
        return (com.google.android.gms.auth.GoogleAuthException) super.getCause();
    }
}
