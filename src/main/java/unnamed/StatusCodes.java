package unnamed;

/** HTTP status checks of HttpResponse. */
public final class StatusCodes {
    private StatusCodes() {
    }

    /** True for a 2xx status, a response that carries no error body. */
    public static boolean isEmpty(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
