/*
 * Central singleton, reached through ZC(), that holds the app-wide settings and helpers of a
 * door-entry client built on the Linphone SIP core. It covers feature flags, server selection, a
 * hidden debug mode, values kept in a private SharedPreferences file, login and logout, door
 * opening by DTMF, the password-change dialog and the call-preview options. Building the instance
 * reads the stored debug flag and preferred server, resets the door codes and creates the
 * ZOperationsManager used for server requests. UI helpers look up whichever activity is live
 * through static instance() accessors; when none is, they log and do nothing. Timed sequences
 * (DTMF digits, the trip to settings and back) run on Handler callbacks, and the flags
 * sendingDTMFAction and schedulingPreconfiguration keep two such sequences from running at once.
 */
package com.selletra.intercom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.selletra.intercom.assistant.AssistantActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.linphone.core.LinphoneAccountCreator;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.mediastream.Log;

public class ZCustomManager {

    public static final boolean SHOW_HISTORY_LIST_THUMBS = true;
    public static final boolean SHOW_INCOMING_NOTIF_ALSO_IN_FOREGROUND = true;

    public static final boolean EARLY_MEDIA_VIDEO_PREVIEW_WAY_ENABLED = false;
    public static final boolean DOWNLOADED_CAPTURE_PREVIEW_WAY_ENABLED = true;
    public static final boolean USE_INCOMING_VIEW_TO_SHOW_PREVIEW = true;
    // MAX TIMES TO SHOW A ADVICE AFTER FIRST RUN
    public static final int MAX_TIMES_TO_SHOW_PREVIEW_ADVICE = 2;


    public static final boolean TECNICO_BETA_VERSION = false;
    /**
     * Built eagerly during class initialization, so the constructor runs before any static field
     * declared further down gets its initializer; that is why Z_VERBOSE is left without one.
     */
    private static ZCustomManager ourInstance = new ZCustomManager();

    public static final boolean PREVIEW_ENABLED_BY_DEFAULT = true;

    /**
     * When false, shouldShowSIPAddress returns true and logoutDefaultAccount skips the server
     * request, the password wipe and the re-preconfiguration flag.
     */
    public boolean customize = true; // Activates the custom functions
    public static boolean Z_VERBOSE; // no initializer: it would undo the debug mode that ourInstance's constructor sets
    public boolean ZDEBUG = false;
    public String DEV1_URL = StringObfuscator.DEV1_URL.decodedText();
    public String DEV2_URL = StringObfuscator.DEV2_URL.decodedText();
    public String TEST_URL = StringObfuscator.TEST_URL.decodedText();
    public String PROD_URL = StringObfuscator.PROD_URL.decodedText();
    /**
     * Host used by getForgotPwdURL, getTermsSiteURL and the login address; it starts as PROD_URL
     * and only setDefaultServer replaces it, either from the debug preference or back to PROD_URL.
     */
    public String DEFAULT_Z_SERVER_URL = PROD_URL;
    public String DEFAULT_Z_PORT = StringObfuscator.DEFAULT_Z_PORT.decodedText();
    /**
     * Preference keys in the DEBUG_PREFS_FILE store: one holds the debug server host, the other
     * "ON" or "OFF" for the debug mode.
     */
    public final String PREFERRED_DEBUG_SERVER_KEY = "debug_preferred_server";
    public final String ZDEBUG_ENABLED_KEY = "debug_enable_key";
    public LinphoneAddress.TransportType DEFAULT_Z_TRANSPORT = LinphoneAddress.TransportType.LinphoneTransportUdp;
    public final boolean HANDLE_ACCOUNT_OPTION_ENABLED = false;

    public final String HANDLE_ACCOUNT_URL = "http://www.vendor.example";
    public static final String DEBUG_PREFS_FILE = "debPrefsFile";

    /**
     * Shared between calls to showLoading, so a call with false dismisses the dialog that an
     * earlier call with true opened.
     */
    public ProgressDialog progress;
    /**
     * Cached lazily by getZPrefs; once set it is reused for the life of the process, whatever
     * Context it was opened with.
     */
    public SharedPreferences zPrefs;
    public static final int MIN_API_TO_LAUNCH_LOCAL_NOTIF = 25;
    public static int INCOMING_CALL_LOCAL_NOTIF_ID = -1;
    /**
     * Milliseconds each DTMF tone plays locally before sendDTMFDigit stops it.
     */
    private final int TONE_DURATION = 100;
    /**
     * Gap in milliseconds between the start of one DTMF digit and the next, here 100 + 50 = 150,
     * which leaves 50 ms of silence after each tone.
     */
    private final int INTERVAL_BETWEEN_TONES = TONE_DURATION + 50;

    public static final String LAST_ENERGY_PERMISSION_REQUESTED_KEY = "last_energy_permission_requested_key";
    public static final String ENERGY_ADVICE_SHOWN_KEY = "energy_advice_shown_key";

    private final boolean USE_API_FUNCTION_TO_SEND_DTMF_SEQUENCE = false;
    public AlertDialog pwdChgDialog;
    public ZOperationsManager comm;
    public boolean showingPwdChangeDialog = false;
    public boolean autoLoginInProgress = false;

    /**
     * Password last entered in this run; getAuthString falls back to it when the core holds no
     * usable password, and storeEncryptedPwd persists it.
     */
    public String lastTriedPwdInThisSession = "";
    public String lastTriedUsernameInThisSession = "";
    /**
     * Gates preconfigureZSettings: set by logoutDefaultAccount and schedullePreconfiguration,
     * cleared once preconfigureZSettings has run, so the settings are pushed once per allowance.
     */
    public boolean preconfigurationAllowed = false;
    /**
     * True while the two delayed steps of schedullePreconfiguration are pending, so a second call
     * does not start another pair.
     */
    public boolean schedulingPreconfiguration = false;
    public static boolean notificationJustReceived = false;
    public static boolean wentToBackgroundFromLogin = false;
    public static boolean shouldAvoidSomeServiceExtraNotifications = true;
    private boolean recreatePwdDialogIfLost = true;
    public static String lastPreviewImageNameReceived = "";
    public static String penultimatePreviewImageNameReceived = "";

    /**
     * Door number (as text) to DTMF code, kept only in memory; an empty value means no code is
     * known for that door.
     */
    private Map<String, String> nonPersistentDCodes;
    /**
     * Passed as a string because it is handed to a preference change listener, which receives the
     * same kind of value a user edit would give.
     */
    public static final String INCOMING_CALL_TIMEOUT = "31"; //in seconds
    /**
     * Set when a door sequence starts and cleared by sendDTMFSequence when the sequence ends, so
     * openDoor ignores taps while digits are still being sent.
     */
    private boolean sendingDTMFAction;
    public final int MAX_SIMULTANEOUS_CALLS_ALLOWED = 1;

    //Can be changed programatically
    public boolean shouldQuitOn20388 = true;

    // Time stamp of last history log removed by fixLogsAfter20388Issue()
    private long timestampOfLastRemovedLog = 0;

    public final boolean SHOW_TERMS_EXTERNALY = true;
    public final boolean SHOW_ONLY_OWN_LOGS = true;

    public static boolean launchingAppByPressingNotif = false;
    public final boolean ALLOW_BLUETOOTH_USE = false;

    private final boolean TRACE_HISTORY_LOG = false;

    /**
     * Order matters: the debug mode and server must be known before anything builds a URL, and the
     * door-code map must exist before openDoor or isOpenableDoor can read it.
     */
    private ZCustomManager() {
        zl("PF: ZCUSTOMMANAGER INITIALIZATION");
        // This reads preferences through getZPrefs, which only succeeds if an incoming-call
        // activity or the service already exists; otherwise it sees empty values and the
        // production server stays selected.
        initZDebugModeFromDebPreferences(); // also initializes the default server
        initDCodes();

        comm = new ZOperationsManager();

        // Lets the first displayPwdChangeDialog call build a dialog even when a stale one reports
        // isShowing.
        recreatePwdDialogIfLost = true;
    }

    /**
     * Normally returns the instance built at class load; the null check only matters if that build
     * failed, and any exception here is printed and null may then be returned.
     */
    public static ZCustomManager ZC() {
        try {
            if (ourInstance == null) {
                ourInstance = new ZCustomManager();
            }
        } catch (Exception e) {
            System.out.println("EXCEP in ZCustomManager on ZC() access. " + e);
        }

        return ourInstance;
    }

    /**
     * Only replaces the host; nothing is saved, so the choice lasts until the next
     * initServerFromDebPreferences call.
     */
    public void setDefaultServer(String server) {
        zl("PF: SE: ZD: CHANGING DEFAULT SERVER TO: " + server);
        DEFAULT_Z_SERVER_URL = server;
    }

    /**
     * Saves the flag as "ON"/"OFF", reselects the server from preferences, and turns verbose
     * logging on when debug is enabled; verbose logging is never turned off here.
     */
    public void setZDebugMode(boolean enable, boolean allowLogout) {
        zl("PF: SE: ZD: CHANGING (and storing) ZDEBUG TO: " + enable);
        ZDEBUG = enable;

        storeStringInPrefs(enable ? "ON" : "OFF", ZDEBUG_ENABLED_KEY);

        String previousDefaultServer = DEFAULT_Z_SERVER_URL;
        // May swap DEFAULT_Z_SERVER_URL, which is why the previous host is captured first and
        // compared afterwards.
        initServerFromDebPreferences();
        if (ZDEBUG) {
            Z_VERBOSE = true;
        }

        // Logout (without server request) if the server changed
        if (allowLogout && !previousDefaultServer.equals(DEFAULT_Z_SERVER_URL)) {
            zl("PF: SE: ZD: logout due to change of server on a ZDEBUG change.");
            logoutDefaultAccount(false);
        }
    }

