/*
 * Receives Firebase Cloud Messaging token refreshes and push messages for the intercom client. A
 * new token is saved in LinphonePreferences on the UI thread and, when customization is on, also
 * sent through ZCustomManager. A push message goes through ordered steps, each wrapped in its own
 * try/catch so one failure does not stop the next: set the incoming-call timeout, stop early with
 * a missed-call notification during the first two minutes after boot, stop when the default
 * account has an empty username, vibrate and post a local incoming-call notification on newer
 * APIs, then start LinphoneService or cycle network reachability, and finally record the preview
 * image name. Results are shared with the rest of the app through static fields on ZCustomManager.
 */
package com.selletra.intercom.firebase;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selletra.intercom.LinphoneActivity;
import com.selletra.intercom.LinphoneManager;
import com.selletra.intercom.LinphonePreferences;
import com.selletra.intercom.LinphoneService;
import com.selletra.intercom.LinphoneUtils;
import com.selletra.intercom.R;
import com.selletra.intercom.UIThreadDispatcher;
import com.selletra.intercom.ZCustomManager;
import com.selletra.intercom.compatibility.Compatibility;

import org.linphone.core.LinphoneProxyConfig;

/**
 * FCM
 * This service is also used to handle incoming msg from google's FCM servers, such as push notificaitons.
 * This class's service's onMessageReceived is the one which re-launches the Linphone service.
 */
public class FirebaseMessaging extends FirebaseMessagingService {

    //+ Token related ///////////////////////////////////////////////////////////////////////////////

    /**
     * FCM provides a token that uniquely identifies the client app instance, and a callback used to generate them and register them to the server.
     */
    @Override
    public void onNewToken(String token) {
        System.out.println("[zlog] FirebaseMessaging [Q] NEW onNewToken: NEW_TOKEN: " + token);
        Log.i("NEW FirebaseMessaging", "[Push Notification] Refreshed token: " + token);
        // Every token the platform reports is stored and forwarded again, with no comparison
        // against the previous token.
        sendRegistrationToServer(token);
    }

