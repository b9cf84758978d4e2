/*
 * Robolectric tests that send system broadcasts to the app's receivers, then check the SIP core
 * and the service. Each test starts logged in as alice with fake comms on and ends with the host
 * shut down. Both helpers settle the host after sending, so the assertions see the result of the
 * handling. The core is read back through LinphoneManager, and the restart is checked by comparing
 * instances before and after.
 */
package com.selletra.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

/** The receivers as registered (manifest, or LinphoneService at start) and the service restart. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final AppHost host = new AppHost();

    @Before
    public void logIn() {
        host.launchPastTerms();
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        host.logIn("alice", "secret");
    }

    @After
    public void tearDown() {
        host.shutdown();
        // Static fields outlive this test instance, so the receiver's saved timeout is put back to
        // -1, which keeps one test's value out of the next.
        AppHost.setStatic(PhoneStateChangedReceiver.class, "oldTimeOut", -1);
    }

    private void broadcast(Intent intent) {
        AppHost.app().sendBroadcast(intent);
        host.settle();
    }

    private void phoneState(String state) {
        // The broadcast is sent with READ_PHONE_STATE as the receiver permission, so only
        // receivers holding it get it, as with the platform's own phone-state broadcast.
        AppHost.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state), Manifest.permission.READ_PHONE_STATE);
        host.settle();
    }

    private static String state(LinphoneCore lc) {
        // Joins the incoming timeout, the GSM-call flag and the first call's state, for example
        // "31,false,StreamsRunning". It needs at least one call, since getCalls()[0] on an empty
        // array throws.
        return lc.getIncomingTimeout() + "," + LinphoneManager.getInstance().getCallGsmON() + "," + lc.getCalls()[0].getState();
    }

    @Test
    public void connectivitySetsTheCoreReachability() {
        LinphoneCore lc = LinphoneManager.getLc();
        // EXTRA_NO_CONNECTIVITY set to true marks the network as lost, so the core must turn
        // unreachable and the account unregistered. The next broadcast has no such extra and
        // counts as connected again.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(lc.isNetworkReachable());
        assertEquals(LinphoneCore.RegistrationState.RegistrationNone, lc.getDefaultProxyConfig().getState());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(lc.isNetworkReachable());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, lc.getDefaultProxyConfig().getState());
    }

    @Test
    public void phoneCallPausesTheIntercomCallAndRestoresTheTimeout() {
        LinphoneCore lc = LinphoneManager.getLc();
        lc.receiveIncomingCall("sip:door1@intercom.example", "call-1");
        host.settle().findViewById(R.id.accept).performClick();
        assertTrue(host.settle() instanceof CallActivity);
        assertEquals("31,false,StreamsRunning", state(lc));

        // Ringing alone changes nothing, and neither does idle with no off-hook before it.
        // Off-hook pauses the call, sets the timeout to 0 and sets the GSM flag. The idle after it
        // restores 31 and clears the flag but leaves the call paused.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals("31,false,StreamsRunning", state(lc));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE); // the GSM call was rejected: no OFFHOOK came
        assertEquals("31,false,StreamsRunning", state(lc));
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals("0,true," + LinphoneCall.State.Paused, state(lc));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("31,false," + LinphoneCall.State.Paused, state(lc));
        lc.setIncomingTimeout(45); // a later missed GSM call leaves the new timeout
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals("45,false," + LinphoneCall.State.Paused, state(lc));
    }

    @Test
    public void dateOrTimeChangeRestartsTheService() {
        for (String action : new String[] { Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIME_CHANGED }) {
            LinphoneService old = LinphoneService.instance();
            LinphoneCore oldCore = LinphoneManager.getLc();
            AppHost.app().sendBroadcast(new Intent(action));
            // Only the main looper is run here, so the old service can be seen stopping itself
            // before settle brings up its replacement.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(shadowOf(old).isStoppedBySelf());
            host.settle();
            assertNotSame(old, LinphoneService.instance());
            assertNotSame(oldCore, LinphoneManager.getLc());
            // The new core must come back with alice's account and exactly one credential, so the
            // restart keeps the login.
            assertTrue(LinphoneManager.getLc().getDefaultProxyConfig().getIdentity().startsWith("sip:alice@"));
            assertEquals(1, LinphoneManager.getLc().getAuthInfosList().length);
        }

        // Any other action is only logged
        LinphoneService running = LinphoneService.instance();
        // onReceive is called directly with an action other than the two above, and the same
        // service must keep running.
        new ZTimeChangedReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        host.settle();
        assertSame(running, LinphoneService.instance());
        assertFalse(shadowOf(running).isStoppedBySelf());
    }
}