    /**
     * The goTo helpers below all need LinphoneActivity; without it they only log, so callers get
     * no error and no navigation.
     */
    public void goToMenu() {
        if (LinphoneActivity.instance != null) {
            LinphoneActivity.instance().openOrCloseSideMenu(true);
        } else
            zl("FL: WARNING: goToMenu CAN'T BE PERFORMED CAUSE LinphoneActivity.instance IS NOT INSTANTIATED YET (why??)");
    }

    public void goToAbout() {
        if (LinphoneActivity.instance != null) {
            LinphoneActivity.instance().displayAbout();
            LinphoneActivity.instance().openOrCloseSideMenu(false);
        } else
            zl("FL: WARNING: goToAbout CAN'T BE PERFORMED CAUSE LinphoneActivity.instance IS NOT INSTANTIATED YET (why??)");
    }

    public void goToLogin() {
        if (LinphoneActivity.instance != null) {
            LinphoneActivity.instance().displayAssistant();
        } else
            zl("FL: WARNING: goToLogin CAN'T BE PERFORMED CAUSE LinphoneActivity.instance IS NOT INSTANTIATED YET (why??)");
    }

    public void goToSettings() {
        if (LinphoneActivity.instance != null) {
            LinphoneActivity.instance().displaySettings();
        } else
            zl("FL: WARNING: goToSettings CAN'T BE PERFORMED CAUSE LinphoneActivity.instance IS NOT INSTANTIATED YET (why??)");
    }

    /**
     * Reduces to !customize || ZDEBUG: the SIP address is shown in the stock app or in debug mode.
     */
    public boolean shouldShowSIPAddress() {
        return !customize || customize && ZDEBUG;
    }

