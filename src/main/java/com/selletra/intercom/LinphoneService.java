/*
 * Keeps the SIP core alive as a sticky service. onCreate sets the static instance, creates
 * LinphoneManager and registers receivers for connectivity and date changes; onDestroy unregisters
 * them and destroys the manager. isReady is true only while both the service and the manager
 * exist, and the launcher polls for that.
 */
package com.selletra.intercom;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

/**
 * Keeps the SIP core alive: it creates LinphoneManager on creation and destroys it with itself.
 * Broadcasts that Android no longer delivers to manifest receivers are registered here.
 */
public class LinphoneService extends Service {
	private static LinphoneService instance;
	private BroadcastReceiver networkManager, timeChangedReceiver;

	public static boolean isReady() {
		// Both checks are needed, because the manager is missing if core creation failed.
		return instance != null && LinphoneManager.isInstanciated();
	}

	public static boolean isInstantiated() {
		return instance != null;
	}

	public static LinphoneService instance() {
		if (isInstantiated()) return instance;
		throw new RuntimeException("LinphoneService not instantiated yet");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		LinphoneManager.createAndStart(this);

		networkManager = new NetworkManager();
		registerReceiver(networkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		timeChangedReceiver = new ZTimeChangedReceiver();
		registerReceiver(timeChangedReceiver, new IntentFilter(Intent.ACTION_DATE_CHANGED));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks Android to recreate the service after killing it, so the core comes
		// back.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkManager);
		unregisterReceiver(timeChangedReceiver);
		LinphoneManager.destroy();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; other code uses the static accessors instead.
		return null;
	}
}
