/*
 * Tests the main screen of a logged-in user. It covers the go-to navigation helpers on
 * ZCustomManager and the settings preset applied at login, as seen in the preferences, on the
 * settings screen and in the core. It also covers the delayed, one-time preconfiguration with its
 * loading dialog, and debug mode entered by password. Timed steps run on the main looper's virtual
 * clock through idle(ms). The static flags the code leaves set are cleared in tearDown so they
 * cannot leak into later tests.
 */
package com.selletra.intercom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.selletra.intercom.assistant.AssistantActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.PayloadType;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Main screen: navigation, the settings preset and debug mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.shutdown();
        // These are static, so without a reset they would carry into the next test in the same
        // JVM.
        ZCustomManager.Z_VERBOSE = false;
        LinphoneActivity.goingToSettingsToPreconfigure = false;
    }

    private LinphoneActivity loggedIn() {
        host.launchPastTerms();
        ZCustomManager.ZC().comm.turnOnFakeCommsMode(true);
        return (LinphoneActivity) host.logIn("alice", "secret");
    }

    private static Fragment shown(LinphoneActivity main) {
        // Null while the about view is up, which is not placed in this container.
        return main.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    private static boolean menuOpen(LinphoneActivity main) {
        return main.findViewById(R.id.side_menu).getVisibility() == View.VISIBLE;
    }

    private static boolean loading() {
        // progress is null until a loading has been shown for the first time.
        return ZCustomManager.ZC().progress != null && ZCustomManager.ZC().progress.isShowing();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs every task due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String join(Object... values) {
        StringBuilder out = new StringBuilder();
        // Joins with bare commas, unlike List.toString, so the result can be compared to the
        // preset string directly.
        for (Object v : values) out.append(out.length() == 0 ? "" : ",").append(v);
        return out.toString();
    }

    @Test
    public void navigationWorksWhileTheMainScreenRuns() {
        ZCustomManager zc = ZCustomManager.ZC();
        // Before any launch these calls start no activity and throw nothing.
        zc.goToMenu();
        zc.goToAbout();
        zc.goToSettings();
        zc.goToLogin();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        LinphoneActivity main = loggedIn();
        zc.goToAbout();
        // About closes the side menu and leaves the fragment container empty.
        assertFalse(menuOpen(main));
        assertNull(shown(main));
        assertEquals("Version 1.0.0", ((TextView) main.findViewById(R.id.about_android_version)).getText().toString());

        zc.goToMenu();
        assertTrue(menuOpen(main));
        assertTrue(((TextView) main.findViewById(R.id.main_account_address)).getText().toString().startsWith("sip:alice@"));

        zc.goToSettings();
        // The settings fragment appears only after a settle, and it replaces the about view.
        host.settle();
        assertTrue(shown(main) instanceof SettingsFragment);
        assertNull(main.findViewById(R.id.about_android_version));

        zc.goToLogin();
        // Going to login leaves the main screen for the assistant.
        assertTrue(host.settle() instanceof AssistantActivity);
    }

    @Test
    public void loginPresetsTheSettingsThenOpensTheMenu() {
        LinphoneActivity main = loggedIn();
        // The values follow the order of the getters below and also the order of the entries on
        // the settings screen.
        String preset = "true,false,true,custom,vga,15,512,false,true,false,true,false,31,false,true,false,false,true,true,true";
        LinphonePreferences p = LinphonePreferences.instance();
        assertEquals(preset, join(p.isVideoEnabled(), p.shouldInitiateVideoCall(), p.shouldAutomaticallyAcceptVideoRequests(),
                p.getVideoPreset(), p.getPreferredVideoSize(), p.getPreferredVideoFps(), p.getBandwidthLimit(), p.isOverlayEnabled(),
                p.isDeviceRingtoneEnabled(), p.isAutoAnswerEnabled(), p.useRfc2833Dtmfs(), p.useSipInfoDtmfs(), p.getIncTimeout(),
                p.isIceEnabled(), p.isPushNotificationEnabled(), p.isWifiOnlyEnabled(), p.isDozeModeEnabled(),
                p.isBackgroundModeEnabled(), p.getServiceNotificationVisibility(), p.isAutoStartEnabled()));

        // The screen lists its preferences in the same order
        PreferenceScreen screen = ((SettingsFragment) shown(main)).getPreferenceScreen();
        List<Object> onScreen = new ArrayList<>();
        // Two levels, categories and then preferences. Each preference is read as its shown value,
        // and any other preference type would fail the cast.
        for (int c = 0; c < screen.getPreferenceCount(); c++) {
            PreferenceGroup group = (PreferenceGroup) screen.getPreference(c);
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference pref = group.getPreference(i);
                onScreen.add(pref instanceof CheckBoxPreference ? (Object) ((CheckBoxPreference) pref).isChecked()
                        : pref instanceof ListPreference ? ((ListPreference) pref).getValue() : ((EditTextPreference) pref).getText());
            }
        }
        assertEquals(preset, join(onScreen.toArray()));

        LinphoneCore lc = LinphoneManager.getLc();
        List<String> enabled = new ArrayList<>();
        for (PayloadType pt : lc.getAudioCodecs()) if (lc.isPayloadTypeEnabled(pt)) enabled.add(pt.getMime());
        for (PayloadType pt : lc.getVideoCodecs()) if (lc.isPayloadTypeEnabled(pt)) enabled.add(pt.getMime());
        // Only PCMU and PCMA audio and H264 video stay enabled, audio listed first.
        assertEquals("PCMU,PCMA,H264", join(enabled.toArray()));
        // The timeout of 31 reaches the core, not only the preferences.
        assertEquals(31, lc.getIncomingTimeout());

        assertTrue(menuOpen(main));
        assertFalse(loading());
        assertFalse(ZCustomManager.ZC().preconfigurationAllowed);
        // Login runs the preconfiguration once; afterwards it is not allowed again and the
        // settings flag is cleared.
        assertFalse(LinphoneActivity.goingToSettingsToPreconfigure);
    }

    @Test
    public void preconfigurationRunsOnItsDelaysAndOnlyOnce() {
        LinphoneActivity main = loggedIn();
        ZCustomManager zc = ZCustomManager.ZC();
        zc.goToAbout();
        // Set to 45 so that the preconfiguration's reset to 31 becomes visible in the core.
        LinphonePreferences.instance().setIncTimeout(45);

        // The times are checked with a margin: the loading's spinner runs display frames that move the clock a little
        zc.schedullePreconfiguration(true);
        assertTrue(loading());
        // Nothing changes during the first 900 ms. By 1100 ms the settings fragment is up, the
        // timeout is 31 again and further runs are barred.
        idle(900);
        assertNull(shown(main));
        assertEquals(45, LinphoneManager.getLc().getIncomingTimeout());
        idle(200);
        SettingsFragment first = (SettingsFragment) shown(main);
        assertNotNull(first);
        assertTrue(LinphoneActivity.goingToSettingsToPreconfigure);
        assertEquals(31, LinphoneManager.getLc().getIncomingTimeout());
        assertFalse(zc.preconfigurationAllowed);
        // At 1250 ms the menu is still closed under the loading. By 1500 ms the menu is open, the
        // loading is gone and the flag is clear.
        idle(150);
        assertFalse(menuOpen(main));
        assertTrue(loading());
        idle(250);
        assertTrue(menuOpen(main));
        assertFalse(loading());
        assertFalse(LinphoneActivity.goingToSettingsToPreconfigure);

        // A second call while one is scheduled is cancelled and hides the loading
        zc.schedullePreconfiguration(true);
        idle(500);
        // The second call made 500 ms in does not reschedule; it only hides the loading, and the
        // first schedule still shows settings about 1100 ms after it started.
        zc.schedullePreconfiguration(true);
        assertFalse(loading());
        idle(600);
        SettingsFragment second = (SettingsFragment) shown(main);
        assertNotSame(first, second);
        idle(3000);
        // Three seconds later the same fragment is shown, so nothing ran a second time.
        assertSame(second, shown(main));
        assertFalse(zc.preconfigurationAllowed);
    }

    @Test
    public void debugModeNeedsThePasswordAndTakesItsServer() {
        LinphoneActivity main = loggedIn();
        ZCustomManager zc = ZCustomManager.ZC();
        // Debug settings live in their own preferences file, opened in private mode (0).
        SharedPreferences deb = AppHost.app().getSharedPreferences("debPrefsFile", 0);

        zc.requestSpecialUserPwd();
        AlertDialog dialog = zc.pwdChgDialog;
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.special_user_pwd)).setText("guess");
        // A wrong password keeps normal mode and stores "OFF". The main screen stays as it was,
        // with the about view and the one account.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(zc.ZDEBUG);
        assertEquals("OFF", deb.getString("debug_enable_key", null));
        assertEquals("Wrong pwd. App will continue in normal mode.", ShadowToast.getTextOfLatestToast());
        assertNotNull(main.findViewById(R.id.about_android_version));
        assertEquals(1, LinphoneManager.getLc().getProxyConfigList().length);

        // The preferred server is read when debug mode is turned on.
        deb.edit().putString("debug_preferred_server", "127.0.0.1").commit();
        zc.setZDebugMode(true, true);
        ZCustomManager.Z_VERBOSE = false;
        host.settle();
        assertTrue(zc.ZDEBUG);
        assertEquals("ON", deb.getString("debug_enable_key", null));
        assertEquals("127.0.0.1", zc.DEFAULT_Z_SERVER_URL);
        // Entering debug mode removes the account and its auth info and clears the stored
        // encrypted password.
        assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);
        assertEquals(0, LinphoneManager.getLc().getAuthInfosList().length);
        assertEquals("", zc.getStoredEncryptedPwd());

        // A new start reads the mode and its server
        host.shutdown();
        // A fresh launch reads the mode and its server back from the debug preferences.
        host.launch();
        ZCustomManager.Z_VERBOSE = false;
        assertTrue(ZCustomManager.ZC().ZDEBUG);
        assertEquals("127.0.0.1", ZCustomManager.ZC().DEFAULT_Z_SERVER_URL);
    }
}
