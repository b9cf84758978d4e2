/*
 * Exercises the intercom call flow under Robolectric by starting the app through AppHost, logging
 * in with fake comms on, and making the core receive calls from DOOR1. Each test then presses
 * views on the screens that follow and checks three things: the DTMF string the core recorded, the
 * latest toast, and the call logs. host.settle() yields the activity left in front, so every press
 * is followed by a settle before its effects are read. With real comms the door-code answer
 * arrives later, so awaitDoorCodes polls the request flag. The last test works on the call log
 * alone, calling the log-pruning helpers between calls whose timestamps are controlled.
 */
package com.selletra.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import com.google.firebase.messaging.RemoteMessage;
import com.selletra.intercom.firebase.FirebaseMessaging;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Calls from an intercom, door opening, door codes and the call history fixes. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    /**
     * The address every test call comes from; acceptCall expects the incoming screen to show only
     * its user part, "door1".
     */
    private static final String DOOR1 = "sip:door1@intercom.example";
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        // @After runs even when a test fails, so a broken test cannot leave a running core or
        // activity to the next one.
        host.shutdown();
    }

    /** Started and logged in through the assistant with fake comms on. */
    private void startLoggedIn() {
        host.launchPastTerms();
        // Fake comms go on before logIn, so the login's server requests need no reachable server.
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        assertTrue(host.logIn("alice", "secret") instanceof LinphoneActivity);
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLc();
    }

    /** An intercom call as the SIP host delivers it, accepted on the incoming screen. */
    private CallActivity acceptCall(String callId) {
        // The call id given here is the one later read back from the core's call log.
        lc().receiveIncomingCall(DOOR1, callId);
        Activity incoming = host.settle();
        assertTrue(incoming instanceof CallIncomingActivity);
        assertEquals("door1", ((TextView) incoming.findViewById(R.id.contact_name)).getText().toString());
        incoming.findViewById(R.id.accept).performClick();
        Activity call = host.settle();
        assertTrue(call instanceof CallActivity);
        // Checks that the accept reached the core, not only that the call screen opened.
        assertTrue(lc().isIncall());
        return (CallActivity) call;
    }

    private static String toast() {
        // Reads the message view inside the app's own toast layout; this throws if no toast has
        // been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString();
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    /** Idles the main looper until the door code request has its answer, with a bound. */
    private static void awaitDoorCodes() throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep, about ten seconds. The sleep gives the
        // answer time to arrive, and the idle runs what it posts to the main thread.
        for (int i = 0; i < 1000 && ZCustomManager.ZC().comm.requestingDoorCodes; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse("door code request unanswered", ZCustomManager.ZC().comm.requestingDoorCodes);
    }

    @Test
    public void acceptedCallOpensDoorAndDeclinedCallLeavesLog() {
        startLoggedIn();
        final List<String> asked = new ArrayList<>();
        ZCustomManager.ZC().comm = new ZOperationsManager() {
            @Override
            public void requestDoorCodeToServer(String intercomAddress) {
                asked.add(intercomAddress);
                super.requestDoorCodeToServer(intercomAddress);
            }
        };
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        CallActivity call = acceptCall("call-1");
        // Accepting the call asks for door codes exactly once, with the user part "door1" rather
        // than the full SIP address.
        assertEquals("[door1]", asked.toString());

        call.findViewById(R.id.open_door_1).performClick();
        assertEquals(text(R.string.z_opening_door), toast());
        // The button stays selected while the code is being sent; after the settle the core has
        // the code and the selection is cleared.
        assertTrue(call.findViewById(R.id.open_door_1).isSelected());
        host.settle();
        assertEquals("00**", lc().getDtmfsSent());
        assertFalse(call.findViewById(R.id.open_door_1).isSelected());

        call.findViewById(R.id.hang_up).performClick();
        assertTrue(host.settle() instanceof LinphoneActivity);
        // After the hang-up the main screen is back and the core holds no calls.
        assertEquals(0, lc().getCallsNb());

        lc().receiveIncomingCall(DOOR1, "call-2");
        host.settle().findViewById(R.id.decline).performClick();
        assertTrue(host.settle() instanceof LinphoneActivity);
        assertEquals(0, lc().getCallsNb());
        // Logs come newest first: the declined call-2 is logged as well as the accepted call-1.
        LinphoneCallLog[] logs = lc().getCallLogs();
        assertEquals(2, logs.length);
        assertEquals("call-2", logs[0].getCallId());
        assertEquals("call-1", logs[1].getCallId());
    }

    /** The app's process ended (the account stays in the core's file); a push wakes it, the intercom calls. */
    @Test
    public void callAfterPushWakeUpOpensDoorOverTheMainScreen() {
        startLoggedIn();
        // Ending the host stands in for the process ending. The clock is moved past two minutes so
        // the boot guard PushTest checks does not stop the push.
        host.shutdown();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        ServiceController<FirebaseMessaging> push = Robolectric.buildService(FirebaseMessaging.class).create();
        push.get().onMessageReceived(new RemoteMessage(Collections.singletonMap("preview", "")));
        host.settle();
        // After the push the main screen has not been created; the call screen opens on its own.
        assertFalse(LinphoneActivity.isInstanciated());
        // Set on the woken app before the call, so the door-code request on accept gets the canned
        // doors.
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        CallActivity call = acceptCall("call-1");
        call.findViewById(R.id.open_door_2).performClick();
        assertEquals(text(R.string.z_opening_door), toast());
        host.settle();
        // Door 2's canned code differs from door 1's, so this shows which button was pressed.
        assertEquals("01**", lc().getDtmfsSent());
        call.findViewById(R.id.hang_up).performClick();
        assertTrue(host.settle() instanceof LinphoneActivity);
        push.destroy();
        // Static state set by the push path survives between tests, so it is put back here; -1 is
        // the value PushTest expects when no incoming-call notification exists.
        ZCustomManager.launchingAppByPressingNotif = false;
        ZCustomManager.INCOMING_CALL_LOCAL_NOTIF_ID = -1;
    }

    @Test
    public void doorCodesRealEndInCommErrorFakeGiveThreeDoors() throws InterruptedException {
        startLoggedIn();
        ZCustomManager zc = ZCustomManager.ZC();
        // Real comms: the door-code request made on accept fails. Its error text must end with
        // "(COMM_ERROR -2)", and the assertion message shows the actual text otherwise.
        zc.comm.turnOnFakeCommsMode(false);
        CallActivity call = acceptCall("call-1");
        awaitDoorCodes();
        assertTrue(zc.comm.errorOnDoorCodesObtaining, zc.comm.errorOnDoorCodesObtaining.endsWith("(COMM_ERROR -2)"));
        assertFalse(zc.isOpenableDoor(1));

        call.findViewById(R.id.open_door_1).performClick();
        host.settle();
        // With no code, the toast joins the unavailable text and the stored error with a space,
        // and nothing is sent.
        assertEquals(text(R.string.z_dcode_unavailable) + " " + zc.comm.errorOnDoorCodesObtaining, toast());
        assertFalse(call.findViewById(R.id.open_door_1).isSelected());
        assertEquals("", lc().getDtmfsSent());

        zc.comm.turnOnFakeCommsMode(true);
        // In fake mode the request finishes inside this call: the flag is already false and the
        // error is cleared on return.
        zc.comm.requestDoorCodeToServer("door1");
        assertFalse(zc.comm.requestingDoorCodes);
        assertEquals("", zc.comm.errorOnDoorCodesObtaining);
        Map<String, String> expected = new HashMap<>();
        expected.put("1", "00**");
        expected.put("2", "01**");
        expected.put("3", "00**");
        // Doors are keyed by number as strings; doors 1 and 3 share a code, and door 4 has none.
        assertEquals(expected, zc.getDCodes());
        assertTrue(zc.isOpenableDoor(1) && zc.isOpenableDoor(2) && zc.isOpenableDoor(3));
        assertFalse(zc.isOpenableDoor(4));
        // An empty code is treated as no code, so the door stops being openable.
        zc.setDCodeToDoor("", 2);
        assertFalse(zc.isOpenableDoor(2));
    }

    @Test
    public void openDoorBranches() {
        startLoggedIn();
        ZCustomManager zc = ZCustomManager.ZC();
        CallActivity call = acceptCall("call-1");

        // a second press while the first code is still being sent does nothing
        call.findViewById(R.id.open_door_1).performClick();
        // Counting toasts shows that the second press, made while door 1's code is still pending,
        // shows nothing.
        int toasts = ShadowToast.shownToastCount();
        call.findViewById(R.id.open_door_3).performClick();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(call.findViewById(R.id.open_door_3).isSelected());
        host.settle();
        // Only door 1's code went out; the door 3 press was dropped, not queued.
        assertEquals("00**", lc().getDtmfsSent());

        // no code, and no error text: the bare unavailable toast
        zc.setDCodeToDoor("", 2);
        // With an empty code and an empty error text, the toast is the bare string with no
        // trailing space.
        call.findViewById(R.id.open_door_2).performClick();
        assertEquals(text(R.string.z_dcode_unavailable), toast());
        assertFalse(call.findViewById(R.id.open_door_2).isSelected());

        // no call: the out-of-call toast, nothing sent, and the next press is taken again
        call.findViewById(R.id.hang_up).performClick();
        host.settle();
        // The call screen's instance is gone once the call has ended.
        assertNull(CallActivity.instance());
        toasts = ShadowToast.shownToastCount();
        // Each openDoor out of a call still shows the opening toast and then the out-of-call one.
        // The second press is taken because nothing is pending after the first.
        zc.openDoor(1);
        zc.openDoor(3);
        assertEquals(toasts + 4, ShadowToast.shownToastCount()); // opening and out-of-call, twice
        assertEquals(text(R.string.z_DTMF_sent_out_of_call), toast());
        host.settle();
        // The DTMF record is unchanged, so neither out-of-call press sent anything.
        assertEquals("00**", lc().getDtmfsSent());
    }

    /** A call from the intercom ended at once; its log is stamped (by the wall clock) later than those before. */
    private static void endedCall(String callId) throws InterruptedException {
        // The 2 ms sleep makes this log's wall-clock stamp later than any earlier log's. The call
        // is ended without being answered.
        Thread.sleep(2);
        lc().terminateCall(lc().receiveIncomingCall(DOOR1, callId));
    }

    /** Two such calls, tried again until the core stamps both in the same millisecond. */
    private static void endedCallsAtOnce(String first, String second) throws InterruptedException {
        Thread.sleep(2);
        // Up to 100 tries. On a mismatch both new logs (indexes 0 and 1, the newest two) are
        // removed, so the next try starts from the same history.
        for (int i = 0; i < 100; i++) {
            LinphoneCall one = lc().receiveIncomingCall(DOOR1, first), two = lc().receiveIncomingCall(DOOR1, second);
            lc().terminateCall(one);
            lc().terminateCall(two);
            LinphoneCallLog[] logs = lc().getCallLogs();
            if (logs[0].getTimestamp() == logs[1].getTimestamp()) return;
            lc().removeCallLog(logs[0]);
            lc().removeCallLog(logs[1]);
        }
        fail("no two calls in the same millisecond");
    }

    private static String callIds() {
        List<String> ids = new ArrayList<>();
        // Ids follow the core's log order, newest first.
        for (LinphoneCallLog log : lc().getCallLogs()) ids.add(log.getCallId());
        return ids.toString();
    }

    @Test
    public void callHistoryFixes() throws InterruptedException {
        // Only launched, never logged in: the call log works without an account.
        host.launch();
        ZCustomManager zc = ZCustomManager.ZC();
        endedCall("a");
        endedCallsAtOnce("b", "c");
        // c was ended after b, so it is listed first even though both carry the same millisecond.
        assertEquals("[c, b, a]", callIds());

        zc.fixLogsAfter20388Issue(); // the newest and its same-time neighbour go
        assertEquals("[a]", callIds());
        zc.fixLogsAfter20388Issue(); // a is older than the last removed log: kept
        assertEquals("[a]", callIds());

        endedCall("d");
        // d, now the newest, is removed; a survives because its stamp differs from d's.
        zc.fixLogsAfter20388Issue(); // the next log has another timestamp: kept
        assertEquals("[a]", callIds());

        endedCall(null);
        endedCall("e");
        endedCall(null);
        // Logs whose call id is null are dropped; e and a remain in newest-first order.
        zc.removeRedundantLogs();
        assertEquals("[e, a]", callIds());
    }
}
