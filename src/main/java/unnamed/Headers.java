/*
 * Holds requests with their callbacks and runs them in one call. queue stores a Queued entry.
 * execute runs each entry, which sends its request and gives the callback the last response
 * headers plus either the result or a ServiceException's body.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests queued to run together. execute() runs them one after another in queue order and
 * hands each callback its result or, for a request the server refused, its error.
 */
public final class Headers {
    private final List<Queued<?, ?>> queued = new ArrayList<>();

    <T, E> void queue(BaseRequest<T> request, Class<E> errorClass, MessageWriter<T, E> callback) {
        // Only RequestEnvelope is accepted, which is what makes the unchecked cast to E in run
        // hold.
        Preconditions.checkArgument(errorClass == RequestEnvelope.class, "unsupported error class %s", errorClass);
        queued.add(new Queued<>(request, callback));
    }

    public int size() {
        return queued.size();
    }

    public void execute() throws IOException {
        // Because the queue is copied and then cleared, requests queued from a callback wait for
        // the next execute; an IOException stops the loop, and the later entries are not run.
        List<Queued<?, ?>> running = new ArrayList<>(queued);
        queued.clear();
        for (Queued<?, ?> entry : running) {
            entry.run();
        }
    }

    private static final class Queued<T, E> {
        final BaseRequest<T> request;
        final MessageWriter<T, E> callback;

        Queued(BaseRequest<T> request, MessageWriter<T, E> callback) {
            this.request = request;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        void run() throws IOException {
            T result;
            try {
                result = request.execute();
            } catch (ServiceException e) {
                final MessageBody error = e.getBody();
                RequestEnvelope envelope = () -> error;
                callback.write((E) envelope, request.getLastResponseHeaders());
                return;
            }
            callback.onSuccess(result, request.getLastResponseHeaders());
        }
    }
}
