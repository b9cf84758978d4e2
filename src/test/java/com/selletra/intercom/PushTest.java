/*
 * Tests the push entry points of the Firebase messaging service, onNewToken and onMessageReceived,
 * called directly on a service that Robolectric builds. Each test sets the conditions the handler
 * reads: whether LinphoneService runs, the uptime, the power and background-restriction state, and
 * the default account. It then checks the stored tokens, the notification posted, vibration, the
 * service start request and the core's reachability. The incoming-call notification id comes from
 * the wall clock, so incomingNotification accepts the value from either side of the delivery.
 * Static fields set by the handler and the FirebaseInstanceId token are reset in tearDown.
 */
package com.selletra.intercom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.selletra.intercom.firebase.FirebaseMessaging;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

/** Jobs 5 (push token) and 6 (push message), delivered as the push host would. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppHost host = new AppHost();
    /**
     * Null until a test first needs the service; tearDown destroys it only if it was built.
     */
    private ServiceController<FirebaseMessaging> push;

    @After
    public void tearDown() {
        if (push != null) push.destroy();
        host.shutdown();
        // The token is set directly in tests and would otherwise carry into the next test.
        FirebaseInstanceId.setToken(null);
        ZCustomManager.lastPreviewImageNameReceived = "";
        ZCustomManager.penultimatePreviewImageNameReceived = "";
        ZCustomManager.INCOMING_CALL_LOCAL_NOTIF_ID = -1;
        ZCustomManager.launchingAppByPressingNotif = false;
    }

    private FirebaseMessaging push() {
        // Created once per test, so repeated deliveries reach the same service instance.
        if (push == null) push = Robolectric.buildService(FirebaseMessaging.class).create();
        return push.get();
    }

    private static String pref(String key) {
        return ZCustomManager.ZC().retrieveStringFromPrefs(key);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newTokenIsStoredAndSentForTheAccount() throws Exception {
        host.launchPastTerms();
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        host.logIn("resident", "secret");
        // Real comms from here on, so the token request fails instead of getting a canned answer.
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(false);
        ZOperationsManager comm = ZCustomManager.ZC().comm;

        push().onNewToken("tokA");
        assertEquals("tokA", pref("PTOKEN"));
        // Both keys are written at once, but the registration id changes only after the request
        // finishes.
        assertEquals("tokA", pref("UUID"));
        assertFalse("tokA".equals(LinphonePreferences.instance().getPushNotificationRegistrationID()));
        // Waits up to 40 seconds of wall time, idling the main looper, until the request's error
        // is recorded.
        long end = System.currentTimeMillis() + 40000;
        while (comm.errorOnPushTokenSentOrEnable.isEmpty() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("tokA", LinphonePreferences.instance().getPushNotificationRegistrationID());
        // The registration id is set even though the send failed with COMM_ERROR -2.
        assertTrue(comm.errorOnPushTokenSentOrEnable, comm.errorOnPushTokenSentOrEnable.contains("COMM_ERROR -2"));

        // Fake comms: the accepted token is followed by the enable request, whose answer ends the loading
        comm.turnOnFakeCommsMode(true);
        ZCustomManager.ZC().showLoading(true);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        push().onNewToken("tokB");
        idle();
        assertEquals("tokB", pref("PTOKEN"));
        // UUID keeps the first token; only PTOKEN follows the new one.
        assertEquals("tokA", pref("UUID"));
        assertEquals("tokB", LinphonePreferences.instance().getPushNotificationRegistrationID());
        assertEquals("", comm.errorOnPushTokenSentOrEnable);
        // In fake mode both answers come before the idle ends, which clears the error and hides
        // the loading shown just before.
        assertFalse(loading.isShowing());
    }

    @Test
    public void tokenFromThePushServiceIsStoredOnlyWhenGivenAndSentOnlyWithAnAccount() {
        host.launchPastTerms();
        ZOperationsManager comm = ZCustomManager.ZC().comm;
        comm.turnOnFakeCommsMode(true);
        comm.errorOnPushTokenSentOrEnable = "untouched"; // any token response would clear it

        // With no token from the push service nothing is stored.
        ZCustomManager.ZC().forcePushTokenReceptionFromGooglePostQ(false);
        idle();
        assertEquals("", pref("PTOKEN"));
        assertEquals("", pref("UUID"));

        FirebaseInstanceId.setToken("g1");
        ZCustomManager.ZC().forcePushTokenReceptionFromGooglePostQ(false);
        idle();
        // The first token given is written to both keys.
        assertEquals("g1", pref("PTOKEN"));
        assertEquals("g1", pref("UUID"));

        FirebaseInstanceId.setToken("g2");
        // With true, only PTOKEN takes the new token and UUID keeps g1.
        ZCustomManager.ZC().forcePushTokenReceptionFromGooglePostQ(true);
        idle();
        assertEquals("g2", pref("PTOKEN"));
        assertEquals("g1", pref("UUID"));
        assertEquals("untouched", comm.errorOnPushTokenSentOrEnable); // no account: no request
    }

    private static NotificationManager notifications() {
        return (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification incomingNotification(long before, long after) {
        int id = ZCustomManager.INCOMING_CALL_LOCAL_NOTIF_ID;
        // The id is the posting time in epoch seconds modulo 1000; for example 12345678 ms gives
        // 12345 s and id 345. A second boundary may pass during delivery, so either end's value is
        // accepted.
        assertTrue(id == (before / 1000) % 1000 || id == (after / 1000) % 1000);
        Notification n = shadowOf(notifications()).getNotification(id);
        assertNotNull(n);
        assertBuiltByCompatibility(n);
        return n;
    }

    private static void assertBuiltByCompatibility(Notification n) {
        // A notification passes only if its channel exists, its small icon is the launcher icon,
        // and tapping it opens the main screen.
        assertNotNull(notifications().getNotificationChannel(n.getChannelId()));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(LinphoneActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private static String str(int id) {
        return AppHost.app().getString(id);
    }

    private Notification deliver(String preview) {
        // Taken before delivery so the id check covers the whole call.
        long before = System.currentTimeMillis();
        push().onMessageReceived(new RemoteMessage(Collections.singletonMap("preview", preview)));
        return incomingNotification(before, System.currentTimeMillis());
    }

    @Test
    public void pushMessageNotifiesStartsTheServiceThenWakesTheCore() {
        // Moves uptime past the two-minute boot guard that the next test checks from the other
        // side.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        Context app = AppHost.app();
        // Ignoring battery optimization leaves the first delivery with the plain wording.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        // Service down, after boot: plain notification, vibration, the service is started
        Notification n = deliver("p1");
        assertEquals(str(R.string.z_incoming_call_notif_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(str(R.string.z_incoming_call_notif_message), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(vibrator).isVibrating());
        // The pattern is 0 ms delay, then 1000 ms on and 1000 ms off.
        assertArrayEquals(new long[] {0, 1000, 1000}, shadowOf(vibrator).getPattern());
        assertTrue(ZCustomManager.launchingAppByPressingNotif);
        // With the service down the handler only asks for it to start; the settle then brings it
        // up.
        assertEquals(LinphoneService.class.getName(), shadowOf(AppHost.app()).peekNextStartedService().getComponent().getClassName());
        assertEquals("p1", ZCustomManager.lastPreviewImageNameReceived);
        host.settle();
        assertTrue(LinphoneService.isReady());

        // Service up, no call, background restricted: restricted wording, timeout 31, reachability toggled
        LinphoneCore lc = LinphoneManager.getLc();
        // Made unreachable so the handler's toggle back to reachable can be seen.
        lc.setNetworkReachable(false);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(true);
        n = deliver("p2");
        assertEquals(str(R.string.z_incoming_call_notif_title_with_restrictions), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(str(R.string.z_incoming_call_notif_message_with_restrictions), n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(n.extras.getString(Notification.EXTRA_BIG_TEXT).contains(str(R.string.z_energy_advice)));
        // The timeout is set to 31 on each push handled while the service runs, and no new start
        // is requested.
        assertEquals(31, lc.getIncomingTimeout());
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertFalse(lc.isNetworkReachable());
        idle();
        // Reachability is restored only by a posted task, which is why it changes after the idle
        // and not during delivery.
        assertTrue(lc.isNetworkReachable());
        assertEquals("p2", ZCustomManager.lastPreviewImageNameReceived);
        // Each delivery moves the previous preview name to the penultimate field.
        assertEquals("p1", ZCustomManager.penultimatePreviewImageNameReceived);

        // Battery-optimized alone also restricts the wording; a call in progress keeps the network as it is
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setBackgroundRestricted(false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        // A battery-optimized app gets the restricted wording even when background use is allowed.
        lc.receiveIncomingCall("sip:intercom@host.example", "call-1");
        lc.setNetworkReachable(false);
        n = deliver("p3");
        assertEquals(str(R.string.z_incoming_call_notif_title_with_restrictions), n.extras.getString(Notification.EXTRA_TITLE));
        idle();
        // With a call in progress the posted task leaves reachability alone.
        assertFalse(lc.isNetworkReachable());
        assertEquals("p2", ZCustomManager.penultimatePreviewImageNameReceived);
    }

    @Test
    public void bootAndEmptyUsernameGuardsStopThePush() throws Exception {
        Context app = AppHost.app();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        RemoteMessage message = new RemoteMessage(Collections.singletonMap("preview", "p1"));

        // Service down and less than two minutes since boot: only the missed-call notification
        assertTrue(SystemClock.elapsedRealtime() < 120000);
        push().onMessageReceived(message);
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        // Only a missed-call notification with id 5 is posted; no service start, vibration, launch
        // flag or preview name.
        Notification missed = shadowOf(notifications()).getNotification(5);
        assertEquals(str(R.string.missed_calls_notif_title), missed.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(str(R.string.received_call_while_rebooting), missed.extras.getString(Notification.EXTRA_TEXT));
        assertBuiltByCompatibility(missed);
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ZCustomManager.launchingAppByPressingNotif);
        assertEquals("", ZCustomManager.lastPreviewImageNameReceived);

        // Service up (the boot guard no longer applies), default account without a user part: nothing at all
        app.startService(new Intent(app, LinphoneService.class));
        host.settle();
        LinphoneCore lc = LinphoneManager.getLc();
        // A default account whose identity has no user part.
        LinphoneProxyConfig cfg = lc.createProxyConfig("sip:host.example", "sip:host.example", null, true);
        lc.addProxyConfig(cfg);
        lc.setDefaultProxyConfig(cfg);
        lc.setNetworkReachable(false);
        notifications().cancelAll();
        push().onMessageReceived(message);
        // The timeout is still set to 31, but with an empty username every other step is skipped
        // and the notification id stays -1.
        assertEquals(31, lc.getIncomingTimeout());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(ZCustomManager.launchingAppByPressingNotif);
        assertEquals(-1, ZCustomManager.INCOMING_CALL_LOCAL_NOTIF_ID);
        assertNull(shadowOf(AppHost.app()).peekNextStartedService());
        idle();
        // No reachability task was posted, so the core stays unreachable after the idle.
        assertFalse(lc.isNetworkReachable());
        assertEquals("", ZCustomManager.lastPreviewImageNameReceived);
    }
}
