package unnamed;

import android.content.Intent;
import com.google.android.gms.auth.UserRecoverableAuthException;

/**
 * An {@link AuthException} whose cause is a {@link UserRecoverableAuthException}.
 */
public class AuthRecoveryException extends AuthException {

	/**
	 * Constructs an AuthRecoveryException object with the given {@link
	 * UserRecoverableAuthException} as the cause.
	 * @param cause the {@link UserRecoverableAuthException} to use as the cause.
	 */
	public AuthRecoveryException(UserRecoverableAuthException cause) {

		// The given UserRecoverableAuthException is handed up as the cause, which getCause later
		// casts back.
		super(cause);
	}

	/**
	 * Returns the cause of this exception as a {@link UserRecoverableAuthException}.
	 * @return the cause of this exception as a {@link UserRecoverableAuthException}.
	 */
	@Override
	public UserRecoverableAuthException getCause() {

		// The cast holds only while the stored cause is the UserRecoverableAuthException given to
		// the constructor.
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
