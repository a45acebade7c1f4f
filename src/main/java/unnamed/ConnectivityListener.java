/*
 * Reports network connectivity to ConnectivityNotifier. register installs a receiver for the
 * connectivity change broadcast; on each broadcast it asks ConnectivityChecker whether the device
 * is connected and passes the answer to onConnectivityChanged. unregister removes that receiver,
 * and it must be called on the same context that was used for register.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Reports connectivity changes received through the connectivity change broadcast.
 */
public class ConnectivityListener extends ConnectivityNotifier {

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = ConnectivityChecker.isConnected(context);
            onConnectivityChanged(connected);
        }
    };

    public ConnectivityListener(ConnectivityChecker.ConnectivityListener connectivityListener) {
        super(connectivityListener);
    }

    @Override
    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        //noinspection deprecation
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(connectivityReceiver, filter);
    }

    @Override
    public void unregister(Context context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered on
        // the given context.
        context.unregisterReceiver(connectivityReceiver);
    }

}
