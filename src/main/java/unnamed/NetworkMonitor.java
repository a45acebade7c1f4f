/*
 * Passes internet connectivity changes to the listener held by ConnectivityNotifier, using a
 * ConnectivityManager network callback. The same callback object is used to register and to
 * unregister, so the system can match them.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

public class NetworkMonitor extends ConnectivityNotifier {
	/**
	 * Called once for each matching network, so true and false follow each network separately.
	 */
	private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(Network network) {
			onConnectivityChanged(true);
		}
		
		@Override
		public void onLost(Network network) {
			onConnectivityChanged(false);
		}
	};
	
	public NetworkMonitor(ConnectivityChecker.ConnectivityListener listener) {
		super(listener);
	}

	@Override
	public void register(Context context) {
		// Only networks that offer the internet capability trigger the callback.
		NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.registerNetworkCallback(request, networkCallback);
	}

	@Override
	public void unregister(Context context) {
		// Must follow register; unregistering a callback that is not registered throws.
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		connectivityManager.unregisterNetworkCallback(networkCallback);
	}
}
