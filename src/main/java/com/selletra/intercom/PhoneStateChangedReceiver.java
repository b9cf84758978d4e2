package com.selletra.intercom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateChangedReceiver extends BroadcastReceiver {

    /**
     * Static so the timeout saved on OFFHOOK is still there when the later IDLE broadcast is
     * handled. A new receiver instance may handle that broadcast. -1 while no OFFHOOK has saved it.
     */
    private static int oldTimeOut = -1;

    @Override
    public void onReceive(Context context, Intent intent) {

        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // The RINGING state matches neither branch and changes nothing.
        if (LinphoneManager.isInstanciated()) {
            // Pause current call (if there is one) when a GSM call is received
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

                // Set incomingTimeout to 0, deactivating internal ring and UI ring.
                if (LinphonePreferences.instance() != null) {
                    oldTimeOut = LinphoneManager.getLc().getIncomingTimeout();
                    LinphoneManager.getLc().setIncomingTimeout(0);
                }
                LinphoneManager.getInstance().setCallGsmON(true);
                LinphoneManager.getLc().pauseAllCalls();

            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // Restart incomingTimeout (deactivated by receiving a GSMCall), reactivating internal ring and UI ring.
                // An IDLE without an earlier OFFHOOK (a GSM call rejected or missed) keeps the timeout.
                if (LinphonePreferences.instance() != null && oldTimeOut >= 0) {
                    LinphoneManager.getLc().setIncomingTimeout(oldTimeOut);
                    oldTimeOut = -1;
                }
                LinphoneManager.getInstance().setCallGsmON(false);
            }
        }
    }
}
