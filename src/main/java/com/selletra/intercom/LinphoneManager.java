/*
 * Holds the single SIP core. createAndStart builds it on the service context, with its config file
 * in the app's files folder, and registers this object as its listener; destroy tears both down.
 * The static accessors are synchronized on the class: getLc throws when no manager exists, while
 * getLcIfManagerNotDestroyedOrNull returns null. When a call is incoming it opens the ringing
 * screen, and when a call ends it closes both call screens.
 */
package com.selletra.intercom;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.mediastream.Log;

/**
 * Owns the SIP core for the service's lifetime and reacts to its call events.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static LinphoneManager instance;
	private final Context mServiceContext;
	private LinphoneCore mLc;
	private boolean callGsmON;

	private LinphoneManager(Context context) throws LinphoneCoreException {
		mServiceContext = context;
		mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, context.getFilesDir().getAbsolutePath() + "/.linphonerc");
	}

	public static synchronized LinphoneManager createAndStart(Context context) {
		// A second start is refused, so only one core exists at a time.
		if (instance != null) throw new RuntimeException("Linphone Manager is already initialized");
		try {
			instance = new LinphoneManager(context);
		} catch (LinphoneCoreException e) {
			// On failure instance stays null, so the caller gets null and isInstanciated stays
			// false.
			Log.e(e, "Cannot start the SIP core");
		}
		return instance;
	}

	public static synchronized void destroy() {
		if (instance == null) return;
		instance.mLc.destroy();
		instance.mLc = null;
		instance = null;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance != null) return instance;
		throw new RuntimeException("Linphone Manager should be created before accessed");
	}

	public static synchronized LinphoneCore getLc() {
		return getInstance().mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public Context getContext() {
		return mServiceContext;
	}

	public String getString(int key) {
		return mServiceContext.getString(key);
	}

	public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
		// The core is told the network is reachable exactly when connectivity is not lost.
		mLc.setNetworkReachable(!noConnectivity);
	}

	public void setCallGsmON(boolean on) {
		callGsmON = on;
	}

	public boolean getCallGsmON() {
		return callGsmON;
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		if (state == LinphoneCall.State.IncomingReceived) {
			// The call screens toast through the main screen, so it is started beneath them
			if (!LinphoneActivity.isInstanciated()) {
				// Started from the service context, so FLAG_ACTIVITY_NEW_TASK is required; the
				// ringing screen is started after it so it lands on top.
				mServiceContext.startActivity(new Intent(mServiceContext, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			mServiceContext.startActivity(new Intent(mServiceContext, CallIncomingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} else if (state == LinphoneCall.State.CallEnd) {
			// Finishes whichever call screens are open, so the ringing screen also closes when the
			// caller hangs up before an answer.
			if (CallIncomingActivity.isInstanciated()) CallIncomingActivity.instance().finish();
			if (CallActivity.isInstanciated()) CallActivity.instance().finish();
		}
	}
}