    /**
     * Callback used to send generated token to the server.
     *
     * @param refreshedToken FCM's token that uniquely identifies the client app instance.
     */
    private void sendRegistrationToServer(final String refreshedToken) {
        Log.i("FirebaseMessaging", "[Push Notification] Send token to server: " + refreshedToken);
        // The preference write is posted to the UI thread instead of being done here, so the
        // server request below does not wait for it.
        UIThreadDispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                LinphonePreferences.instance().setPushNotificationRegistrationID(refreshedToken);
            }
        });

        // The token is also sent through ZCustomManager's comm object only when its customize flag
        // is set.
        if (ZCustomManager.ZC().customize) {
            ZCustomManager.ZC().comm.requestPushkitTokenSentToServer(refreshedToken);
        }
    }

    //- Token related ///////////////////////////////////////////////////////////////////////////////

    /**
     * FCM's callback. This service is also used to handle incoming msg from google's FCM servers, such as push notificaitons.
     * @param remoteMessage remote's message received (such as a Push Notification).
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FirebaseMessaging", "[Push Notification] Received. ready?:  " + LinphoneService.isReady());

        // Any exception here, such as a failed number conversion, is caught and logged, so the
        // boot, account and notification steps below still run.
        try {
            if (LinphoneManager.isInstanciated()) {
                if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                    int incomingTimeoutInSeconds = Integer.valueOf(ZCustomManager.INCOMING_CALL_TIMEOUT);
                    System.out.println("[zlog] HANDLING 20526 AFTER RECEIVE A PUSH NOTIFICATION. Incoming call timeout will be set to: " + incomingTimeoutInSeconds);
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().setIncomingTimeout(incomingTimeoutInSeconds);
                }
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP HANDLING 20526 AFTER RECEIVE A PUSH NOTIFICATION. Incoming call timeout will not be granted to be distinct than 0). " + e);
        }




        try {
            //Avoid handling the call while the device is still booting; a missed call is notified instead.
            if (!LinphoneService.isReady()) {

                System.out.println("[zlog] Checking for possible #21146 issue (early call on reboots).");

                // SystemClock.elapsedRealtime counts milliseconds since boot, including deep
                // sleep. Example: 45000 < 120000 posts the missed-call notice and returns, while
                // 200000 continues. The check only runs while LinphoneService is not ready.
                long ESTIMATED_MIN_DURATION_OF_A_FULL_BOOT = 120000L;
                long timeSinceBoot = SystemClock.elapsedRealtime();





                if (timeSinceBoot < ESTIMATED_MIN_DURATION_OF_A_FULL_BOOT) {
                    System.out.println("[zlog] (Handling #21146) WARNING: AVOIDING CALL HANDLING FOR BEING IN BOOT TIME and finishing execution. app. (timeSinceBoot = " + timeSinceBoot + " < ESTIMATED_MIN_DURATION_OF_A_FULL_BOOT = " + ESTIMATED_MIN_DURATION_OF_A_FULL_BOOT + ")");

                    //Just notify it and finish execution
                    String title = getString(R.string.missed_calls_notif_title);
                    String message = getString(R.string.received_call_while_rebooting);


                    Intent missedCallNotifIntent = new Intent(this, LinphoneActivity.class);
                    
                    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification of this
                    // kind reuse one PendingIntent and refresh its extras, instead of creating a
                    // new one.
                    PendingIntent intent = PendingIntent.getActivity(this, 0,
                            missedCallNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                
                    Notification notif = Compatibility.createMissedCallNotification(this, title, message, intent);
                    // A fixed id means repeated pushes during boot replace a single missed-call
                    // notification rather than stacking several.
                    int MISSED_NOTIF_ID = 5;
                    notifyWrapper(MISSED_NOTIF_ID, notif);

                    // Returning here skips every later step, including starting LinphoneService
                    // and saving the preview image name.
                    return; //Just notify it and finish execution.
                } else {
                    System.out.println("[zlog] (Handling #21146) Control passed, continuing handling call. (timeSinceBoot = " + timeSinceBoot + " >= ESTIMATED_MIN_DURATION_OF_A_FULL_BOOT = " + ESTIMATED_MIN_DURATION_OF_A_FULL_BOOT + ")");
                }

            } else {
                System.out.println("[zlog] (Handling #21146) Control skiped cause Linphone service is ready.");
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP HANDLING #21146. " + e);
        }



        // The push is dropped only when a default proxy exists and its address has an empty
        // username. A null proxy, an uninstantiated manager or an exception (for example from a
        // null address) all let handling continue.
        try {
            if (LinphoneManager.isInstanciated()) {
                LinphoneProxyConfig proxy = LinphoneManager.getLc().getDefaultProxyConfig();
                if (proxy != null) {
                    String accountUsername = LinphoneUtils.getUsernameFromAddress(proxy.getAddress().asString());
                    System.out.println("[zlog] Looking for an active account (#20388)(/ #20388?)");
                    if (accountUsername.isEmpty()) {
                        System.out.println("[zlog] AVOIDING WAKE DEVICE UP DUE TO #20388 (/ #20388?)");
                        return;
                    }
                } else {
                    System.out.println("[zlog] Proxy null handling #20388 (/ #20388?). No call will be avoided.");
                }
            } else {
                System.out.println("[zlog] WARNING, CAN'T HANDLE #20388 (/ #20388?) AFTER A NOTIFICATION, LinphoneManager not instantiated. (Possibly Android 8 problem on calls just after reboot");
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP HANDLING #20388 (/ #20388?) AFTER A NOTIFICATION. " + e);
        }
        System.out.println("[zlog] Passing call (#20388)(/ #20388?)");



        try {




            System.out.println("[zlog] [Q] controlling Android Q bgnd problem (#22886). Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);


            //Only for API 25+
            if (Build.VERSION.SDK_INT >= ZCustomManager.MIN_API_TO_LAUNCH_LOCAL_NOTIF) {
                System.out.println("[zlog] [Q] controlling Android Q bgnd problem (#22886)");

                System.out.println("[zlog] [Q] Android Q may avoid app to go foreground if it's in background/inactive state on calling, although the devices rings/vibrates. At least, send a local notification in order to advice visually of that incoming call. (#22886)");

                String title;
                String message;
                String extendedText;


                try {
                    title = getString(R.string.z_incoming_call_notif_title);
                    message = getString(R.string.z_incoming_call_notif_message);
                    extendedText = message;



                    // If either restriction check is true, the restricted-mode title and message
                    // are used, and the expanded text adds the energy advice after blank lines.
                    if (appIsBackgroundRestricted() || appIsBatteryOptimized()) {
                        title = getString(R.string.z_incoming_call_notif_title_with_restrictions);
                        message = getString(R.string.z_incoming_call_notif_message_with_restrictions);
                        extendedText = message + "\n\n" + getString(R.string.z_energy_advice) + "\n\n";
                    }






                    Vibrator mVibrator = null;
                    // Any failure to vibrate is caught and logged here, so the notification below
                    // is still built and posted.
                    try {
                        mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
                        if (mVibrator == null) {
                            ZCustomManager.ZC().zl("onMessageReceived: (!) NO VIBRANDO due to a null vibrator");
                        }


                        // The waveform timings alternate between off and on: 0 ms delay, 1000 ms
                        // of vibration, then a 1000 ms pause. A repeat index of -1 plays it once,
                        // and the alarm usage attributes go with it. Older APIs get a single 2000
                        // ms vibration.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Vibrate for 1000 milliseconds and rest for 1000 milliseconds,
                            // Do not repeat it (-1).
                            mVibrator.vibrate(VibrationEffect.createWaveform(new long[] { 0, 1000, 1000 }, -1), new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .build());

                            ZCustomManager.ZC().zl("onMessageReceived: VIBRANDO en Android O+");

                        } else {
                            mVibrator.vibrate(2000);
                            ZCustomManager.ZC().zl("onMessageReceived: VIBRANDO en Android N-");
                        }

                    } catch(Exception e) {
                        ZCustomManager.ZC().zl("onMessageReceived: (!) NO VIBRANDO due to this excep: " + e);
                    }





                } catch (Exception e) {
                    System.out.println("[zlog] EXCEP trying to get string for incoming call local notif. " + e);
                    // When resource lookup throws, fixed English text is used instead, so a
                    // notification is still posted.
                    title = "Possible incoming call.";
                    message = "Press here or open ZenCom to handle it.";
                    extendedText = message;
                }
                
                
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                // service context, which has no task of its own.
                Intent incomingCallNotifIntent = new Intent(this, LinphoneActivity.class);

                //If pressed, launch the app as a new task.
                incomingCallNotifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                PendingIntent intent = PendingIntent.getActivity(this, 0,
                        incomingCallNotifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notif = Compatibility.createIncomingCallNotificationWithExtendedText(this, title, message, extendedText, intent);

                int id;
                try {
                    // The id is epoch seconds modulo 1000, so it falls in 0..999. Example:
                    // 1700000123456 ms gives 1700000123 s, which gives id 123. Pushes in different
                    // seconds usually get separate notifications, but ids repeat every 1000
                    // seconds and can equal the missed-call id 5.
                    id = (int) ((System.currentTimeMillis() / 1000) % 1000);
                } catch (Exception e) {
                    System.out.println("[zlog] [Q] EXCEP configuring id to the local notif [Q]: " + e);
                    id = 5; //fallback id
                }

                System.out.println("[zlog] [Q] Launching local notif with ID: " + id);

                notifyWrapper(id, notif);
                // The posted id is kept in a shared static so code outside this service knows
                // which notification belongs to the incoming call.
                ZCustomManager.INCOMING_CALL_LOCAL_NOTIF_ID = id;

                try {
                    ZCustomManager.ZC().zl("Trying to prevent #20434 / #21169 after local notif pressing. ");
                    ZCustomManager.ZC().initZDebugModeFromDebPreferences();
                    // The flag is set as soon as the notification is posted, not when the user
                    // presses it.
                    ZCustomManager.launchingAppByPressingNotif = true;
                } catch (Exception e) {
                    ZCustomManager.ZC().zl("EXCEP Trying to prevent #23796 / #20434 / #21169 after local notif pressing: " + e);
                }


            } else {
                System.out.println("[zlog] (Handling #22886) [Q] Local notif avoided cause Android version is lower than P (<-should be Q) or Linphone Activity is not instantiated (bgnd can't be checked) and local notif is not allewed in foreground.");
            }

        } catch (Exception e) {
            System.out.println("[zlog] [Q] EXCEP HANDLING #22886. " + e);
        }







        // There are four outcomes. If the service is not ready, it is started. If it is ready, the
        // manager exists and there are no calls, reachability is cycled. If the manager is
        // missing, the case is only logged. If a call is already in progress, nothing is done.
        if (!LinphoneService.isReady()) {

            Log.i("FirebaseMessaging","[Push Notification] Service NOT ready. STARTING TO LAUNCH SERVICE");
            startService(new Intent(Intent.ACTION_MAIN)
                    .setClass(this, LinphoneService.class));
        } else if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() == 0) {
            Log.i("FirebaseMessaging","[Push Notification] Service ready.");
            UIThreadDispatcher.dispatch(new Runnable() {
                @Override
                public void run() {
                    // The conditions are checked again inside the runnable because the manager or
                    // the call count can change before the UI thread runs it.
                    if (LinphoneManager.isInstanciated() && LinphoneManager.getLc().getCallsNb() == 0) {
                        // Setting reachability false and then true makes the core treat the
                        // network as lost and regained, which drives account registration again.
                        LinphoneManager.getLc().setNetworkReachable(false);
                        LinphoneManager.getLc().setNetworkReachable(true);
                    }
                }
            });

        }else if (!LinphoneManager.isInstanciated()) {
            System.out.println("[zlog] WARNING, CAN'T PERFORM REGISTRATION AFTER A NOTIFICATION CAUSE LinphoneManager is not instantiated. (Possibly Android 8 problem on calls just after reboot");
        } else {
            System.out.println("[zlog] No actions must be done cause service was ready and calls == 0  (?)");
        }

        //Save notif content
        try {
            // Map.get returns null when the data has no "preview" key, so the last name becomes
            // null in that case. The previous value is shifted to penultimate before the new one
            // is stored.
            System.out.println("[zlog] Notif content: " + remoteMessage.getData().toString());

            String previewImageName = remoteMessage.getData().get("preview");
            System.out.println("[zlog] Preview image: " + previewImageName);

            ZCustomManager.penultimatePreviewImageNameReceived = ZCustomManager.lastPreviewImageNameReceived;

            ZCustomManager.lastPreviewImageNameReceived = previewImageName;

        } catch (Exception e) {
            System.out.println("[zlog] EXCEP getting preview image name from notification: " + e);
            ZCustomManager.lastPreviewImageNameReceived = "not_found";
        }
    }






    /**
     * Returns true only on API 28 or later when ActivityManager reports background restriction. A
     * lower API, a null manager or any exception gives false.
     */
    public boolean appIsBackgroundRestricted() {
        boolean resultData = false;
        try {
            ActivityManager aManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (aManager != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) { //Only available on API >= 28
                    resultData = aManager.isBackgroundRestricted();
                    System.out.println("[zlog] appIsBackgroundRestricted? (check was possible) " + resultData);
                } else {
                    System.out.println("[zlog] appIsBackgroundRestricted? (check was not possible, low API), false will be returned. ");
                }
            } else {
                System.out.println("[zlog] appIsBackgroundRestricted? (check was not possible, null activity manager), false will be returned. ");
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP in appIsBackgroundRestricted (false will be returned): " + e);
        }
        return resultData;
    }

    /**
     * Returns true when, on API 23 or later, the package is not exempt from battery optimizations.
     * A lower API, a null PowerManager or any exception gives false.
     */
    public boolean appIsBatteryOptimized() {
        boolean resultData = false;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { //Only available on API >= 23
                    if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                        resultData = true;
                    }
                } else {
                    System.out.println("[zlog] appIsBatteryOptimized? (check was not possible, low API), false will be returned. ");
                }
            } else {
                System.out.println("[zlog] appIsBatteryOptimized? (check was not possible, null activity manager), false will be returned. ");
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP in appIsBatteryOptimized (false will be returned): " + e);
        }
        return resultData;
    }

    /**
     * Synchronized on the service instance. A null notification is skipped, an existing
     * notification with the same id is replaced, and exceptions from the manager are logged rather
     * than thrown to the caller.
     */
    private synchronized void notifyWrapper(int id, Notification notification) {
        try {
            if (notification == null) {
                System.out.println("Service not ready, discarding notification");
                return;
            }
            NotificationManager mNM = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNM.notify(id, notification);
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP HANDLING #21146 IN notifyWrapper. " + e);
        }
    }
}
