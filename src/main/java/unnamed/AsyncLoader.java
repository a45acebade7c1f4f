package unnamed;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader whose subclasses can release what a result holds: a result whose load was
 * cancelled is handed to releaseResult.
 */
public abstract class AsyncLoader<T> extends AsyncTaskLoader<T> {

    public AsyncLoader(Context context) {
        super(context);
    }

    /** Frees what the result holds. Does nothing by default. */
    public void releaseResult(T data) {
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        releaseResult(data);
    }
}
