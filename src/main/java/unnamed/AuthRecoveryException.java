package unnamed;

import android.content.Intent;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * An {@link AuthException} whose cause is a {@link com.google.android.gms.auth.d}.
 */
public class AuthRecoveryException extends AuthException {

	/**
	 * Constructs an AuthRecoveryException object with the given {@link
	 * com.google.android.gms.auth.d} as the cause.
	 * @param cause the {@link com.google.android.gms.auth.d} to use as the cause.
	 */
	public AuthRecoveryException(UserRecoverableAuthException cause) {

		// The given d is handed up as the cause, which getCause later casts back.
		super(cause);
	}

	/**
	 * Returns the cause of this exception as a {@link com.google.android.gms.auth.d}.
	 * @return the cause of this exception as a {@link com.google.android.gms.auth.d}.
	 */
	@Override
	public UserRecoverableAuthException getCause() {

		// The cast holds only while the stored cause is the d given to the constructor.
		return (UserRecoverableAuthException) super.getCause();
	}

	/**
	 * Returns the intent carried by the cause of this exception.
	 * @return the intent carried by the cause of this exception.
	 */
	public final Intent getIntent() {

		// The intent comes from the cause each time rather than being held here.
		return getCause().getIntent();
	}
}
