package unnamed;

import java.io.IOException;

public class AuthException extends IOException {
    public AuthException(com.google.android.gms.auth.a cause) {
        // The cause passes through Preconditions2.checkNotNull and is set only here.
        initCause(Preconditions2.checkNotNull(cause));
    }

    @Override
    public com.google.android.gms.auth.a getCause() {
        // initCause can succeed only once, so this cast always sees the constructor argument.
        return (com.google.android.gms.auth.a) super.getCause();
    }
}
