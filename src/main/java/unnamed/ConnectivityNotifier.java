package unnamed;

import android.content.Context;

/** Watches connectivity between register and unregister and tells the listener of each change. */
public abstract class ConnectivityNotifier {
    private final ConnectivityChecker.ConnectivityListener listener;

    protected ConnectivityNotifier(ConnectivityChecker.ConnectivityListener listener) {
        this.listener = Preconditions.checkNotNull(listener);
    }

    protected final void onConnectivityChanged(boolean connected) {
        listener.onConnectivityChanged(connected);
    }

    public abstract void register(Context context);

    public abstract void unregister(Context context);
}
