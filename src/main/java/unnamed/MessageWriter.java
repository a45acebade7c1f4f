package unnamed;

import java.io.IOException;

/** Callback of a request queued in {@link Headers}: its result, or its error of type E. */
public interface MessageWriter<T, E> {
    void onSuccess(T result, ResponseHeaders headers) throws IOException;

    void write(E error, ResponseHeaders headers) throws IOException;
}
