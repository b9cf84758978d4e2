/*
 * Receives connectivity broadcasts and passes the connectivity manager and the no-connectivity
 * extra (false when absent) to the manager, but only once it is instantiated; otherwise the
 * broadcast is dropped.
 */
package com.selletra.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

public class NetworkManager extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		Boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

		if (LinphoneManager.isInstanciated()) {
			LinphoneManager.getInstance().connectivityChanged(cm, noConnectivity);
		}
	}
}
