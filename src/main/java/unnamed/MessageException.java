/*
 * Checked exception whose detail message must be non-empty; checkNotEmpty throws when it is null
 * or empty.
 */
package unnamed;

import com.google.android.gms.common.internal.Preconditions;

public class MessageException extends Exception {

    @Deprecated
    protected MessageException() {

    }

    public MessageException(String message) {
        super(Preconditions.checkNotEmpty(message, "Detail message must not be empty"));
    }
}