    /**
     * Any non-empty stored value counts as already shown, and a read failure is printed and
     * treated as not shown, so the advice appears.
     */
    public static boolean shouldShowEnergyAdvice() {
        boolean shouldShow = false;
        try {
            // retrieveStringFromPrefs returns "" rather than null for a missing key or missing
            // preferences, so a fresh install reaches the true branch.
            String energyAdviceSeen = ZC().retrieveStringFromPrefs(ENERGY_ADVICE_SHOWN_KEY);

            if (energyAdviceSeen == null || energyAdviceSeen.compareTo("") == 0) {
                // NO energy advice has been shown so far
                shouldShow = true;
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP in shouldShowEnergyAdvice: " + e);
        }
        return shouldShow;
    }

    /**
     * Storing "" instead of "YES" resets the advice so shouldShowEnergyAdvice returns true again.
     */
    public static void setEnergyAdviceShown(boolean seen) {
        try {
            ZC().storeStringInPrefs(seen ? "YES" : "" , ENERGY_ADVICE_SHOWN_KEY);
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP in setEnergyAdviceShown: " + e);
        }
    }

    // Returns true if no request is recorded or the last one was more than 1 day ago
    public static boolean shouldAskEnergyPermission() {
        boolean shouldAsk = false;
        try {
            // Energy permission only is available on Android M+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                System.out.println("[zlog] EP: shouldAskEnergyPermission: returning FALSE cause this Android version is lower than M."); /*DEBUG*/
            } else {
                // Seconds since the epoch, stored as a decimal string under
                // LAST_ENERGY_PERMISSION_REQUESTED_KEY.
                Long now = System.currentTimeMillis()/1000;
                String lastTimeRequested = ZC().retrieveStringFromPrefs(LAST_ENERGY_PERMISSION_REQUESTED_KEY);

                final int timeBetweenRequests = 60 * 60 * 24; // in seconds (this is 1 day)
                if (lastTimeRequested == null || lastTimeRequested.compareTo("") == 0) {
                    // No record 'LAST_ENERGY_PERMISSION_REQUESTED_KEY' stored yet, so must ask for this permission for first time
                    System.out.println("[zlog] EP: shouldAskEnergyPermission: returning true cause no related record is stored"); /*DEBUG*/
                    // Each call that returns true also records the current time, so asking this
                    // method counts as having asked the user and the next true is at least a day
                    // away.
                    ZC().storeStringInPrefs(now.toString(), LAST_ENERGY_PERMISSION_REQUESTED_KEY);
                    shouldAsk = true;
                } else {
                    // Check if timeBetweenRequests has passed since last request or not
                    int lastTimeRequestedInt = Integer.parseInt(lastTimeRequested);
                    // Example: stored 1000 and now 87401 gives 86401 seconds, which exceeds 86400,
                    // so the method returns true and stores 87401; at exactly 86400 it still
                    // returns false.
                    long secondsSinceLastRequest = now - lastTimeRequestedInt ;
                    if (secondsSinceLastRequest > timeBetweenRequests) {
                        System.out.println("[zlog] EP: shouldAskEnergyPermission: returning TRUE cause enough time (at least "+timeBetweenRequests+" seconds) has passed since the last time it was required. SecondsSinceLastRequest: " + secondsSinceLastRequest); /*DEBUG*/
                        ZC().storeStringInPrefs(now.toString(), LAST_ENERGY_PERMISSION_REQUESTED_KEY);
                        shouldAsk = true;
                    } else {
                        System.out.println("[zlog] EP: shouldAskEnergyPermission: returning FALSE cause it has NOT passed enough time (at least "+timeBetweenRequests+" seconds) since the last time it was required. SecondsSinceLastRequest: " + secondsSinceLastRequest); /*DEBUG*/
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("[zlog] EP: EXCEP in shouldAskEnergyPermission: " + e);
            System.out.println("[zlog] EP: shouldAskEnergyPermission: returning true due to an exception to grant the permission is asked at least once.");
            // A parse or preference failure makes the method ask rather than never ask; nothing is
            // stored on this path, so it keeps returning true while the failure lasts.
            shouldAsk = true;
        }

        return shouldAsk;
    }


    /**
     * Shows a full-screen, title-less dialog from R.layout.dialog with the text put into
     * R.id.customText; the window type lets it appear over other apps, which Android only permits
     * with the draw-over-apps permission.
     */
    public void displayDialog(String text, Context ctxt){

        int LAYOUT_FLAG;
        // Android O replaced TYPE_PHONE with TYPE_APPLICATION_OVERLAY for windows shown over other
        // apps, so the type depends on the running version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        Dialog dialog = new Dialog(ctxt);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setType(LAYOUT_FLAG);

        TextView customText = dialog.findViewById(R.id.customText);
        customText.setText(text);

        dialog.show();
    }

    /**
     * Convenience overload that labels the single button with the localized R.string.z_ok.
     */
    public void showDialogMessage(String title, String msg, Context ctxt) {
        showDialogMessage(title, msg, ctxt.getString(R.string.z_ok), ctxt);
    }

    /**
     * ctxt is only used by the other overload for the button label; the dialog itself is built on
     * whatever activity getPossibleRunningActivity returns, because an AlertDialog needs an
     * activity window.
     */
    public void showDialogMessage(String title, String msg, String btnTitle, Context ctxt) {

        Activity runningActivity = getPossibleRunningActivity();

        if (runningActivity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(runningActivity);
            // Not cancelable, so only the neutral button closes it; the null listener just lets
            // the default dismissal happen.
            builder.setTitle(title)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNeutralButton(btnTitle, null)
                    .show();
        } else {
            zl("ERROR in showDialogMessage: can get running activity, Msg won't be shown.");
        }
    }

    /**
     * duration is in seconds when above 1; otherwise it is passed straight to Toast as its length
     * constant, where 0 is LENGTH_SHORT and 1 is LENGTH_LONG.
     */
    public void showLongToast(final String message, int duration, final Context ctxt) {
        try {
            if (duration > 1) {
                // If duration is to high, the Toast will be shown sequentially
                final Toast tag = Toast.makeText(ctxt, message, Toast.LENGTH_SHORT);
                tag.setGravity(Gravity.CENTER, 0, 200);
                tag.show();

                // CountDownTimer calls onTick at start and then about once a second, queuing one
                // short toast each time, and onFinish shows the first toast again; for duration 2
                // that is a 2000 ms timer queuing several toasts back to back.
                new CountDownTimer(duration * 1000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        Toast toast = Toast.makeText(ctxt, message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 200);
                        toast.show();
                    }

                    public void onFinish() {
                        tag.show();
                    }
                }.start();
            } else {
                Toast.makeText(ctxt, message, duration).show();
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP showing long toast. " + e);
        }
    }

    /**
     * Logging helper used throughout; output goes to standard output and only appears when the
     * static Z_VERBOSE is true.
     */
    public void zl(String msg) {
        if (Z_VERBOSE) {
            System.out.println("[ZLOG] " + msg);
        }
    }

    /**
     * true opens a full-screen progress dialog over the live activity with a semi-transparent
     * R.color.colorG background and the R.layout.progress_dialog content; false dismisses the one
     * held in progress.
     */
    public void showLoading(boolean show) {
        try {
            zl("FL: showLoading set to " + (show?1:0));
            if (show) {
                CharSequence message = null;
                Activity ctx = getPossibleRunningActivity();
                if (ctx == null) {
                    zl("showLoading can't be called now, no instance ready to show msg.");
                } else {
                    try {
                        // The message is null because the text comes from the custom content view
                        // set below.
                        progress = ProgressDialog.show(ctx,null,message);
                    } catch (Exception e) {
                        zl("EXCEP in showLoading. " + e);
                    }

                    // Alpha 200 of 255 keeps the screen behind partly visible through the
                    // backdrop.
                    Drawable d = new ColorDrawable(ContextCompat.getColor(ctx, R.color.colorG));
                    d.setAlpha(200);
                    progress.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                    progress.getWindow().setBackgroundDrawable(d);

                    progress.setContentView(R.layout.progress_dialog);
                    progress.show();
                }
            } else {
                if (progress != null) {
                    progress.dismiss();
                }
            }
        } catch (Exception e) {
            // Any failure while building the dialog dismisses whatever is held in progress, so a
            // half-built dialog does not stay on screen.
            zl("EXCEP in showLoading. Dismissing progress for security. " + e);
            if (progress != null) {
                progress.dismiss();
            }
        }

    }

    /**
     * Returns "-" when no activity gives access to resources, so callers always get a non-null
     * string to display.
     */
    public String zLocalize(int stringId) {

        String localized;
        if (getAppResources() != null) {
            localized = getAppResources().getString(stringId);
        } else {
            zl("ERROR: zLocalize: CAN'T GET RESOURCES TO LOCALIZE, LinphoneActivity/AssistantActivity instances are not initialized yet.");
            localized = "-";
        }

        return localized;
    }

    /**
     * Checks LinphoneActivity first, then the assistant, then the call screen, and returns null
     * when none of them exists.
     */
    public Resources getAppResources() {
        Resources resources;
        if (LinphoneActivity.isInstanciated()) {
            resources = LinphoneActivity.instance().getResources();
        } else if (AssistantActivity.instance() != null) {
            resources = AssistantActivity.instance().getApplicationContext().getResources();
        } else if (CallActivity.instance() != null) {
            resources = CallActivity.instance().getApplicationContext().getResources();
        } else {
            zl("ERROR: getAppResources: CAN'T GET RESOURCES, LinphoneActivity/AssistantActivity instances are not initialized yet.");
            resources = null;
        }
        return resources;
    }

    // Returns null if no activity is running, so a message may not appear on any UI
    public Activity getPossibleRunningActivity() {
        // The assistant is checked first, so dialogs go to the login flow when it is open even if
        // the main activity also exists.
        try {
            if (AssistantActivity.instance() != null) {
                return AssistantActivity.instance();
            }
            if (LinphoneActivity.isInstanciated()) {
                return LinphoneActivity.instance();
            }
            if (CallActivity.isInstanciated()) {
                return CallActivity.instance();
            }
            if (CallIncomingActivity.isInstanciated()) {
                return CallIncomingActivity.instance();
            }
        } catch (Exception e) {
            System.out.println("EXCEP in getPossibleRunningActivity: " + e);
        }
        System.out.println("(!) NOT ACTIVITY FOUND IN getPossibleRunningActivity. A msg will be possibly not shown (see show_ methods).");
        return null;
    }

    public String getForgotPwdURL(){
        return "https://" + DEFAULT_Z_SERVER_URL + ":4003/forgotpass.html";
    }

    /**
     * Same host and fixed port as getForgotPwdURL, pointing at a PDF of the terms.
     */
    public String getTermsSiteURL() {
        return "https://" + DEFAULT_Z_SERVER_URL + ":4003/res/AppTermsOfUse.pdf";
    }

    public String getFAQURL(){
        // The page name ends in a two-letter language code from getLocallySupportedLang, so each
        // supported language has its own page.
        String FAQURL = "https://www.vendor.example/faq-intercom-" + getLocallySupportedLang();
        zl("FAQURL: " + FAQURL);
        return FAQURL;
    }

    /**
     * Example: a device language of "de" is kept, while "pt" falls back to "en"; only the seven
     * listed codes are ever returned.
     */
    public String getLocallySupportedLang() {
        String deviceLang = Locale.getDefault().getLanguage();

        // The supported langs in app should always be included below
        if (!deviceLang.equals("en") && !deviceLang.equals("es") && !deviceLang.equals("de") &&
                !deviceLang.equals("fr") && !deviceLang.equals("it") && !deviceLang.equals("ru") &&
                !deviceLang.equals("sv")) {
            deviceLang = "en";
        }

        return deviceLang;
    }

    /**
     * Empty body, so calls to it have no effect.
     */
    public void traceHistoryLog() {}

    // Removes the last history log (and the next one too if it has the same timestamp)
    public void fixLogsAfter20388Issue() {
        // Removes the first entry of the core's call log, plus the second when both share a
        // timestamp, but skips the removal when the first entry is older than the one removed last
        // time; every failure is logged and swallowed.
        try {
            zl("HI: TL: ____________TRYING TO REMOVE LAST LOG (20038/20338)_______________");

            if (LinphoneManager.isInstanciated() && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                // Arrays.asList wraps the array returned at this moment, so removing logs from the
                // core below does not change the indexes read from this list.
                List<LinphoneCallLog> mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());

                int initialListSize = mLogs.size();
                if (initialListSize > 0) {
                    zl("HI: TL: PRE-HISTORY STATUS:");

                    LinphoneCallLog firstLog = mLogs.get(0);
                    long timestampFirstLog = firstLog.getTimestamp();

                    // Only remove it if it isn't older than the last removed log
                    if ((timestampFirstLog - timestampOfLastRemovedLog) >= 0) {
                        // Recorded before removal so that a later call whose first entry is older
                        // than this one leaves the history alone; example: after removing a log
                        // stamped 500, a first entry stamped 400 is kept, while one stamped 500 or
                        // later is removed.
                        timestampOfLastRemovedLog = timestampFirstLog;
                        long timestampSecondLog = 0;

                        LinphoneCallLog secondLog = mLogs.get(0);
                        if (initialListSize > 1) {
                            secondLog = mLogs.get(1);
                            timestampSecondLog = secondLog.getTimestamp();
                        }

                        zl("HI: TL:    =======> (20038/20338) REMOVING LAST LOG (0): " + firstLog.toString());
                        LinphoneManager.getLc().removeCallLog(firstLog);

                        if (initialListSize > 1) {
                            zl("HI: TL:    =======> (20038/20338) Checking next log (1) to remove also possible duplications (20077/20096))");
                            // Two entries with the same timestamp count as one duplicated call, so
                            // both go.
                            if (timestampSecondLog == timestampFirstLog) {
                                zl("HI: TL:    =======> (20038/20338) Removing next log (1) due to duplication (20077/20096)): " + secondLog.toString());
                                LinphoneManager.getLc().removeCallLog(secondLog);
                            } else {
                                zl("HI: TL:    =======> (20038/20338) Not removing next log (1) cause it has different timestamp than just removed one(20077/20096))");
                            }
                        } else {
                            zl("HI: TL:    =======> (20038/20338) There was only 1 element at list, it's not necessary to check 20077/20096");
                        }

                        zl("HI: TL: POST-HISTORY STATUS:");
                    } else {
                        zl("HI: TL: ****> CANCELING THIS LOG FIX CAUSE A POSTERIOR LOG WAS JUST REMOVED BEFORE. (timestampFirstLog (" + timestampFirstLog + ") - timestampOfLastRemovedLog (" + timestampOfLastRemovedLog + ") < 0)");
                    }

                } else {
                    zl("HI: TL: empty list, no log was necessary to remove. (20038/20338)");
                }
            } else {
                zl("HI: TL: can't remove logs, not manager or LC not instantiated");
            }
        } catch (Exception e) {
            zl("EXCEP HI: TL: removing last log (20038/20388)");
        }
    }


    // Removes the history logs without call id
    public void removeRedundantLogs() {
        // Deletes every call-log entry whose call id is null; entries with an id are kept.
        try {
            zl("RL: ____________TRYING TO REMOVE REDUNDANT LOGS_______________");

            if (LinphoneManager.isInstanciated() && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
                List<LinphoneCallLog> mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());

                int initialListSize = mLogs.size();
                if (initialListSize > 0) {
                    zl("RL: PRE-HISTORY STATUS:");

                    // Iterates the snapshot taken above, so deleting an entry from the core does
                    // not skip the next one.
                    for (int n = 0; n < initialListSize; n++) {
                        LinphoneCallLog log = mLogs.get(n);

                        if ((log.getCallId() == null)) {
                            zl("RL: Removing log: " + n);
                            LinphoneManager.getLc().removeCallLog(log);
                        }
                    }

                    zl("HI: TL: POST-HISTORY STATUS:");

                } else {
                    zl("RL: empty list, no log was necessary to remove. (20038/20338)");
                }
            } else {
                zl("RL: can't remove logs, not manager or LC not instantiated");
            }
        } catch (Exception e) {
            zl("EXCEP HI: TL: removing last log (20038/20388)");
        }
    }

    /**
     * Stops the running LinphoneService and asks LinphoneActivity to start it again; it does
     * nothing unless the activity exists and the service reports both ready and instantiated.
     */
    public void restartService() {
        try {
            zl("RS: TRYING TO RESTART SERVICE.");
            if (LinphoneActivity.isInstanciated()) {
                zl("RS: Trying to stop service first.");
                if (LinphoneService.isReady()) {
                    if (LinphoneService.isInstantiated()) {
                        LinphoneService.instance().stopSelf();
                        zl("RS: Trying to start service now.");
                        // Started with an explicit Intent whose action is ACTION_MAIN and whose
                        // class is LinphoneService.
                        LinphoneActivity.instance().startService(new Intent(Intent.ACTION_MAIN).setClass(LinphoneActivity.instance(), LinphoneService.class));
                    } else {
                        zl("RS: Can't stop service cause it's not instantiated");
                    }
                } else {
                    zl("RS: Can't stop service cause it's not ready/running");
                }
            } else {
                zl("RS: Can't restart service cause LinphoneActivity is not instantiated");
            }
        } catch (Exception e) {
            zl("EXCEP restarting service: " + e);
        }
    }

    /**
     * Requests the Firebase push token and sends it to the server or stores it.
     * @param sentToServer If server request code should be performed or not
     */
    public void forcePushTokenReceptionFromGooglePostQ(final boolean sentToServer) {
            zl("[Q] Firebase Push token. forcePushTokenReceptionFromGooglePostQ2 check Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
            // Runs only on Android P and later; on older versions the method does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                zl("[Q] Firebase Push token. forcePushTokenReceptionFromGooglePostQ2 run");
                // The token arrives asynchronously on the Firebase completion callback, so the
                // method returns before anything is sent or stored.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            zl("[Q] (!) Firebase Push token. forcePushTokenReceptionFromGooglePostQ2: FAILING RETRIEVING PUSH TOKEN.");
                            String excep = task.getException().toString();
                            zl("[Q] (!) Firebase Push token. forcePushTokenReceptionFromGooglePostQ2: EXCEP: " + excep);
                        } else {
                            // On success the token is either sent to the server or saved locally,
                            // depending on sentToServer.
                            String newToken = task.getResult().getToken();

                            zl("[Q] Firebase Push token. forcePushTokenReceptionFromGooglePostQ2 onSuccess: " + newToken);

                            Log.e("newToken", newToken);

                            if (sentToServer) {
                                zl("[Q] Firebase Push token. forcePushTokenReceptionFromGooglePostQ2 SENDING TO SERVER: " + newToken);
                                comm.requestPushkitTokenSentToServer(newToken);
                            } else {
                                // The first token seen while no token is stored also becomes the
                                // stored UUID; later tokens only replace the stored token.
                                if (comm.getStoredPushkitToken().equals("")) {
                                    zl("[Q] Firebase Push token. forcePushTokenReceptionFromGooglePostQ2 STORING UUID: " + newToken);
                                    comm.storeUUID(newToken);
                                }

                                zl("[Q] Firebase Push token. forcePushTokenReceptionFromGooglePostQ2 STORING TOKEN: " + newToken);
                                comm.storePushkitToken(newToken);
                            }
                        }
                    }
                });
            }
    }

    /**
     * Returns true only when the live activity's configuration reports night mode yes; no
     * activity, night mode no or an undefined mode all give false.
     */
    public boolean isDarkModeActive(){

        boolean darkModeActive = false;
        if(getPossibleRunningActivity() == null){
            System.out.println("Can't check if Night mode is active, getPossibleRunningActivity() returns null");
            darkModeActive = false;
        }else {

            // Masking uiMode with UI_MODE_NIGHT_MASK keeps only the night bits, so the switch sees
            // NIGHT_NO, NIGHT_YES or NIGHT_UNDEFINED.
            int currentNightMode = getPossibleRunningActivity().getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    System.out.println("Night mode is not active on device");
                    darkModeActive = false;
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme
                    System.out.println("Night mode IS active on device");
                    darkModeActive = true;
                    break;
                default:
                    break;
            }
            System.out.println("Can't check if Night mode is active, problem with configuration.");
        }

        return darkModeActive;
    }

    /**
     * Writes are dropped, with only a log line, when no preferences file can be opened yet.
     */
    public void storeStringInPrefs(String text, String key) {
        zl("PF: storeStringInPrefs: Trying to set a value in pref with key: " + key);

        if(getZPrefs() != null) {
            SharedPreferences.Editor editor = getZPrefs().edit();
            editor.putString(key, text);
            // commit writes synchronously and reports success, so a value read back right after
            // this call sees the new text.
            boolean success = editor.commit();
            zl("PF: storeStringInPrefs: " + (success?"SUCCESS":"FAIL"));
        } else {
            zl("(!!!) ERROR in storeStringInPrefs. PF: getZPrefs() IS null --> CAN NOT STORE ANY TEXT IN KEY: " + key);
        }
    }

    /**
     * Never returns null: a missing key or unavailable preferences both give "", so callers cannot
     * tell the two apart.
     */
    public String retrieveStringFromPrefs(String key) {
        zl("PF: retrieveStringFromPrefs: Trying to retrieve pref with key: " + key);
        String value = "";

        if(getZPrefs() != null) {
            value = getZPrefs().getString(key, null);
            if (value != null) {
                zl("PF: retrieveStringFromPrefs: Value retrieved for key " + key);
            } else {
                zl("PF: retrieveStringFromPrefs: WARNING: no field found in deb preferences in key: " + key);
                value = "";
            }
        }

        return value;
    }

    /**
     * Same behaviour as storeStringInPrefs but for ints, and also written synchronously with
     * commit.
     */
    public void storeIntInPrefs(int number, String key) {
        zl("PF: storeIntInPrefs: Trying to set " + number + " in pref with key: " + key);

        if(getZPrefs() != null) {
            SharedPreferences.Editor editor = getZPrefs().edit();
            editor.putInt(key, number);
            boolean success = editor.commit();
            zl("PF: storeIntInPrefs: " + (success?"SUCCESS":"FAIL"));
        } else {
            zl("(!!!) ERROR in storeIntInPrefs. PF: getZPrefs() IS null --> CAN NOT STORE ANY NUMBER IN KEY: " + key);
        }
    }

    /**
     * Returns -1000 both when the key is absent and when preferences are unavailable; the advice
     * counters below treat -1000 as zero.
     */
    public int retrieveIntFromPrefs(String key) {
        zl("PF: retrieveIntFromPrefs: Trying to retrieve pref with key: " + key);
        int value = -1000; // this is a dump value that represents no stored field found

        if(getZPrefs() != null) {
            // The default passed in is the -1000 marker, so an absent key comes back as -1000.
            value = getZPrefs().getInt(key, value);
            if (value != -1000) {
                zl("PF: retrieveIntFromPrefs: Value retrieved for key " + key + " : " + value);
            } else {
                zl("PF: retrieveIntFromPrefs: WARNING: no field found in deb preferences in key: " + key);
            }
        }

        return value;
    }

    /**
     * Opens DEBUG_PREFS_FILE in MODE_PRIVATE from whichever Context exists; both branches name the
     * same file in the same app, so the stored data is the same either way.
     */
    private void initZPrefs() {
        // The incoming-call activity is preferred while a call is ringing, when it may be the only
        // component available.
        if (CallIncomingActivity.isInstanciated()) {
            zl("PF: (!) WARNING: 20434, zPrefs will be initialized with using incomingCallActivity instead of LinphoneService.instance() cause there's a incoming call in progress.");
            zPrefs = CallIncomingActivity.instance().getSharedPreferences(DEBUG_PREFS_FILE, Context.MODE_PRIVATE);
        } else if (LinphoneService.isInstantiated()) {
            zPrefs = LinphoneService.instance().getSharedPreferences(DEBUG_PREFS_FILE, Context.MODE_PRIVATE);
            zl("PF: zPrefs initialized with LinphoneService.instance()");
        } else {
            zl("PF: (!) WARNING, zPrefs can not be initialized cause LinphoneService.instance() is null");
        }
    }

    /**
     * Returns the cached preferences, trying once to open them if they are not cached yet; returns
     * null only when neither the incoming-call activity nor the service exists.
     */
    public SharedPreferences getZPrefs() {
        SharedPreferences zPrefs;

        if(this.zPrefs != null) {
            zPrefs = this.zPrefs;
        } else {
            initZPrefs();
            if(this.zPrefs != null) {
                zPrefs = this.zPrefs;
            } else {
                zl("WARNING, zPrefs can not be OBTAINED cause context can not be determined. Null will be returned-");
                zPrefs = null;
            }
        }

        return zPrefs;
    }

    /**
     * Restores the debug mode saved by setZDebugMode; it is called from the constructor, so it
     * also decides the server at startup.
     */
    public void initZDebugModeFromDebPreferences() {
        zl("ZD: initZDebugModeFromDebPreferences");

        String storedZDebug = retrieveStringFromPrefs(ZDEBUG_ENABLED_KEY);

        // retrieveStringFromPrefs never returns null, so this branch always runs; a missing key
        // gives "", which counts as OFF, and setZDebugMode then stores "OFF" for it.
        if (storedZDebug != null) {
            boolean ZDebEnabled = storedZDebug.equals("ON");
            zl("PF: ZD: initZDebugModeFromDebPreferences stored ZDEBUG found: " + storedZDebug);
            setZDebugMode(ZDebEnabled, false);
        } else {
            zl("PF: ZD: initZDebugModeFromDebPreferences stored ZDEBUG NOT found, (ZDEBUG WILL SET TO THE DEFAULT VALUE (usually = NO) (?)).");
        }
    }

    /**
     * Selects the server host: the stored debug server when debug mode is on and one is stored,
     * otherwise PROD_URL.
     */
    public void initServerFromDebPreferences() {
        zl("PF: initServerFromDebPreferences");
        try {
            // Example: ZDEBUG true and a stored host gives that host; ZDEBUG false gives PROD_URL
            // even if a debug host is stored, and ZDEBUG true with nothing stored also gives
            // PROD_URL.
            if (ZDEBUG && !retrieveStringFromPrefs(PREFERRED_DEBUG_SERVER_KEY).equals("")) {
                setDefaultServer(retrieveStringFromPrefs(PREFERRED_DEBUG_SERVER_KEY));
                zl("PF: initServerFromDebPreferences. Success. Init with: " + DEFAULT_Z_SERVER_URL);
            } else {
                if (!ZDEBUG) {
                    zl("PF: initServerFromDebPreferences: ZDEBUG is not enabled (or it was set to false by default and can't be obtained yet). " +
                            "PROD SERVER SET.");
                    setDefaultServer(PROD_URL);
                } else if (retrieveStringFromPrefs(PREFERRED_DEBUG_SERVER_KEY).equals("")) {
                    zl("PF: initServerFromDebPreferences. Fail. Empty server prefs. PROD SERVER SET");
                    setDefaultServer(PROD_URL);
                }
            }
        } catch (Exception e) {
            zl("Excep en initServerFromDebPreferences: " + e);
        }
    }

    // Logins the app as the specified user.
    public boolean login(final String username, final String pwd) {
        // Returns true once the login has been scheduled, not when it succeeds; without an
        // assistant instance nothing is scheduled and false is returned.
        boolean started;
        if (AssistantActivity.instance() == null) {
            zl("FL: WARNING: CAN'T PERFORM A LOGIN DUE TO A NULL ASSISTAN. USERNAME: " + username);
            started = false;
        } else {
            goToLogin();
            // The 500 ms delay gives the assistant screen opened by goToLogin time to appear
            // before genericLogIn is called on it.
            final Handler handler=new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zl("FL: Trying to log in programatically to user: " + username);
                    // The domain is built as host:port from the current DEFAULT_Z_SERVER_URL and
                    // DEFAULT_Z_PORT, read when the delayed task runs, so a server change in the
                    // meantime is picked up.
                    AssistantActivity.instance().genericLogIn(username,"",pwd, null,
                            DEFAULT_Z_SERVER_URL + ":" + ZC().DEFAULT_Z_PORT, DEFAULT_Z_TRANSPORT);
                }
            }, 500);
            started = true;
        }

        return started;
    }



    /**
     * @param withServerRequest If true, notifications are disabled on the server; otherwise the stored password is removed.
     */
    public void logoutDefaultAccount(boolean withServerRequest) {
        // Only in customized mode: either the server is told to stop sending notifications, or the
        // saved password is cleared locally; both paths allow the settings to be preconfigured
        // again.
        if(customize) {
            if (withServerRequest) {
                comm.requestEnableNotifsToServer(comm.getUserForHeader(), false); // Must send this flag in false in order to not receive calls anymore
            } else {
                removeStoredEncryptedPwd();
            }

            // Settings will be preconfigured again on the next login
            preconfigurationAllowed = true;
        }

        // For every proxy config:
        //  1) Disable registering
        //  2) Unpublish (publish expires set to 0)
        try
        {
            // Each proxy config stops registering and gets publish and register expiry set to 0;
            // edit() and done() bracket the changes so they are applied together.
            LinphoneCore lc = LinphoneManager.getLc();
            if (lc.getProxyConfigList().length > 0 ) {
                for (LinphoneProxyConfig prxCfg : lc.getProxyConfigList()) {
                    prxCfg.edit();
                    prxCfg.enableRegister(false);
                    prxCfg.enablePublish(true);
                    prxCfg.setPublishExpires(0);
                    prxCfg.pauseRegister();
                    prxCfg.setExpires(0);
                    prxCfg.done();
                }
            }
        }
        catch (Exception e) {
            zl("LG: EXCEP loging out in 4. (also fixing #20038 / #20388)? "+e);
        }

        // A second pass over indexes 0 to 9 through getProxyConfig, which returns null for indexes
        // that do not exist; the first exception ends the loop.
        int i=0;
        while (i<10) {
            try {
                zl("LG: RE: Trying to disable registering for account number " + i);
                LinphoneProxyConfig prxCfg = getProxyConfig(i);
                if (prxCfg != null) {
                    prxCfg.edit();
                    prxCfg.enableRegister(false);
                    prxCfg.done();
                    zl("LG: RE: Disabled registering for account number " + i);
                } else {
                    zl("LG: RE: Canceled disabling registering for account number " + i + " (it doesn't exist)");
                }
                i++;
            } catch (Exception e) {
                zl("LG: RE: EXCEP disabling registering for account number n: " + e);
                break;
            }
        }
        // Remove proxy config
        try {
            // Removes the default account first, then the loops below remove whatever accounts
            // remain.
            zl("LG: Trying to logout default account. It index: " + LinphonePreferences.instance().getDefaultAccountIndex());
            LinphonePreferences.instance().deleteAccount(LinphonePreferences.instance().getDefaultAccountIndex());
        } catch (Exception e) {
            zl("LG: EXCEP loging out in 1. (fixing #20038 / #20388)? "+e);
        }

        try {
            // Cleanup remaining possible accounts
            for (int j = 0; j < 10; j++) { //10 is an arbitrary quantity bigger than the maximum number of accounts
                zl("LG: Reiterating logout default account. It: " + j);
                // Always deletes index 0, ten times in a row, so each deletion moves the next
                // account into that slot.
                LinphonePreferences.instance().deleteAccount(0);
            }

            // The list is read after the deletions above, so it only holds accounts that are still
            // present.
            LinphoneProxyConfig[] prxCfgs = LinphonePreferences.instance().getLc().getProxyConfigList();
            for (int k = 0; k < prxCfgs.length; k++) {
                zl("LG: Trying to logout possible undesired account : " + k);
                LinphonePreferences.instance().deleteAccount(k);
            }


        } catch (Exception e) {
            zl("LG: EXCEP loging out in 2. (fixing #20038 / #20388)? "+e);
        }

        // Remove authentication info otherwise it won't work for a new login
        try {
            // Leftover auth info would otherwise be reused by the core when the next account logs
            // in, so each entry is removed.
            if (LinphoneManager.isInstanciated()
            && LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null
            && LinphoneManager.getLc().getAuthInfosList() != null) {
                for (i = LinphoneManager.getLc().getAuthInfosList().length - 1; i >= 0; i--) { // from the end, as each removal shortens the list
                    zl("LG: RE: Trying to remove remaining Authinfo number (if still exists) (#20038 / #20388)" + i);
                    if (LinphoneManager.getLc().getAuthInfosList()[i] != null) {
                        zl("LG: (#20038 / #20388) Trying to remove possible Authinfo: " + i);
                        LinphoneManager.getLc().removeAuthInfo(LinphoneManager.getLc().getAuthInfosList()[i]);
                    }
                }
            } else {
                zl("LG: can't remove possible remaining Authinfo. Instances are null or Authinfo list is empty. (#20038 / #20388)");
            }
        } catch (Exception e) {
            zl("LG: RE: (#20038 / #20388) EXCEP Trying remove possible remaining Authinfo; " + e);
        }

        // Reopens settings and refreshes the account list so the screen no longer shows the
        // removed account.
        try {
            if (LinphoneActivity.isInstanciated()) {
                LinphoneActivity.instance().displaySettings();
                LinphoneActivity.instance().refreshAccounts();
            } else {
                zl("LG: A8: ? WARNING: logoutDefaultAccount: Some possibly expendable steps can be done cause LinphoneActivity is not instanciated yet");
            }
        } catch (Exception e) {
            zl("LG: EXCEP loging out in 4. (also fixing #20038 / #20388)? "+e);
        }

        // Only logs when LinphoneActivity is missing; the service is not stopped here.
        try {
            if (!LinphoneActivity.isInstanciated()) {
                zl("[Zlog] (on logoutDefaultAccount) LG: RE: CANCEL STOP SERVICE AFTER A LOGOUT CAUSE LINPHONE ACTIVITY IS NOT INSTANTIATED  (20038 / 20388)");
            }
        } catch (Exception e) {
            zl("[Zlog] (on logoutDefaultAccount) LG: RE: EXCEP TRYING TO STOP SERVICE AFTER A LOGOUT  TO AVOID 20038 / 20388" + e);
        }

    }

    /**
     * Returns null for a negative or too large index, for a destroyed core and on any exception,
     * so callers only need a null check.
     */
    public LinphoneProxyConfig getProxyConfig(int index) {
        LinphoneProxyConfig config = null;
        try {
            if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null){
                LinphoneProxyConfig[] prxCfgs = LinphoneManager.getLcIfManagerNotDestroyedOrNull().getProxyConfigList();

                if(prxCfgs != null) {
                    if (index >= 0 && index < prxCfgs.length) {
                        config = prxCfgs[index];
                    }
                }
            }
        }catch(Exception e){
            zl("EXCEP in getProxyConfig. number "+ index + " exc: " + e);
        }

        return config;
    }

    /**
     * @param considerLastLoggedInThisSession If true, this function will return the username from the last session performed in this program execution instead of empty string when default proxy is null.
     */
    public String getDefaultAccountUsername(boolean considerLastLoggedInThisSession) {
        // Unlike getProxyConfig this reads the core without a null guard.
        LinphoneProxyConfig proxy = LinphoneManager.getLc().getDefaultProxyConfig();
        String username;

        if(proxy == null) {
            if(considerLastLoggedInThisSession) {
                zl("(watching 28126) A8: WARNING: CAN'T GET DEFAULT USERNAME DUE TO A NULL PROXY. LAST LOGED USERNAME WILL BE RETURNED: " + lastTriedUsernameInThisSession);
                username = lastTriedUsernameInThisSession;
            } else {
                zl("(watching 28126) A8:  WARNING: CAN'T GET DEFAULT USERNAME DUE TO A NULL PROXY. EMPTY USERNAME WILL BE RETURNED (lastTriedUsernameInThisSession not considered)");
                username = "";
            }
        } else {
            // The username is taken from the proxy's address string; the session fallbacks are
            // used only when no default proxy exists.
            username = LinphoneUtils.getUsernameFromAddress(proxy.getAddress().asString());
            zl("(watching 28126) GETTING DEFAULT USERNAME:" + username);
        }
        return username;
    }

    //Assumes that there's only valid credential in device
    public String getAuthString() {
        // Result order: password from the auth info matching the default proxy's user, realm and
        // domain; else lastTriedPwdInThisSession if not empty; else "". A null password from the
        // auth info gives "" without trying the session value.
        String password = "";

        try {
            LinphoneProxyConfig prxCfg = LinphoneManager.getLcIfManagerNotDestroyedOrNull().getDefaultProxyConfig();
            if (prxCfg == null) {
                if (lastTriedPwdInThisSession.compareTo("") != 0) {
                    zl("FL: *** WARNING: CAN'T GET AUTH STRING DUE TO A NULL PROXY. lastTriedPwdInThisSession WILL BE RETURNED.");
                    password = lastTriedPwdInThisSession;
                } else {
                    zl("FL: *** WARNING: NO PASS GET IN ANY WAY. EMPTY PASS WILL BE RETURNED.");
                }
            } else {
                // The identity string is parsed into an address to get its user and domain parts
                // for the auth-info lookup.
                LinphoneAddress addr = LinphoneCoreFactory.instance().createLinphoneAddress(prxCfg.getIdentity());
                String username = addr.getUserName();
                String domain = addr.getDomain();
                String realmS = prxCfg.getRealm();

                // findAuthInfo can return null when no stored credential matches these three
                // values; then password stays "".
                LinphoneAuthInfo authInfo = LinphoneManager.getLc().findAuthInfo(username, prxCfg.getRealm(), domain);
                zl("FL: getAuthString: Trying to get authstring for default proxy config (" + username + " , " + domain + " , realm: " + realmS + ")");
                password = "";

                if (authInfo != null) {
                    password = authInfo.getPassword();
                }

                if (password == null) {
                    zl("FL: *** WARNING: NOT-NULL PROXY BUT WITH AUTH-INFO/PWD NULL. EMPTY PASS WILL BE RETURNED.");
                    password = "";
                } else if (password.compareTo("") == 0){

                    // An empty stored password falls back to the session password, which covers
                    // the case where the core holds auth info without a password.
                    if(lastTriedPwdInThisSession.compareTo("") != 0){
                        zl("FL: *** WARNING: CAN'T GET PASS FROM NOT-NULL PROXY BUT WITH AUTH-INFO/PWD NULL. lastTriedPwdInThisSession WILL BE RETURNED.");
                        password = lastTriedPwdInThisSession;
                    }else{
                        zl("FL: *** WARNING: NOT-NULL PROXY BUT WITH AUTH-INFO/PWD NULL, AND NO PASS GET IN ANY WAY. EMPTY PASS WILL BE RETURNED.");
                    }
                }
            }
        } catch (LinphoneCoreException e) {
            zl("FL: *** WARNING: EXCEPTION GETTING PASS. (empty pass will be returned). " + e);
            Log.e(e);
            password = "";
        }
        return password;
    }

    /**
     * Used after a password change: logs out with the server request, then schedules a login with
     * the new credentials; if no assistant exists to log in through, the user is sent to the login
     * screen instead.
     */
    public void tryAutologin(String username, String pwd) {
        zl("logout from 3");
        // Logging out first removes the old account and auth info, which would otherwise make the
        // new login reuse stale credentials.
        logoutDefaultAccount(true);
        if (login(username, pwd)) {
            autoLoginInProgress = true;
            zl("FL TRYING AUTOLOGIN AFTER PWD CHANGE");
        } else {
            zl("FL: AUTOLOGIN AFTER PWD CHANGE CAN'T BE PERFORMED. REDIRECTING TO LOGIN VIEW TO DO IT MANUALLY.");
            goToLogin();
        }
    }

    /**
     * Resets the map to three doors with no known code; it runs in the constructor and wipes any
     * codes set through setDCodeToDoor.
     */
    public void initDCodes() {
        nonPersistentDCodes = new HashMap<String, String>();
        nonPersistentDCodes.put("1", ""); // "-1" is used to inform that the code hasn't been obtained yet
        nonPersistentDCodes.put("2", "");
        nonPersistentDCodes.put("3", "");
    }

    /**
     * Door numbers are stored as text, so door 2 is looked up under "2"; a door outside 1 to 3
     * with no code set returns null.
     */
    private String getDCode(int doorNumber) {
        String key = "" + doorNumber;
        return nonPersistentDCodes.get(key);
    }

    // It is public because it is used to map the door buttons on call ui
    public Map<String, String> getDCodes(){
        // Returns the live map, so changes made by the caller also change what openDoor and
        // isOpenableDoor see.
        return nonPersistentDCodes;
    }

    /**
     * Adds a new entry if the door number is not among the three created by initDCodes.
     */
    public void setDCodeToDoor(String code, int doorNumber) {
        String key = "" + doorNumber;
        nonPersistentDCodes.put(key, code);
    }

    /**
     * Sends the door's code as DTMF digits during the current call, highlighting the door button
     * until the sequence should be done; without a code it clears the highlight and shows why,
     * appending any error text from comm.
     */
    public void openDoor(final int doorNumb) {

        String DCode = getDCode(doorNumb);

        zl("FL: OP: Trying to open door " + doorNumb + " with code " + DCode);

        // An empty or missing code means the code was never obtained, so nothing is sent.
        if(DCode != null && !DCode.equals("")) {

            final String openDTMFCode = DCode;

            // A tap while a sequence is still being sent is ignored silently.
            if (!sendingDTMFAction) {
                LinphoneActivity.instance().displayCustomToast(zLocalize(R.string.z_opening_door), Toast.LENGTH_SHORT, true, true);
                sendingDTMFAction = true;
                if (CallActivity.instance() != null) {
                    CallActivity.instance().markAsSelectedDoor(true, doorNumb);
                }
                sendDTMFSequence(openDTMFCode);

                // Example: the code "1234" keeps the door highlighted for 4 × (100 + 150) = 1000
                // ms, while the digits themselves start at 0, 150, 300 and 450 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (CallActivity.instance() != null) {
                            CallActivity.instance().markAsSelectedDoor(false, doorNumb);
                        }
                    }
                }, openDTMFCode.length() * (TONE_DURATION + INTERVAL_BETWEEN_TONES)); // Note: It must consider the time required for sending every tone in sendDTMFSequence
            }

        } else {
            zl("ERROR: Not enough data to open door. Action won't be performed.");
            if (CallActivity.instance() != null) {
                CallActivity.instance().markAsSelectedDoor(false, doorNumb);
            }
            String msg = zLocalize(R.string.z_dcode_unavailable);
            if(comm.errorOnDoorCodesObtaining.compareTo("") != 0) {
                msg = msg + " " + comm.errorOnDoorCodesObtaining;
            }
            LinphoneActivity.instance().displayCustomToast(msg, 4);
        }
    }

    /**
     * Sends one digit, then schedules the rest of the string INTERVAL_BETWEEN_TONES ms later, so a
     * code of n digits spreads over n steps and the final empty call ends the sequence and clears
     * sendingDTMFAction.
     */
    private void sendDTMFSequence(final String sequence) {

        zl("OP: TRYING TO SEND DTMF SEQUENCE RECURSIVELY: " + sequence);

        // If the call ends partway through, the remaining digits are dropped and the else branch
        // resets the flag and warns the user.
        if (sequence.length() != 0 && LinphoneManager.getLc().isIncall()) {

            char digit = sequence.charAt(0);
            zl("OP: sending first DTMF digit of sub/sequence " + sequence + ": " + digit);
            sendDTMFDigit(digit);

            if (sequence.length() > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        sendDTMFSequence(sequence.substring(1));
                    }
                }, (INTERVAL_BETWEEN_TONES));
            }

        } else {
            // Clearing the flag here is what lets openDoor accept the next door tap.
            zl("OP: EMPTY SEQUENCE, END OF SEQUENCE PROCESS. (OR LC NOT IN CALL)");
            sendingDTMFAction = false;
            if (!LinphoneManager.getLc().isIncall()) {
                LinphoneActivity.instance().displayCustomToast(zLocalize(R.string.z_DTMF_sent_out_of_call), 10);
            }
        }
    }

    /**
     * sendDtmf sends the digit to the remote side and playDtmf plays it locally for TONE_DURATION
     * ms; a stopDtmf goes first so tones do not overlap.
     */
    private void sendDTMFDigit(char digit) {
        LinphoneManager.getLc().stopDtmf(); // stops any tone still playing
        if (LinphoneManager.getLc().isIncall()) {
            LinphoneManager.getLc().sendDtmf(digit);
            LinphoneManager.getLc().playDtmf(digit, TONE_DURATION);

        } else {
            if (CallActivity.instance() != null) {
                CallActivity.instance().displayCustomToast(zLocalize(R.string.z_DTMF_sent_out_of_call), 10);
            }
        }

        // The local tone is stopped again after TONE_DURATION ms, but only while still in a call.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (LinphoneManager.getLc().isIncall()) {
                    LinphoneManager.getLc().stopDtmf();
                }
            }
        }, TONE_DURATION);
    }

    /**
     * A door is openable when its code is non-null, non-empty and not the text "-1".
     */
    public boolean isOpenableDoor(int doorNumber) {
        String dCode = getDCode(doorNumber);
        return ((dCode != null) && !(dCode.equals(""))) && !(dCode.equals("-1"));
    }

    /**
     * Opens the dialog with the default description instead of an error message.
     */
    public void displayPwdChangeDialog(){
        displayPwdChangeDialog("");
    }

    /**
     * With an empty errorMsg and an existing dialog still showing, nothing is rebuilt once
     * recreatePwdDialogIfLost is false; an error message always rebuilds the dialog so the error
     * can be shown.
     */
    public void displayPwdChangeDialog(String errorMsg){
        if(pwdChgDialog != null && errorMsg.compareTo("") == 0) {
            if (pwdChgDialog.isShowing() && !recreatePwdDialogIfLost) {
                zl("FL: DISPLAYING PWD CHG DIALOG: There's already a pwd chg dialog being shown. No dialog won't be built."); /*DEBUG*/
                return;
            } else {
                zl("FL: There wass already an existing pwd chg dialog, but it wasn't being shown. A new dialog will be built.");
            }
        }
        recreatePwdDialogIfLost = false; // Avoid creating 2 dialogs sequentially

        zl("FL: DISPLAYING A NEW PWD CHG DIALOG");
        showingPwdChangeDialog = true;
        // The account creator is built here and passed to validatePwdChgFields, which does not use
        // it in the code shown.
        final LinphoneAccountCreator accountCreator = LinphoneCoreFactory.instance().createAccountCreator(LinphoneManager.getLc(), LinphonePreferences.instance().getXmlrpcUrl());

        AlertDialog.Builder aBuilder = new AlertDialog.Builder(AssistantActivity.instance());
        LayoutInflater inflater = AssistantActivity.instance().getLayoutInflater();

        final View layout = inflater.inflate(R.layout.z_new_password_and_mail_2, null);
        TextView headerOrError = layout.findViewById(R.id.chg_pwd_message);

        final EditText pass1 = layout.findViewById(R.id.password1);
        final EditText pass2 = layout.findViewById(R.id.password2);
        final EditText mail1 = layout.findViewById(R.id.mail1);
        final EditText mail2 = layout.findViewById(R.id.mail2);

        // Errors are shown in R.color.colorI in place of the header text, which otherwise uses
        // R.color.colorD.
        if (errorMsg != null && errorMsg.compareTo("") != 0) {
            if (getAppResources() != null) {
                headerOrError.setTextColor(getAppResources().getColor(R.color.colorI));
            }
            headerOrError.setText(errorMsg);
        } else {
            if (getAppResources() != null) {
                headerOrError.setTextColor(getAppResources().getColor(R.color.colorD));
            }
            headerOrError.setText(LinphoneManager.getInstance().getString(R.string.z_assistant_change_pwd_desc));
        }

        aBuilder.setCancelable(false);
        // AlertDialog buttons close the dialog on click, so a failed validation has to open a new
        // one through displayPwdChangeDialog with the error.
        aBuilder.setPositiveButton(R.string.z_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                validatePwdChgFields(pass1, pass2, mail1, mail2, accountCreator);
            }
        });
        aBuilder.setView(layout);

        // Pressing Enter or Done in the last field validates the same way as the OK button.
        mail2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event!= null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    validatePwdChgFields(pass1, pass2, mail1, mail2, accountCreator);
                }
                // Returning false lets the keyboard's default handling of the action continue.
                return false;
            }
        });

        // Any older dialog is dismissed before the new one is shown, so at most one is on screen.
        if (pwdChgDialog != null)
            pwdChgDialog.dismiss();
        pwdChgDialog = aBuilder.show();
    }

    // It requests confirmation pass for a special user in order to enable the debug mode
    public void requestSpecialUserPwd() {
        // The entered text is hashed with MD5 and compared to a fixed digest; a match turns debug
        // mode on, anything else turns it off, and both allow a logout if the server changes.
        zl("CU: DISPLAYING A SPECIAL USER DIALOG");
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(LinphoneActivity.instance());
        LayoutInflater inflater = LinphoneActivity.instance().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.z_special_user_pwd_request, null);
        final EditText pass = layout.findViewById(R.id.special_user_pwd);

        aBuilder.setPositiveButton(R.string.z_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                zl("CU: checkSpecialUser " + String.valueOf(pass) + " => " + MD5(pass.getText().toString()));
                LinphoneActivity.instance().hideKeyboard2();

                if (MD5(pass.getText().toString()).equals("8b9035807842a4e4dbe009f3f1478127")) { // This is a very simple protection only for debug mode (it is not intended to add security)
                    // Switching mode may change the server and log out, so settings and then the
                    // about screen are reopened to show the new state.
                    setZDebugMode(true, true);
                    goToSettings();
                    goToAbout();
                    ZC().showLongToast("(Debug mode)", 2, (LinphoneActivity.instance().getApplicationContext()));
                } else {
                    setZDebugMode(false, true);
                    goToSettings();
                    goToAbout();
                    ZC().showLongToast("Wrong pwd. App will continue in normal mode.", 2, (LinphoneActivity.instance().getApplicationContext()));
                }
            }
        });
        aBuilder.setView(layout);

        try {
            // The pwdChgDialog field also holds this dialog, so opening it closes any
            // password-change dialog and dismissPwdChgIfIsDisplayed would close this one.
            if(pwdChgDialog != null)
                pwdChgDialog.dismiss();
            pwdChgDialog = aBuilder.show();

        } catch(Exception e){
            zl("FL: Aparently controlled exception showing special user dialog. e: " + e);
        }
    }

    /**
     * Checks run in order and stop at the first failure, reopening the dialog with that error: any
     * field empty, passwords differ, mails differ, mail format invalid, new password equal to the
     * current one.
     */
    public void validatePwdChgFields(EditText pass1, EditText pass2, EditText mail1, EditText mail2, LinphoneAccountCreator accountCreator) {
        if (mail1 != null && mail2 != null && pass1 != null && pass2 != null) {
            // Empty text in any of the four fields gives the fill-all-fields error; null views
            // give the same error in the outer else.
            if ((pass1.getText().toString().compareTo("") != 0) && (pass2.getText().toString().compareTo("") != 0) && (mail1.getText().toString().compareTo("") != 0) && (mail2.getText().toString().compareTo("") != 0)) {
                if (pass1.getText().toString().compareTo(pass2.getText().toString()) != 0) {
                    displayPwdChangeDialog(zLocalize(R.string.z_distinct_pwds));
                } else {
                    if (mail1.getText().toString().compareTo(mail2.getText().toString()) != 0) {
                        displayPwdChangeDialog(zLocalize(R.string.z_distinct_mails));
                    } else {
                        if (!isValidEmail(mail1.getText().toString())) {
                            displayPwdChangeDialog(zLocalize(R.string.z_wrong_mail_format));
                        } else if (pass1.getText().toString().compareTo(getAuthString()) == 0) {
                            displayPwdChangeDialog(zLocalize(R.string.z_same_old_pwd));
                        } else {
                            // Everything is ok
                            if (AssistantActivity.instance() != null) {
                                AssistantActivity.instance().hideKeyboard();
                            }
                            // The username falls back to the last one tried in this session when
                            // no default proxy exists.
                            comm.requestPwdChangeToServer(getDefaultAccountUsername(true), getAuthString(), pass1.getText().toString(), mail1.getText().toString());
                        }
                    }
                }
            } else {
                displayPwdChangeDialog(zLocalize(R.string.z_fill_all_fields));
            }
        } else {
            displayPwdChangeDialog(zLocalize(R.string.z_fill_all_fields));
        }
    }

    /**
     * The flag is cleared even when no dialog is visible; the field is nulled only for a visible
     * dialog.
     */
    public void dismissPwdChgIfIsDisplayed() {
        showingPwdChangeDialog = false;

        if(pwdChgDialog != null && pwdChgDialog.isShowing()){
            zl("FL: DISMISSING PWD CHG DIALOG");
            pwdChgDialog.dismiss();
            pwdChgDialog = null;
        }
    }

    /**
     * Uses the Android Patterns.EMAIL_ADDRESS regular expression and rejects null or empty input
     * first.
     */
    private boolean isValidEmail(String mailAddress) {
        return !TextUtils.isEmpty(mailAddress) && Patterns.EMAIL_ADDRESS.matcher(mailAddress).matches();
    }

    // Applies the preconfigured preferences and codecs through the SettingsFragment listeners
    public void preconfigureZSettings(SettingsFragment settings){
        // Pushes fixed values through each preference's own change listener, as if the user had
        // changed it, so SettingsFragment applies and saves them by its usual route.
        if(preconfigurationAllowed) {
            zl("FL: PRECONFIGURING SETTINGS.");

            try {
                zl("FL: PRECONFIGURING VIDEO preferences.");
                // Most entries pass null as the Preference, so those listeners act only on the new
                // value; the preset, size and bandwidth entries pass their own Preference.
                settings.findPreference(settings.getString(R.string.pref_video_enable_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
                settings.findPreference(settings.getString(R.string.pref_video_initiate_call_with_video_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);
                settings.findPreference(settings.getString(R.string.pref_video_automatically_accept_video_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
                settings.findPreference(settings.getString(R.string.pref_video_preset_key)).getOnPreferenceChangeListener().onPreferenceChange(settings.findPreference(settings.getString(R.string.pref_video_preset_key)), "custom");
                settings.findPreference(settings.getString(R.string.pref_preferred_video_size_key)).getOnPreferenceChangeListener().onPreferenceChange(settings.findPreference(settings.getString(R.string.pref_preferred_video_size_key)), "vga");
                settings.findPreference(settings.getString(R.string.pref_preferred_video_fps_key)).getOnPreferenceChangeListener().onPreferenceChange(null, "15");
                settings.findPreference(settings.getString(R.string.pref_bandwidth_limit_key)).getOnPreferenceChangeListener().onPreferenceChange(settings.findPreference(settings.getString(R.string.pref_bandwidth_limit_key)), "512");
                settings.findPreference(settings.getString(R.string.pref_overlay_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);

                zl("FL: PRECONFIGURING VIDEO codecs.");
                final LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                // Only H264 stays enabled among video codecs; every other video payload type is
                // turned off.
                for (PayloadType pt : lc.getVideoCodecs()) {
                    boolean enablePt = pt.getMime().equals("H264");
                    zl("FL: PRECONFIGURING VIDEO MIME TYPE: " + pt.getMime() + " TO " + (enablePt?"ON":"OFF"));
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(pt, enablePt);
                }
            } catch (LinphoneCoreException e) {
                zl("FL: EXCEP PRECONFIGURING VIDEO SETTINGS. e: " + e);
            }

            // Each group has its own try, so a missing preference in one group does not stop the
            // groups after it.
            try {
                zl("FL: PRECONFIGURING CALL SETTINGS.");
                settings.findPreference(settings.getString(R.string.pref_device_ringtone_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
                settings.findPreference(settings.getString(R.string.pref_auto_answer_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);
                settings.findPreference(settings.getString(R.string.pref_rfc2833_dtmf_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
                settings.findPreference(settings.getString(R.string.pref_sipinfo_dtmf_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);

                // The incoming-call timeout is set to 31 seconds from INCOMING_CALL_TIMEOUT.
                settings.findPreference(settings.getString(R.string.pref_incoming_call_timeout_key)).getOnPreferenceChangeListener().onPreferenceChange(null, INCOMING_CALL_TIMEOUT);
            } catch (Exception e) {
                zl("FL: EXCEP PRECONFIGURING CALL SETTINGS. e: " + e);
            }

            try {
                zl("FL: PRECONFIGURING NETWORK SETTINGS.");
                settings.findPreference(settings.getString(R.string.pref_ice_enable_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);
                settings.findPreference(settings.getString(R.string.pref_push_notification_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
                settings.findPreference(settings.getString(R.string.pref_wifi_only_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);
                settings.findPreference(settings.getString(R.string.pref_doze_mode_key)).getOnPreferenceChangeListener().onPreferenceChange(null, false);
            } catch (Exception e) {
                zl("FL: EXCEP PRECONFIGURING NETWORK SETTINGS. e: " + e);
            }

            try {
            zl("FL: PRECONFIGURING AUDIO SETTINGS.");

                zl("FL: PRECONFIGURING AUDIO codecs.");
                // Audio codecs follow the same rule as video: only PCMU and PCMA remain on.
                final LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                // Enabling only PCMU and PCMA and letting the rest in OFF
                for (PayloadType pt : lc.getAudioCodecs()) {
                    boolean enableSPt = pt.getMime().equals("PCMU") || pt.getMime().equals("PCMA");
                    zl("FL: PRECONFIGURING AUDIO MIME TYPE: " + pt.getMime() + " TO " + (enableSPt?"ON":"OFF"));
                    LinphoneManager.getLcIfManagerNotDestroyedOrNull().enablePayloadType(pt, enableSPt);
                }
            } catch (Exception e) {
                zl("FL: EXCEP PRECONFIGURING AUDIO SETTINGS. e: " + e);
            }

            try {
            zl("FL: PRECONFIGURING ADVANCED SETTINGS.");
            settings.findPreference(settings.getString(R.string.pref_background_mode_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
            settings.findPreference(settings.getString(R.string.pref_service_notification_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
            settings.findPreference(settings.getString(R.string.pref_autostart_key)).getOnPreferenceChangeListener().onPreferenceChange(null, true);
            } catch (Exception e) {
                zl("FL: EXCEP PRECONFIGURING ADVANCED SETTINGS. e: " + e);
            }

            zl("WARNING: initializing settings from ZCustomManager");
            // initSettings runs after all values are pushed so the screen shows them; clearing the
            // flag afterwards makes the next call a no-op until something allows preconfiguration
            // again.
            settings.initSettings();
            preconfigurationAllowed = false;

        } else {
            zl("FL: NOT preconfiguring settings. AVOIDED due to preconfigurationAllowed = false");
        }
    }

    // Makes the settings app automatically to preconfigure the account preferences:
    // goes to settings and then back to the menu after fixed delays
    public void schedullePreconfiguration(boolean delayed){
        // Shows the loading overlay, opens settings after 1000 ms so the settings screen can
        // preconfigure, and returns to the menu after 1400 ms, hiding the overlay and clearing
        // both flags.
        if(!schedulingPreconfiguration) {
            schedulingPreconfiguration = true;
            zl("FL: SCHEDULLING PRECONFIGURATION (going to settings and to menu next)");
            ZC().showLoading(true); // Hidden at end
            preconfigurationAllowed = true;

            Handler handler = new Handler();
            // goingToSettingsToPreconfigure tells LinphoneActivity this settings visit is
            // automatic; it stays true until the second task runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zl("FL: Going to Settings to preconfigure our preferences");
                    LinphoneActivity.goingToSettingsToPreconfigure = true;
                    ZC().goToSettings();
                }
            }, 1000);

            Handler handler2 = new Handler();
            // The 400 ms between the two tasks is the time the settings screen has to run
            // preconfigureZSettings before the menu is shown again.
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    zl("FL: Going to menu after perform a preconfiguration (if SettingsFragment.onCreate() was called.");
                    ZC().goToMenu();
                    ZC().showLoading(false);
                    schedulingPreconfiguration = false;
                    LinphoneActivity.goingToSettingsToPreconfigure = false;
                }
            }, 1400);

        } else {
            // A repeated request while one is pending only hides the loading overlay; the pending
            // tasks still run.
            zl("FL: SCHEDULING PRECONFIGURATION CANCELLED DUE TO A PREVIOUS SCHEDULING IN PROGRESS");
            ZC().showLoading(false);
        }
    }

    // Stores lastTriedPwdInThisSession (no encryption is applied)
    public void storeEncryptedPwd() {

        String encryptedPwd = lastTriedPwdInThisSession;
        zl("AU: storeEncryptedPwd"); /*DEBUG*/
        storeStringInPrefs(encryptedPwd, "ENCRYPTED_USER_PWD");
    }

    /**
     * Returns "" when nothing was stored or removeStoredEncryptedPwd cleared the value.
     */
    public String getStoredEncryptedPwd() {
        String pwd = retrieveStringFromPrefs("ENCRYPTED_USER_PWD");
        if (pwd.equals("")) {
            zl("AU: WARNING getStoredEncryptedPwd DOESN'T FIND ANY DATA. empty field will be returned"); /*DEBUG*/
        }

        return pwd;
    }

    /**
     * Clears by writing "" instead of deleting the key, which reads back the same as a missing
     * key.
     */
    public void removeStoredEncryptedPwd() {
        zl("▓ AU: REMOVING STORED ENCRYPTED PWD");/*DEBUG*/
        storeStringInPrefs("", "ENCRYPTED_USER_PWD");
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the input's bytes in the platform's default
     * charset, or "" if MD5 is not available.
     */
    public static final String MD5(String input) {
        String hash;
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            // Each byte becomes two hex digits; example: -1 masks to 255 and gives "ff", 10 gives
            // "a", padded to "0a".
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            hash = "";
        }
        return hash;
    }

    /**
     * Double salted hash: MD5 of the source plus a first suffix, then MD5 of that hex string plus
     * a second suffix; the result is 32 lowercase hex characters.
     */
    public String encryptPwd(String source) {
        // Adding salts
        String seasonedSource = source.concat("UnPocoDeSal123*");
        String md5sum = MD5(seasonedSource);
        // The lower case md5sum is salted and hashed again
        String seasonedWholeMd5sum = md5sum.concat("OtraPocaSal456&");
        String md5sumSeasoned = MD5(seasonedWholeMd5sum);

        return  md5sumSeasoned;
    }

    // Returns whether the call preview is enabled.
    // If 'preference' has never be set, it will return PREVIEW_ENABLED_BY_DEFAULT
    public static boolean zPreviewEnabled(){
        // Reads "ON" or "OFF" under PREVIEW_MODE_ENABLED; any other value, including a missing
        // key, keeps PREVIEW_ENABLED_BY_DEFAULT.
        boolean previewEnabled = PREVIEW_ENABLED_BY_DEFAULT;

        String enable = ZC().retrieveStringFromPrefs("PREVIEW_MODE_ENABLED");
        if (enable != null && !enable.equals("")) {
            if (enable.equals("ON")) {
                System.out.println("[ZLOG] PV: Enabling preview mode"); /*DEBUG*/
                previewEnabled = true;
            }
            else if(enable.equals("OFF")) {
                System.out.println("[ZLOG] PV: Disabling preview mode"); /*DEBUG*/
                previewEnabled = false;
            }else{
                System.out.println("[ZLOG] PV: WARNING:No stored preview mode found => default mode used"); /*DEBUG*/
            }
        } else {
            System.out.println("[ZLOG] PV: WARNING: No stored preview mode found => default mode used"); /*DEBUG*/
        }

        return previewEnabled;
    }

    /*
    *   Call Preview functions. Preview content has 2 possible ways, EARLY_MEDIA_VIDEO (streaming) or DOWNLOADED_CAPTURE way but only one of them is going to be shown now at the same time.
    */
    public static boolean shouldShowEarlyMediaPreview() {
        // With EARLY_MEDIA_VIDEO_PREVIEW_WAY_ENABLED false as declared, the result is false even
        // when preview is enabled.
        boolean show = false;
        if (zPreviewEnabled()) {
            show |= EARLY_MEDIA_VIDEO_PREVIEW_WAY_ENABLED;
        }
        return show;
    }

    public static boolean shouldShowADownloadedCaptureImagePreview() {
        // The expression starts at false whatever DOWNLOADED_CAPTURE_PREVIEW_WAY_ENABLED holds, so
        // the result equals zPreviewEnabled().
        boolean show = false & DOWNLOADED_CAPTURE_PREVIEW_WAY_ENABLED;

        if (zPreviewEnabled()) {
            show = true;
        }
        return show;
    }


    /**
     * Counts how often the preview advice was shown; example: no stored count means 0 < 2, so
     * true; after two calls to aCallAdviceHasBeenShown the count is 2 and it returns false.
     */
    public static boolean shouldShowCallAdvice() {
        int timesShown = ZC().retrieveIntFromPrefs("PREVIEW_ADVICE_TIMES_SHOWN");
        ZC().zl("shouldShowCallAdvice: retrieved timesShown: " + timesShown); /*DEBUG*/
        // -1000 is the missing-key marker from retrieveIntFromPrefs, read here as zero showings.
        if (timesShown == -1000) {
            timesShown = 0;
            System.out.println("[ZLOG] PV: WARNING: No stored preview advice times shown found => 0 will be supposed");
        }

        boolean shouldShow = timesShown < MAX_TIMES_TO_SHOW_PREVIEW_ADVICE;
        ZC().zl("shouldShowCallAdvice: timesShown (" + timesShown + ") < MAX_TIMES_TO_SHOW_PREVIEW_ADVICE? " + shouldShow);
        return shouldShow;
    }

    /**
     * Increments the stored count, starting from 0 when none is stored; it should be called each
     * time the advice is actually displayed.
     */
    public static void aCallAdviceHasBeenShown() {
        int timesShown = ZC().retrieveIntFromPrefs("PREVIEW_ADVICE_TIMES_SHOWN");
        ZC().zl("callAdviceHasBeenShown: retrieved timesShown: " + timesShown); /*DEBUG*/
        if (timesShown == -1000) {
            timesShown = 0;
            System.out.println("[ZLOG] PV: No stored preview advice times shown found => 0 will be supposed");
        }

        // The count keeps growing past MAX_TIMES_TO_SHOW_PREVIEW_ADVICE; only the comparison in
        // shouldShowCallAdvice caps the showings.
        timesShown++;
        ZC().storeIntInPrefs(timesShown, "PREVIEW_ADVICE_TIMES_SHOWN");
    }

}
