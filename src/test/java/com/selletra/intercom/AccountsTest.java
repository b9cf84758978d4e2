/*
 * Drives login, logout and password change through the real screens under Robolectric. AppHost
 * launches the app past the terms, types the credentials and settles the looper. The tests then
 * check the linphone core's proxy and auth lists, the stored password pref and the dialogs shown.
 * Fake comms mode lets login succeed with no server; with it off, requests fail and end in a
 * comm-error dialog. tearDown destroys all that AppHost built and clears the push token, so each
 * test starts from a fresh manager.
 */
package com.selletra.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.selletra.intercom.assistant.AssistantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 3 (login), 4 (logout) and 10 (password change) through the running app. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * One host per test instance; it owns every activity and service that the test creates.
     */
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
        // Some tests set this static token; clearing it keeps it from reaching the next test.
        FirebaseInstanceId.setToken(null);
    }

    private static LinphoneCore lc() {
        return LinphoneManager.getLc();
    }

    /**
     * Null when no password was ever stored, an empty string after a logout that clears it.
     */
    private static String storedPwd() {
        return AppHost.app().getSharedPreferences(ZCustomManager.DEBUG_PREFS_FILE, 0).getString("ENCRYPTED_USER_PWD", null);
    }

    private static String text(int id) {
        return AppHost.app().getString(id);
    }

    // A background request answers on the main looper: idle it until done, with a bound
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Bounded at 20 s; each pass runs queued main-looper tasks, then sleeps 10 ms so the
        // background thread can post its answer.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean commErrorShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // True only when the latest dialog is an AlertDialog that is showing and carries the
        // comm-error title; a dismissed alert or any other kind of dialog does not count.
        return d instanceof AlertDialog && d.isShowing() && text(R.string.z_comm_error).equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
    }

    /**
     * An account counts as gone only when the proxy list, the auth list and the default proxy are
     * all empty.
     */
    private static void assertNoAccount() {
        assertEquals(0, lc().getProxyConfigList().length);
        assertEquals(0, lc().getAuthInfosList().length);
        assertNull(lc().getDefaultProxyConfig());
    }

    private Activity fakeLogIn() {
        // Fake comms mode answers the login locally, so logIn ends on the main screen without a
        // server.
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        return host.logIn("alice", "secret");
    }

    @Test
    public void loginInRealModeEndsInCommErrorWithNoAccount() throws InterruptedException {
        host.launchPastTerms();
        host.logIn("", "secret"); // empty username: same dialog, no crash
        waitFor(AccountsTest::commErrorShown);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Running the looper lets the dismiss take effect; otherwise the next waitFor would match
        // the old dialog at once.
        shadowOf(Looper.getMainLooper()).idle();

        host.logIn("alice", "secret");
        waitFor(AccountsTest::commErrorShown);
        // With no server the request fails, and the message ends with the pair 0|-2.
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage()).contains("(error: 0|-2)"));
        // After the error the app stays on the assistant, with no account and no progress dialog
        // left.
        assertTrue(host.settle() instanceof AssistantActivity);
        assertNoAccount();
        assertFalse(ZCustomManager.ZC().progress.isShowing());
    }

    @Test
    public void loginWithFakeCommsCreatesDefaultAccountAndShowsIt() {
        // The token has to be in place before login so the fake login can store it.
        FirebaseInstanceId.setToken("push-token-1");
        host.launchPastTerms();
        Activity main = fakeLogIn();

        assertEquals("secret", storedPwd());
        String domain = ZCustomManager.ZC().DEFAULT_Z_SERVER_URL; // the hidden host, as the app decoded it
        LinphoneProxyConfig account = lc().getDefaultProxyConfig();
        assertEquals(1, lc().getProxyConfigList().length);
        // The identity takes the form sip:user@domain, here sip:alice@ followed by the decoded
        // server host.
        assertEquals("sip:alice@" + domain, account.getIdentity());
        // The auth info is looked up by user name and domain, with no realm.
        LinphoneAuthInfo auth = lc().findAuthInfo("alice", null, domain);
        assertEquals("secret", auth.getPassword());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, account.getState());
        assertEquals("push-token-1", ZCustomManager.ZC().comm.getStoredPushkitToken()); // push token request followed

        assertTrue(main instanceof LinphoneActivity);
        assertEquals("sip:alice@" + domain, ((TextView) main.findViewById(R.id.main_account_address)).getText().toString());
    }

    @Test
    public void logoutRemovesAccountsThenPasswordOrPushRegistration() throws InterruptedException {
        FirebaseInstanceId.setToken("push-token-1");
        host.launchPastTerms();
        fakeLogIn();

        // true: the disable request goes out (real mode: its comm error is recorded), password kept
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(false);
        // With true, the logout sends a request to disable push; fake mode is off first, so that
        // request fails and its error shows that it went out.
        ZCustomManager.ZC().logoutDefaultAccount(true);
        assertNoAccount();
        assertEquals("secret", storedPwd());
        // The failure arrives asynchronously, so the test waits for its recorded text.
        waitFor(() -> ZCustomManager.ZC().comm.errorOnPushTokenSentOrEnable.contains("COMM_ERROR -2"));

        // false: no request, the stored password is cleared; settings and the empty account shown
        ZCustomManager.ZC().goToLogin();
        // Settling builds the assistant that goToLogin started, so fakeLogIn has a screen to type
        // into.
        host.settle();
        fakeLogIn();
        assertEquals(1, lc().getProxyConfigList().length);
        ZCustomManager.ZC().logoutDefaultAccount(false);
        Activity main = host.settle();
        assertNoAccount();
        // With false the stored password becomes an empty string, not null.
        assertEquals("", storedPwd());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof SettingsFragment);
        assertEquals("", ((TextView) main.findViewById(R.id.main_account_address)).getText().toString());
    }

    /**
     * Fills the four fields of the open change dialog, presses OK and runs the looper. It returns
     * the message of the dialog then showing, or null when none is showing. A failed check shows
     * the dialog again with the reason as its message, so the return value is that reason.
     */
    private static String pressOk(String pass1, String pass2, String mail1, String mail2) {
        AlertDialog dialog = ZCustomManager.ZC().pwdChgDialog;
        ((TextView) dialog.findViewById(R.id.password1)).setText(pass1);
        ((TextView) dialog.findViewById(R.id.password2)).setText(pass2);
        ((TextView) dialog.findViewById(R.id.mail1)).setText(mail1);
        ((TextView) dialog.findViewById(R.id.mail2)).setText(mail2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is read again because the one clicked may have been replaced by a new one.
        AlertDialog shown = ZCustomManager.ZC().pwdChgDialog;
        return shown == null || !shown.isShowing() ? null : ((TextView) shown.findViewById(R.id.chg_pwd_message)).getText().toString();
    }

    /**
     * Opening the change dialog needs a logged-in account and the assistant on top, which
     * goToLogin and settle provide.
     */
    private void openPwdChangeDialog() {
        host.launchPastTerms();
        fakeLogIn();
        ZCustomManager.ZC().goToLogin();
        assertTrue(host.settle() instanceof AssistantActivity);
        ZCustomManager.ZC().displayPwdChangeDialog();
        assertTrue(ZCustomManager.ZC().pwdChgDialog.isShowing());
    }

    @Test
    public void passwordChangeReLogsInWithTheNewPassword() {
        openPwdChangeDialog();
        assertEquals(text(R.string.z_assistant_change_pwd_desc),
                ((TextView) ZCustomManager.ZC().pwdChgDialog.findViewById(R.id.chg_pwd_message)).getText().toString());

        // Null: every check passed and no dialog is left showing.
        assertNull(pressOk("newpass", "newpass", "alice@mail.example", "alice@mail.example"));
        assertNoAccount(); // logged out; the login follows 500 ms later
        // The re-login is posted 500 ms later; advancing the looper clock by that much runs it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("newpass", ZCustomManager.ZC().getAuthString());
        assertEquals("alice", ZCustomManager.ZC().getDefaultAccountUsername(false));
        host.settle();
    }

    @Test
    public void passwordChangeFieldChecksShowTheDialogAgainWithTheReason() {
        openPwdChangeDialog();
        String mail = "alice@mail.example";
        // Each failed press reopens the dialog, so the checks run one after another: an empty
        // field, unequal passwords, unequal mails, a malformed mail, and the old password reused.
        assertEquals(text(R.string.z_fill_all_fields), pressOk("newpass", "newpass", mail, ""));
        assertEquals(text(R.string.z_distinct_pwds), pressOk("newpass", "newpasz", mail, mail));
        assertEquals(text(R.string.z_distinct_mails), pressOk("newpass", "newpass", mail, "bob@mail.example"));
        assertEquals(text(R.string.z_wrong_mail_format), pressOk("newpass", "newpass", "alice.mail", "alice.mail"));
        assertEquals(text(R.string.z_same_old_pwd), pressOk("secret", "secret", mail, mail));
        // No attempt passed, so the password is still the one used at login.
        assertEquals("secret", ZCustomManager.ZC().getAuthString());
    }
}
