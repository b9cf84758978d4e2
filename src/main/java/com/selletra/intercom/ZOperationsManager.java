/*
 * Talks to the intercom REST API for the signed-in user. It covers a pre-login credential check,
 * registering and enabling the device push token, fetching door codes for an intercom and
 * downloading a call preview image. Each request method either builds a handcrafted response map
 * when SIMULATED_COMMS is set, or passes method, body and URL to performRequest. performRequest
 * runs the HTTPS call off the UI thread, parses the body into a Map and hands it on the UI thread
 * to the matching response handler, or to onAuthError or onCommError. Handlers report through
 * ZCustomManager.ZC() (spinner, dialogs, login and logout) and leave silent failures in the public
 * error strings. A successful prelogin chains to the push-token send, and a successful token send
 * chains to the enable-notifications request.
 */
package com.selletra.intercom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;

import com.google.android.gms.common.util.IOUtils;
import com.selletra.intercom.assistant.AssistantActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Holds transport switches, per-operation error strings and the door-code progress flag. Each
 * response handler clears its own error string before deciding the outcome, so a caller reading
 * one of them sees the result of the latest finished request of that kind.
 */
public class ZOperationsManager {

    /**
     * When true, every request method skips the network and passes a handcrafted map to its
     * handler. Prelogin, enable and pushkit fake an error code of "-1", which
     * existsAnErrorDescribedInResponse counts as no error, so they follow their success paths. The
     * preview request does nothing in this mode and never calls its delegate back.
     */
    public boolean SIMULATED_COMMS = false;
    /**
     * When true, performRequest ignores the request and sends a plain GET to DUMMY_REAL_SERVER_URL
     * with no auth headers and no body. The answer still goes through the normal parsing and
     * dispatch, so only the transport path is exercised.
     */
    public boolean DUMMY_REAL_SERVER = false;
    public String DUMMY_REAL_SERVER_URL = "https://api.github.com/";

    final boolean PWD_CHNG_IN_WEB = true;

    /**
     * Decoded once when the instance is built. getAPIBaseUrl joins both values into the base URL,
     * and removeSensibleInfoFromError replaces the port in error texts.
     */
    final String API_REST_PORT = StringObfuscator.API_REST_PORT.decodedText();
    /**
     * Appended straight after API_URL_PART with no separator, so the base URL ends in the digit 1.
     */
    final int API_REST_VERSION = 1;
    final String API_URL_PART = StringObfuscator.API_URL_PART.decodedText();

    /**
     * ERROR_CODE_KEY and DOOR_CODE_KEY are both "code". Which one is meant depends on the map
     * level: the top-level response for errors, and each nested door map for door codes.
     */
    private String RESPONSE_CODE_KEY = "responseCode";
    private String ERROR_CODE_KEY = "code";
    private String ERROR_DESC_KEY = "error";
    private String DOOR_CODE_KEY = "code";
    private String DOOR_NUMBER_KEY = "number";
    private String PWD_CHG_URL_KEY = "url";

    /**
     * Carries the new password from requestPwdChangeToServer to the outcome handlers. Every
     * outcome handler resets it to "" once it is done with it.
     */
    public String newPasswordOnChange = "";

    /**
     * chooseServerToken picks one of these per request, and performRequest sends it in the
     * X-Authorization header after the "Android " prefix.
     */
    private String SERVER_TKN_PROD = StringObfuscator.SERVER_TKN_PROD.decodedText();
    private String SERVER_TKN_DEV = StringObfuscator.SERVER_TKN_DEV.decodedText();

    //Overall values for errors
    public String errorOnPushTokenSentOrEnable = "";
    /**
     * Empty after a door-code response parsed without trouble. Otherwise it is filled by the KO
     * branch, by getDoorCodesFromResponse on a parse error, by onAuthError and by onCommError, so
     * door-code failures can be inspected without any dialog.
     */
    public String errorOnDoorCodesObtaining = "";
    /**
     * Reset at the start of each preview response. It is filled on an error response, on an
     * undecodable image, or by onCommError for preview requests.
     */
    public String errorOnPreviewRequest = "";

    public final boolean RETRY_DOOR_CODES_REQUEST = true;

    /**
     * Set true when a door-code request starts. It goes back to false in
     * onDoorCodeForIntercomResponse and in the door-code branches of onAuthError and onCommError,
     * so it tracks one request in flight.
     */
    public boolean requestingDoorCodes = false;
    // =====================================================================================================================
    // ================== REQUESTS TO DO =======================================================================
    // =====================================================================================================================


    public void requestPreLoginToServer(String username, String pwd){

        //Saves the typed pwd, in case it is needed on login
        ZCustomManager.ZC().lastTriedPwdInThisSession = pwd;
        ZCustomManager.ZC().lastTriedUsernameInThisSession = username;

        // Stored before the request because getEncPwdForHeader falls back to
        // lastTriedPwdInThisSession while no encrypted password is saved yet, and
        // onPreLoginResponse logs in with these same fields.
        ZCustomManager.ZC().showLoading(true);

        // Only logged and used for the URL here; performRequest reads the username and password
        // again when it sets the headers on its worker thread.
        String us = getUserForHeader();
        String ep = getEncPwdForHeader();

        zl("********> RQ: FL: AU: requestPreLoginToServer HEADER: u: " + us + " , p: " + maskSecret(ep));

            // The fake code "-1" counts as no error, so this path reaches
            // PRELOGIN_RESPONSE_USER_OK_MAIL_OK and performs the programmatic login.
            if (SIMULATED_COMMS){

                String err = "-1";
                Map<String, Object> resDic = new HashMap<>();
                resDic.put(ERROR_CODE_KEY, err);

                resDic.put(PWD_CHG_URL_KEY, "http://www.vendor.example");


                zl("\n[ZLOG] \u2593\u2593\u2593 prelogin ---> \u2261\u2261\u2261  fake_rq  \u2261\u2261\u2261\u2261\u2261\u2261> FL: requestPreLoginToServer resDic: " + trazableResponse(resDic) );
                onPreLoginResponse(resDic);

            } else {

                // An empty body works for GET because performRequest writes a body only for POST,
                // PUT and PATCH.
                String post = ""; //Seems not to require post body, just header
                // For username "user1" this gives the base URL followed by "/clients/user1", so
                // the account is named in the path as well as in the headers.
                String reqUrl = getAPIBaseUrl() + "/clients/" + us;
                String method = "GET";
                RequestType_e reqType = RequestType_e.REQUEST_TYPE_PRELOGIN;

                // authErrorInRequest excludes prelogin requests, so auth codes such as 1003 reach
                // onPreLoginResponse instead of onAuthError. Transport failures still go to
                // onCommError and never reach this callback.
                performRequest(reqType, method, post, reqUrl, new RequestCallback() {
                    @Override
                    public void processResponse(Map<String, Object> resDic) {

                        onPreLoginResponse(resDic);
                    }
                });
            }
    }

    /**
     * Maps the answer to one of three outcomes. No error code means user and mail are fine, error
     * 1003 means the user is fine but the mail is not, and any other code rejects the user.
     */
    private void onPreLoginResponse(Map<String, Object> resDic) {
        zl("\n[ZLOG] \u2593\u2593\u2593 <--- PRELOGIN \u2261\u2261\u2261 response \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: AU: resDic: " + trazableResponse(resDic) );

        PreloginResponse_e userStatus;
        // Starts as UNKNOWN so the log line and the rejection message have a value. It is replaced
        // only when the response carries an error code.
        ResponseErrors_e errorCode = ResponseErrors_e.RESPONSE_ERR_UNKNOWN;

        //<editor-fold desc="processResponse">
        if (existsAnErrorDescribedInResponse(resDic)){
            errorCode = getErrorCodeFromResponse(resDic);
            switch (errorCode){
                case RESPONSE_ERR1003:
                    userStatus = PreloginResponse_e.PRELOGIN_RESPONSE_USER_OK_MAIL_KO; break;
                default:
                    userStatus = PreloginResponse_e.PRELOGIN_RESPONSE_USER_KO; break;
            }
        } else {
            // Any response without an error code lands here, including the empty map a 204 reply
            // produces.
            userStatus = PreloginResponse_e.PRELOGIN_RESPONSE_USER_OK_MAIL_OK;
        }
        //</editor-fold>

        zl("CO: FL: onPreLoginResponse responseCode: " + userStatus + " , errorCode: " + errorCode);

        switch (userStatus) {
            case PRELOGIN_RESPONSE_USER_OK_MAIL_OK:
                zl("\u2593  S U C C E S S (prelogin) FL: PRELOGIN_RESPONSE_USER_OK_MAIL_OK");
                zl("FL: Login programatically to user: " + ZCustomManager.ZC().lastTriedUsernameInThisSession + "(" + maskSecret(ZCustomManager.ZC().lastTriedPwdInThisSession)  + ")");
                // The password is persisted only after the server accepted it. From then on
                // getEncPwdForHeader uses the stored value instead of the session password.
                ZCustomManager.ZC().storeEncryptedPwd();
                // Logs in the SIP account with the credentials the server just accepted, against
                // DEFAULT_Z_SERVER_URL and DEFAULT_Z_PORT joined by a colon.
                AssistantActivity.instance().genericLogIn(ZCustomManager.ZC().lastTriedUsernameInThisSession,
                        "",
                        ZCustomManager.ZC().lastTriedPwdInThisSession,
                        null,
                        ZCustomManager.ZC().DEFAULT_Z_SERVER_URL + ":" + ZCustomManager.ZC().DEFAULT_Z_PORT,
                        ZCustomManager.ZC().DEFAULT_Z_TRANSPORT);
                ZCustomManager.ZC().showLoading(false);
                // Chains the push-token registration. If no token is stored yet,
                // requestPushkitTokenSentToServer starts an asynchronous token fetch and stops at
                // its empty-field check.
                requestPushkitTokenSentToServer(getStoredPushkitToken());
                break;

            case PRELOGIN_RESPONSE_USER_OK_MAIL_KO:
                zl("\u2593  S U C C E S S * (prelogin) FL: PRELOGIN_RESPONSE_USER_OK_MAIL_KO");

                ZCustomManager.ZC().showLoading(false);
                // Reads the address from the "url" key and keeps null when the key is missing.
                // goToPwdChangeUrl reports -1 for null and -2 for an empty string.
                String pwdChangeURL = resDic.get(PWD_CHG_URL_KEY) != null ? resDic.get(PWD_CHG_URL_KEY).toString() : null;

                //<editor-fold desc="Display a dialog if possible to navigate to pwd change website">
                String msg = ZCustomManager.ZC().zLocalize(R.string.z_permissions_advice);

                // The localized OK label needs LinphoneManager's context, so "-->" is used when
                // the manager does not exist yet.
                String btnTitle;
                if (LinphoneManager.isInstanciated()) {
                    btnTitle = LinphoneManager.getInstance().getContext().getString(R.string.z_ok);
                } else {
                    btnTitle = "-->";
                }
                Activity runningActivity = ZCustomManager.ZC().getPossibleRunningActivity();
                // The flag is set before leaving for the browser, so code that later reads it can
                // tell the app went to the background from the login screen.
                DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        ZCustomManager.wentToBackgroundFromLogin = true;
                        goToPwdChangeUrl(pwdChangeURL);
                    }
                };
                // With no visible activity the dialog cannot be shown, so the browser is opened at
                // once.
                if (runningActivity != null){
                    new AlertDialog.Builder(new ContextThemeWrapper(runningActivity, android.R.style.Theme_Dialog))
                            .setTitle("")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setNeutralButton(btnTitle, btnListener)
                            .show();
                } else {
                    goToPwdChangeUrl(pwdChangeURL);
                }
                //</editor-fold>

                zl("FL: Requesting logout due to a user email address web request in progress.");
                ZCustomManager.ZC().zl("logout from 5");
                // Runs right after the dialog is shown, without waiting for the button. The
                // account is signed out while the user deals with the web page.
                ZCustomManager.ZC().logoutDefaultAccount(false);
                break;

            case PRELOGIN_RESPONSE_USER_KO:
                zl("\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RESPONSE ERROR (prelogin) \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 FL: PRELOGIN_RESPONSE_USER_KO. ErrorCode: " + getLocalizedDescForResponseError(errorCode));

                ZCustomManager.ZC().showLoading(false);

                // Combines the rejection text with the localized description of the code;
                // showError then appends the request type's ordinal and the error value.
                String errString = ZCustomManager.ZC().zLocalize(R.string.z_login_info_rejected) +" \n"+ getLocalizedDescForResponseError(errorCode);
                showError(errorCode.val(), errString, ZCustomManager.ZC().zLocalize(R.string.z_error_on_login), RequestType_e.REQUEST_TYPE_PRELOGIN);

                zl("FL: Requesting logout due to a rejected credentials by server on prelogin request.");
                ZCustomManager.ZC().zl("logout from 6");
                // Credentials the server refused are dropped at once through a logout, with
                // argument true where the mail case above passes false.
                ZCustomManager.ZC().logoutDefaultAccount(true);
                break;

            default:
                ZCustomManager.ZC().showLoading(false);
                break;
        }
    }

    /**
     * Sends a PATCH that switches notifications on or off for this device's push record, which is
     * addressed by the stored UUID rather than by the token.
     */
    public void requestEnableNotifsToServer(String userName, boolean enable){
        zl("FL: PR: requestEnableNotifsToServer");

        String us = userName;
        String ep = getEncPwdForHeader();

        zl("********> RQ: FL: AU: requestPreLoginToServer HEADER: u: " + us + " , p: " + maskSecret(ep));

        String pushToken = getStoredPushkitToken();

        zl("FL: PR: PT: requestDeviceLogoutToServer with pushkit token: " + pushToken + " , username: " + us);

        // Stops without any callback when no token is stored or the username is empty, so the
        // spinner and the error strings are left untouched.
        if(pushToken.equals("") || us.equals("")) {
            zl("FL: PT: PR: requestDeviceLogoutToServer: SERVER SENT CANCELED DUE TO EMPTY FIELD/S.");
            return;
        }

        //<editor-fold desc="performRequest request em_tok">
        if (SIMULATED_COMMS){

            // The fake code "-1" counts as no error, so the handler follows its success path; with
            // enable false that removes the stored encrypted password.
            String err = "-1";
            Map<String, Object> resDic = new HashMap<>();
            resDic.put(ERROR_CODE_KEY, err);

            zl("\n[ZLOG] \u2593\u2593\u2593 en_notif ---> \u2261\u2261\u2261  fake_rq  \u2261\u2261\u2261\u2261\u2261\u2261> FL: requestEnableNotifsToServer: resDic: " + trazableResponse(resDic) );
            onEnableNotifsToServerResponse(resDic, enable);

        } else {

            // Builds a pseudo-JSON body such as "{enabled : true}". postStringToMap strips the
            // braces and splits on " : ", and the request is sent form-encoded as "enabled=true".
            String post = "{enabled : " + (enable ? "true" : "false") + "}";

            String reqUrl;

            String uuid = getUUID();
            // With UUID "U1" and user "user1" the path ends in "/clients/user1/pushs/U1".
            reqUrl = getAPIBaseUrl() + "/clients/" + us + "/pushs/" + uuid;


            String method = "PATCH";
            RequestType_e reqType = RequestType_e.REQUEST_TYPE_ENABLE_NOTIFS;

            // An empty UUID is only logged; the request still goes out with a path ending in
            // "/pushs/".
            if(uuid.equals(""))
                zl("WARNING: FL: EMPTY UUID, CANCEL THE SEND PUSH TOKEN REQUEST? ");

            performRequest(reqType, method, post, reqUrl, new RequestCallback() {
                @Override
                public void processResponse(Map<String, Object> resDic) {
                    onEnableNotifsToServerResponse(resDic, enable);
                }
            });
        }
        //</editor-fold>
    }
    /**
     * Clears the previous push error and hides the spinner first, then checks for an error code. A
     * successful disable also removes the stored encrypted password, so later headers fall back to
     * the session password or the auth string.
     */
    private void onEnableNotifsToServerResponse(Map<String, Object> resDic, boolean enable) {
        zl("\n[ZLOG] \u2593\u2593\u2593 <--- EN_NOTIF \u2261\u2261\u2261 response \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: AU: resDic: " + trazableResponse(resDic) );

        errorOnPushTokenSentOrEnable = "";
        ZCustomManager.ZC().showLoading(false);

        //<editor-fold desc="processResponse">
        if (existsAnErrorDescribedInResponse(resDic)){
            ResponseErrors_e errorCode = getErrorCodeFromResponse(resDic);
            zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RESPONSE ERROR (" + getRequestTypeName(RequestType_e.REQUEST_TYPE_ENABLE_NOTIFS) + ") \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593  onEnableNotifsToServerResponse response. Token "+ getStoredPushkitToken() + " won't be requested to be enable. Error code: " + errorCode  + " Errod desc: " + getErrorDescFromResponse(resDic));
            String errString = ZCustomManager.ZC().zLocalize(R.string.z_token_activation_failed) +" \n"+ getLocalizedDescForResponseError(errorCode);
            errorOnPushTokenSentOrEnable = errString;
        } else {
            //onSuccess
            zl("\u2593  S U C C E S S (en_token) FL: TOKEN ENABLE/DISABLE OPERATION SEEMS TO BE COMPLETED SUCCESFULLY.");
            // Only a disable removes the stored password; a successful enable leaves it in place.
            if(!enable){
                ZCustomManager.ZC().removeStoredEncryptedPwd();
            }
        }
        //</editor-fold>
    }

    //No server request is done here: the change is answered as successful right away
    public void requestPwdChangeToServer(String username, String oldPwd, String newPwd, String mail) {

        zl("FL: requestPwdChangeToServer.");

        // The success handler reads this field to log in again, so it has to be set before
        // onPwdChangeResponse runs.
        newPasswordOnChange = newPwd;

        ZCustomManager.ZC().showLoading(true);

        PwdChangeResponse_e response = PwdChangeResponse_e.PWD_CHANGE_RESPONSE_OK;
        String err = "";

        onPwdChangeResponse(response,  err);
    }

    /**
     * OK leads to a re-login with the new password. KO signs out and shows an error after a delay.
     * Any other value only logs.
     */
    private void onPwdChangeResponse(PwdChangeResponse_e response, String err) {
        zl("FL: onPwdChangeResponse");
        switch (response) {
            case PWD_CHANGE_RESPONSE_OK:
                zl("FL: PWD_CHANGE_RESPONSE_OK");

                onSuccessfulPwdChangeResponse();
                break;

            case PWD_CHANGE_RESPONSE_KO:
                zl("FL: PWD_CHANGE_RESPONSE_KO");

                onRejectedPwdChangeResponse(err);
                break;
            default:
                break;
        }
    }

    /**
     * tryAutologin must read newPasswordOnChange before it is cleared, which is why the reset
     * comes after the call.
     */
    private void onSuccessfulPwdChangeResponse() {

        zl("FL: onSuccessfullPwdChangeResponse");

        zl("CP: passwordJustChanged");

        ZCustomManager.ZC().dismissPwdChgIfIsDisplayed();

        ZCustomManager.ZC().showLoading(false);

        //Re-login to update the pwd internally
        String username = ZCustomManager.ZC().getDefaultAccountUsername(true);
        ZCustomManager.ZC().tryAutologin(username, newPasswordOnChange);
        newPasswordOnChange = "";
    }

    /**
     * Clears the pending password, signs out, moves to the login screen, and shows the error once
     * the delay has passed.
     */
    private void onRejectedPwdChangeResponse(String err) {

        zl("FL: onRejectedPwdChangeResponse");

        newPasswordOnChange = "";
        ZCustomManager.ZC().dismissPwdChgIfIsDisplayed();

        ZCustomManager.ZC().showLoading(false);

        //<editor-fold desc="keyboard may obstruct the view">
        if (LinphoneActivity.instance() != null){
            LinphoneActivity.instance().hideKeyboard();
        }
        //</editor-fold>

        ZCustomManager.ZC().zl("logout from 7");
        ZCustomManager.ZC().logoutDefaultAccount(true);

        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one, such as the UI thread. AssistantActivity.instance() is read only when the
        // runnable fires, 500 ms after goToLogin was called.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zl("FL: CP: Showing change pwd error.");

        String errorString = ZCustomManager.ZC().zLocalize(R.string.z_can_not_change_pwd);
        ZCustomManager.ZC().showDialogMessage(ZCustomManager.ZC().zLocalize(R.string.z_unknown_error), errorString, AssistantActivity.instance());
            }
        }, 500);

        ZCustomManager.ZC().goToLogin();
    }

    /**
     * Reached from onCommError for REQUEST_TYPE_PWD_CHANGE. It drops the pending password and
     * reopens the change dialog so the user can enter it again.
     */
    private void onFailedPwdChangeRequest() {

        zl("FL: onFailedPwdChangeResponse");

        newPasswordOnChange = "";

        ZCustomManager.ZC().showLoading(false);
        ZCustomManager.ZC().displayPwdChangeDialog();
    }

    /**
     * Marks a door-code request as in flight and resets the stored codes before asking the server
     * for the switch list of the given SIP intercom address.
     */
    public void requestDoorCodeToServer(String intercomAddress) {

        requestingDoorCodes = true;

        zl("FL: requestDoorCodeToServer for SIP address: " + intercomAddress);



        String us = getUserForHeader();
        String ep = getEncPwdForHeader();

        zl("********> RQ: FL: AU: requestDoorCodeToServer HEADER: u: " + us + " , p: " + maskSecret(ep));

        //<editor-fold desc="performRequest get door codes">
        ZCustomManager.ZC().initDCodes(); //Done before the request, so a later reset can't clear codes while they are being requested

        // The fake map uses keys "1".."3", the same shape listToMap gives a parsed JSON array.
        // Each value is a nested map holding a door number and a code, which is what
        // getDoorCodesFromResponse expects.
        if (SIMULATED_COMMS) {
            //## Simulated server response - begin
            Map<String, Object> door1Dic = new HashMap<>();
            door1Dic.put(DOOR_NUMBER_KEY, 1);
            door1Dic.put(DOOR_CODE_KEY, "00"); // "00" closed/locked

            Map<String, Object> door2Dic = new HashMap<>();
            door2Dic.put(DOOR_NUMBER_KEY, 2);
            door2Dic.put(DOOR_CODE_KEY, "01"); // "01"/"" open/unlocked

            Map<String, Object> door3Dic = new HashMap<>();
            door3Dic.put(DOOR_NUMBER_KEY, 3);
            door3Dic.put(DOOR_CODE_KEY, "00"); // "00" closed/locked

            Map<String, Object> resDic = new HashMap<>();
            resDic.put("1" , door1Dic);
            resDic.put("2", door2Dic);
            resDic.put("3", door3Dic);

            zl("\n\u2593\u2593\u2593 door_cod ---> \u2261\u2261\u2261  fake_rq  \u2261\u2261\u2261\u2261\u2261\u2261> FL: requestDoorCodeToServer resDic: " + trazableResponse(resDic));
            onDoorCodeForIntercomResponse(resDic);
            //## Simulated server response - end

        } else { //Real server
            String post = "";

            //<editor-fold desc="#20434 / #21169">
            try {
                ZCustomManager.ZC().zl("Trying to prevent #20434 / #21169 on doors code pre request. ");
                // Reloads the debug mode from preferences before building the request. A failure
                // is only logged, so the request still goes out.
                ZCustomManager.ZC().initZDebugModeFromDebPreferences();

            } catch (Exception e){
                ZCustomManager.ZC().zl("EXCEP Trying to prevent #20434 / #21169 on doors code pre request: " + e);
            }
            //</editor-fold>
            String reqUrl = getAPIBaseUrl() + "/clients/" + us + "/intercoms/" + intercomAddress + "/switchs";
            String method = "GET";
            RequestType_e reqType = RequestType_e.REQUEST_TYPE_DOOR_CODES;

            // The address is inserted into the path unencoded, e.g.
            // ".../clients/user1/intercoms/ADDR/switchs".
            performRequest(reqType, method, post, reqUrl, new RequestCallback() {
                @Override
                public void processResponse(Map<String, Object> resDic) {

                    onDoorCodeForIntercomResponse(resDic);
                }
            });
        }
        //</editor-fold>

    }
    /**
     * Clears requestingDoorCodes before anything else, so any answer that reaches this handler
     * ends the in-flight state. Any error code makes the outcome KO.
     */
    private void onDoorCodeForIntercomResponse(Map<String, Object> resDic) {
        zl("\n[ZLOG] \u2593\u2593\u2593 <--- DOOR_COD \u2261\u2261\u2261 response \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: AU: resDic: " + trazableResponse(resDic) );

        DoorCodeResponse_e doorCodesStatus;

        requestingDoorCodes = false;

        //<editor-fold desc="processResponse">
        if (existsAnErrorDescribedInResponse(resDic)) {
            doorCodesStatus = DoorCodeResponse_e.DOOR_CODE_RESPONSE_KO;
        } else {
            doorCodesStatus = DoorCodeResponse_e.DOOR_CODE_RESPONSE_OK;
        }
        //</editor-fold>


        errorOnDoorCodesObtaining = "";
        // errorOnDoorCodesObtaining is cleared above before getDoorCodesFromResponse runs, so a
        // parse error that function records survives this handler.
        zl("FL: onDoorCodeForIntercomResponse");

        switch (doorCodesStatus){

            case DOOR_CODE_RESPONSE_OK:
                try{

                    zl("FL: DOOR_CODE_RESPONSE_OK");
                    //getting door codes
                    Map<String, String> doorCodes = getDoorCodesFromResponse(resDic);

                    // Keys are door numbers as text and values are codes. Because both come from
                    // String.valueOf, a number parsed as 1 yields "1".
                    for (Map.Entry<String, String> entry : doorCodes.entrySet()) {
                        zl("FL: Iterating d.codes: " + entry.getKey() + "/" + entry.getValue());

                        String code = entry.getValue();

                        int doorNumber = 0;
                        try {
                            // A key such as "1.0" fails parseInt, so doorNumber stays 0 and the
                            // range check below skips the entry.
                            doorNumber = Integer.parseInt(entry.getKey());
                        } catch (NumberFormatException nfe) {
                            zl("FL: OP: EXCEPTION: INVALID DOOR NUMBER FORMAT IN SERVER RESPONSE. " + nfe);
                        }

                        // Only doors 1 to 3 with a non-empty code are kept. For example "4"->"00"
                        // and "2"->"" are both skipped with a warning.
                        if(doorNumber < 1 || doorNumber > 3 || code.equals("")){ //also skips a non numeric door number
                            zl("FL: OP: WARNING: RECEIVED DOOR VALUE ("+ doorNumber + ") DOESN'T MATCH TO ANY AVAILABLE DOOR ID [1..3] OR HAS A NOT VALID CODE: " + code);
                            continue;
                        }

                        // The stored value gets "**" appended, so code "00" is saved for its door
                        // as "00**".
                        code = code + "**";
                        zl("FL: OP: Setting code " + code + " TO DOOR " + doorNumber);
                        ZCustomManager.ZC().setDCodeToDoor(code, doorNumber);

                    }

                } catch(Exception e) {
                    // An exception stops the loop, so doors set before it keep their new codes and
                    // the rest keep the values initDCodes gave them.
                    zl("FL: OP: EXCEP OBTAINING DE D. CODES FROM SERVER RESPONSE. " + e);
                }

                break;

            // A server error is only recorded, as the localized text plus the error description
            // and a " (RESPONSE_KO)" suffix. No dialog is shown.
            case DOOR_CODE_RESPONSE_KO:

                //Error on door codes obtaining process is managed internally, not shown to the user

                ResponseErrors_e errorCode = getErrorCodeFromResponse(resDic);
                zl("\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RESPONSE ERROR (door_cod) \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593  FL: DOOR_CODE_RESPONSE_OK: " + getLocalizedDescForResponseError(errorCode));
                String errString = ZCustomManager.ZC().zLocalize(R.string.z_door_codes_not_obtained)+ " \n"+ getLocalizedDescForResponseError(errorCode);
                String msg = errString + " (RESPONSE_KO)";
                errorOnDoorCodesObtaining = msg;

                break;
            default: break;


        }
    }

    /**
     * Stores the token, and on the very first token also the device UUID, then POSTs it to the
     * user's push list. It stops early if the token or the username is empty.
     */
    public void requestPushkitTokenSentToServer(String pushToken)
    {
        zl("FL: PT: requestPushkitTokenSentToServer");

        String us = getUserForHeader();
        String ep = getEncPwdForHeader();

        zl("********> RQ: FL: AU: requestPushkitTokenSentToServer HEADER: u: " + us + " , p: " + maskSecret(ep) + " ptok: "+ pushToken);

        // An empty token triggers an asynchronous fetch that can only help on a later login; this
        // call carries on and stops at the empty-field check below.
        if(pushToken.equals("")) {
            ZCustomManager.ZC().zl("[Q] WARNING: pushToken received as parameter in requestPushkitTokenSentToServer is empty. Firebase: calling forcePushTokenReceptionFromGooglePostQ from requestPushkitTokenSentToServer");
            ZCustomManager.ZC().zl("[Q] (this update is asynchronous and only could help since next login)");
            ZCustomManager.ZC().forcePushTokenReceptionFromGooglePostQ(false);
        }

        //The first push token stored is also kept as the device UUID
        if(getStoredPushkitToken().equals("")){
            // The UUID is taken from the first token ever stored and is not changed by later
            // tokens, so the device keeps the same push-record identifier after the token rotates.
            storeUUID(pushToken);
        }
        // The token is stored before the server answers, so later getStoredPushkitToken calls
        // return it whatever the request's outcome.
        storePushkitToken(pushToken);

        zl("FL: PT: requestPushkitTokenSentToServer with pushkit token: " + pushToken + " , username: " + us);

        // Also catches a null token or user before the body is built.
        if(pushToken == null || pushToken.equals("") || us == null || us.equals("")) {
            zl("FL: PT: requestPushkitTokenSentToServer: SERVER SENT CANCELED DUE TO EMPTY FIELD/S.");
            return;
        }

        //<editor-fold desc="performRequest request pu_ot">
        if (SIMULATED_COMMS){

            String err = "-1";
            Map<String, Object> resDic = new HashMap<>();
            resDic.put(ERROR_CODE_KEY, err);

            zl("\n[ZLOG] \u2593\u2593\u2593 pushkit ---> \u2261\u2261\u2261  fake_rq  \u2261\u2261\u2261\u2261\u2261\u2261> FL: requestPushkitTokenSentToServer: resDic: " + trazableResponse(resDic) );
            onPushkitTokenSentToServerResponse(resDic);

        } else {

            String uuid = getUUID();
            String token = pushToken;
            String platformOS = "Android";
            String platformVersion = Build.VERSION.RELEASE;

            // Gives e.g. "{uuid : U1, token : T1, platform_os : Android, platform_version : 13 }".
            // postStringToMap trims each part, producing four form fields in HashMap order. A
            // token that contains a comma or " : " would be split apart by that parser.
            String post = "{uuid : "+uuid+", token : "+token+", platform_os : " + platformOS + ", platform_version : "+ platformVersion+" }";

            // The POST creates the record; the PATCH in requestEnableNotifsToServer later
            // addresses it by UUID.
            String reqUrl = getAPIBaseUrl() + "/clients/" + us + "/pushs";
            String method = "POST";
            RequestType_e reqType = RequestType_e.REQUEST_TYPE_PUSHKIT_TOKEN_SENT;

            if(uuid.equals(""))
                zl("WARNING: FL: EMPTY UUID, CANCEL THE SEND PUSH TOKEN REQUEST? ");

            performRequest(reqType, method, post, reqUrl, new RequestCallback() {
                @Override
                public void processResponse(Map<String, Object> resDic) {
                    onPushkitTokenSentToServerResponse(resDic);
                }
            });
        }
        //</editor-fold>
    }
    /**
     * Clears the previous push error first. A failure only records its text and hides the spinner;
     * a success chains the enable request.
     */
    private void onPushkitTokenSentToServerResponse(Map<String, Object> resDic) {
        zl("\n[ZLOG] \u2593\u2593\u2593 <--- PUSHKIT  \u2261\u2261\u2261 response \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: AU: resDic: " + trazableResponse(resDic));

        errorOnPushTokenSentOrEnable = "";

        //<editor-fold desc="processResponse">
        if (existsAnErrorDescribedInResponse(resDic)){
            ZCustomManager.ZC().showLoading(false);
            ResponseErrors_e errorCode = getErrorCodeFromResponse(resDic);
            zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RESPONSE ERROR (" + getRequestTypeName(RequestType_e.REQUEST_TYPE_PUSHKIT_TOKEN_SENT) + ") \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 PushkitTokenSentToServer response. Token "
                                                + getStoredPushkitToken() + " won't be requested to be enable. Error code: " + errorCode.val() + " ErroR desc: " + getErrorDescFromResponse(resDic));
            String errString = ZCustomManager.ZC().zLocalize(R.string.z_token_sent_failed) +" \n"+ getLocalizedDescForResponseError(errorCode);
            errorOnPushTokenSentOrEnable = errString;

        } else {

            // The enable PATCH runs only after the token POST succeeded, because it addresses the
            // record the POST created.
            zl("\u2593  S U C C E S S (pushkit)");


            //sending enable flag for a succesfully sent token
            requestEnableNotifsToServer(getUserForHeader(), true);
        }
        //</editor-fold>
    }

    //<editor-fold desc="PREVIEWS">
    public void requestPreviewImageToServer(String previewName, String vp, PreviewDelegate caller) {
        // Fetches the preview image for the intercom vp and passes the result to the delegate. The
        // delegate gets null at once when the name, user or vp is empty.
        zl("FL: PR: requestPreviewImageToServer");

        String us = getUserForHeader();
        String ep = getEncPwdForHeader();

        zl("********> RQ: FL: AU: requestPreviewImageToServer HEADER: u: " + us + " , p: " + maskSecret(ep) + ", pn: "+ previewName);

        // These equals calls assume non-null arguments.
        if(previewName.equals("") || us.equals("") || vp.equals("")) {
            zl("FL: PT: PR: requestPreviewImageToServer : CAN'T GET PREVIEW IMAGE FROM SERVER DUE TO EMPTY Preview name/US/VP.");
            caller.handleDownloadedPreview(null);
            return;
        }

        //<editor-fold desc="performRequest request em_tok">
        if (!SIMULATED_COMMS){

            // May swap in the penultimate preview name when this one does not contain vp.
            String checkedPreviewName = checkCorrectPreviewName(previewName, vp);

            String post = "";

            String uuid = getUUID();
            // For vp "V1" and name "img" the path ends in "/intercoms/V1/preview/img".
            // performRequest then decodes the reply as a bitmap instead of JSON.
            String reqUrl = getAPIBaseUrl() + "/clients/" + us + "/intercoms/" + vp + "/preview/" + checkedPreviewName;

            String method = "GET";
            RequestType_e reqType = RequestType_e.REQUEST_TYPE_PREVIEW;

            if(uuid.equals(""))
                zl("WARNING: FL: EMPTY UUID, CANCEL THE PREVIEW REQUEST? ");

            performRequest(reqType, method, post, reqUrl, new RequestCallback() {
                @Override
                public void processResponse(Map<String, Object> resDic) {
                    onPreviewImageToServerResponse(resDic, caller);
                }
            });
        }
        //</editor-fold>
    }
    /**
     * Clears the previous preview error and hides the spinner. The delegate receives null on a
     * server error or an undecodable image, and otherwise gets the bitmap after it has been
     * stored.
     */
    private void onPreviewImageToServerResponse(Map<String, Object> resDic, PreviewDelegate caller) {
        zl("\n[ZLOG] \u2593\u2593\u2593 <--- PREVIEW \u2261\u2261\u2261 response \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: AU: resDic: " + trazableResponse(resDic) );

        errorOnPreviewRequest = "";
        ZCustomManager.ZC().showLoading(false);

        //<editor-fold desc="processResponse">
        if (existsAnErrorDescribedInResponse(resDic)){
            ResponseErrors_e errorCode = getErrorCodeFromResponse(resDic);
            zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RESPONSE ERROR (" + getRequestTypeName(RequestType_e.REQUEST_TYPE_PREVIEW) + ") \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593  onPreviewImageToServerResponse response. Error code: " + errorCode + " Error desc: " + getErrorDescFromResponse(resDic) + " Long desc: "+ resDic.get("description"));
            String errString = "PREVIEW ERROR (REQUEST ERROR)  \n"+ getLocalizedDescForResponseError(errorCode);
            errorOnPreviewRequest = errString;
            caller.handleDownloadedPreview(null);

        } else {
            // performRequest adds "imageBmp" only for preview requests. BitmapFactory puts null
            // there when the bytes are not an image, which leads to the failure branch.
            Bitmap imageBmp = (Bitmap)resDic.get("imageBmp");
            if(imageBmp != null){

                zl("\u2593  S U C C E S S (preview) FL: PREVIEW OBTAINING OPERATION SEEMS TO BE COMPLETED SUCCESFULLY.");

                // Storing comes before handing over, so the saved copy exists when
                // handleDownloadedPreview runs; the returned string is not used here.
                caller.storeDownloadedPreviewBitmap(imageBmp);
                caller.handleDownloadedPreview(imageBmp);

            } else {

                //<editor-fold desc="Managed internally, so no alert view is called">
                zl("\u2593  F A I L (preview) FL: PREVIEW OBTAINING OPERATION SEEMS TO GET EMPTY IMAGE.");
                String errString = "PREVIEW ERROR (REQUEST ERROR): EMPTY BMP DOWNLOADED.";
                errorOnPreviewRequest = errString;
                caller.handleDownloadedPreview(null);
                //</editor-fold>
            }
        }
        //</editor-fold>
    }
    /**
     * Returns a MediaStore content URI for the file. It reuses the row whose DATA column equals
     * the absolute path, inserts a new row if the file exists but has none, and returns null when
     * the file is missing or any exception occurs, such as a missing storage permission.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {

        Uri uri;

        try {
            String filePath = imageFile.getAbsolutePath();
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
                            MediaStore.Images.Media._ID },
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[] { filePath }, null);
            // moveToFirst is false when no row matches, which sends control to the insert branch.
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();

                // With _ID 42 the result is EXTERNAL_CONTENT_URI with "/42" appended.
                uri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer
                                .toString(id));

            } else {
                if (cursor != null) cursor.close();
                // A row is inserted only for a file that exists; otherwise null is returned with
                // no MediaStore change.
                if (imageFile.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    uri = context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } else {
                    uri = null;
                }
            }

        } catch (Exception e){
            System.out.println("[zlog] EXCEP in getImageContentUri (POSSIBLE WRITE PERMISSION FAIL) : " + e.toString());
            uri = null;
        }
        return uri;
    }
    //</editor-fold>

    // =====================================================================================================================
    // ================== REQUEST [BASE] =======================================================================
    // =====================================================================================================================

    public interface RequestCallback {

        /**
         * performRequest invokes this on the UI thread with the parsed response map, once it has
         * ruled out a transport failure and a generic auth error.
         */
        public void processResponse(Map<String, Object> resDic);
    }

    /**
     * Receives the preview outcome. handleDownloadedPreview gets null on every failure path in
     * this class, and storeDownloadedPreviewBitmap is called only before a successful handover.
     */
    public interface PreviewDelegate {
        public String storeDownloadedPreviewBitmap(Bitmap bitmap);
        public void handleDownloadedPreview(Bitmap bitmap);

        public void createExternalFolder(String folderPath);
    }

    /**
     * Runs the request on AsyncTask's executor, parses the reply, then starts a short thread that
     * finds the visible activity and posts the dispatch to its UI thread. If no activity is found
     * the result is only logged and neither the callback nor an error handler runs.
     */
    public void performRequest(RequestType_e requestType,
                               String reqMethod,
                               String post,
                               String reqURL,
                               RequestCallback callback) {

        // AsyncTask.execute(Runnable) uses AsyncTask's default serial executor, so requests from
        // this class run one at a time in submission order.
        AsyncTask.execute(new Runnable() {

                @Override
                public void run() {

                    try {

                        //<editor-fold desc="#20434 / #21169">
                        try {
                            ZCustomManager.ZC().zl("Trying to prevent #20434 / #21169 before a request. ");
                            ZCustomManager.ZC().initZDebugModeFromDebPreferences();

                        } catch (Exception e){
                            ZCustomManager.ZC().zl("EXCEP Trying to prevent #20434 / #21169 before a request: " + e);
                        }
                        //</editor-fold>
                        String method = reqMethod;
                        // The dummy server is always called with GET, so no body is written for
                        // it.
                        if(DUMMY_REAL_SERVER) method = "GET";

                                // Credentials are read again on the worker thread, so they reflect
                                // the state when the task runs, not when it was queued.
                                String us = getUserForHeader();
                                String ep = getEncPwdForHeader();

                                zl("\n[ZLOG] \u2593\u2593\u2593 "+ getRequestTypeName(requestType) +" ---> \u2261\u2261\u2261  RQUEST  \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: AU: type: " + requestType.ordinal() + " , post: " + post + " , HEADER: u: " + us + " , p: " + maskSecret(ep) + " secTok: "+ maskSecret(chooseServerToken()) +" , url: " + reqURL);

                                URL endPoint;

                                if(DUMMY_REAL_SERVER) endPoint = new URL(DUMMY_REAL_SERVER_URL);
                                else                  endPoint = new URL(reqURL);


                                // The cast requires an https URL. Anything else throws
                                // ClassCastException, which the outer catch turns into
                                // onCommError(-2).
                                HttpsURLConnection myConnection = (HttpsURLConnection) endPoint.openConnection();
                                myConnection.setRequestMethod(method);
                                // Form encoding matches what getPostDataString writes for POST,
                                // PUT and PATCH bodies.
                                myConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");


                            if(!DUMMY_REAL_SERVER) {
                                // The app token, username and password travel as custom headers on
                                // every non-dummy request, including GETs that send no body.
                                myConnection.setRequestProperty("X-Authorization", "Android " + chooseServerToken());
                                myConnection.setRequestProperty("X-Authentication-User", us);
                                myConnection.setRequestProperty("X-Authentication-Pass", ep);
                                myConnection.setRequestProperty("Accept-Encoding", "gzip");

                                // The 15-second timeouts apply only to methods with a body; GETs
                                // use the connection's defaults.
                                if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {

                                    myConnection.setReadTimeout(15000);
                                    myConnection.setConnectTimeout(15000);

                                    //Creates POST request
                                    myConnection.setDoInput(true);
                                    myConnection.setDoOutput(true);

                                    // The body goes through postStringToMap and then
                                    // getPostDataString, so "{enabled : true}" is written as
                                    // "enabled=true" in UTF-8.
                                    OutputStream os = myConnection.getOutputStream();
                                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                                    writer.write(getPostDataString(postStringToMap(post)));

                                    writer.flush();
                                    writer.close();
                                    os.close();
                                    myConnection.connect();
                                }
                            }


                                //Request done! See response
                                InputStream responseBody;
                                boolean responseSuccess;

                                // Blocks until the status line arrives; IO failures here go to the
                                // outer catch.
                                int status = myConnection.getResponseCode();

                                // 200, 201 and 204 read the normal stream. Any other status reads
                                // the error stream, which can be null when the server sent no
                                // body.
                                if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_CREATED || status == HttpURLConnection.HTTP_NO_CONTENT) {
                                    //Normal path: Server correctly responded
                                    responseBody = myConnection.getInputStream();
                                    responseSuccess = true;
                                } else {
                                    //When server returns an erroneous code, the error stream holds the error description
                                    responseBody = myConnection.getErrorStream();
                                    responseSuccess = false;
                                }

                                // Asking for gzip above turns off the connection's own decoding,
                                // so a gzip body is decoded here.
                                if (responseBody != null && "gzip".equalsIgnoreCase(myConnection.getContentEncoding()))
                                    responseBody = new GZIPInputStream(responseBody);

                            if (responseBody == null)
                                zl("\u2593\u2593\u2593\u2593\u2593\u2593 error in performRequest, responseBody = null.");

                                //Adapt preview request handling to the main successful callback
                                String s;
                                Map<String, Object> resDic;
                                // Preview answers carry image bytes, so only an error answer is
                                // parsed as JSON; a successful one starts from an empty map.
                                if (requestType == RequestType_e.REQUEST_TYPE_PREVIEW) {
                                    zl("*** Adapting preview response to resDic");

                                    // An error body is parsed as JSON so that
                                    // existsAnErrorDescribedInResponse can find its code.
                                    if(!responseSuccess){ //a successful response is image data, not text
                                        s = inputStreamToString(responseBody);
                                        resDic = getResponseInDictionaryFormat(s);
                                    } else {
                                        resDic = new HashMap<>();
                                        s = "only image data is relevant";
                                    }
                                    resDic.put("imageData", responseBody);

                                    byte[] bytes = IOUtils.toByteArray(responseBody);
                                    zl("\n[ZLOG] responseBody bytes length: " + bytes.length);
                                    // decodeByteArray returns null when the bytes are not a
                                    // decodable image.
                                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    resDic.put("imageBmp", bmp);

                                    zl("");
                                } else {
                                    // Non-preview bodies become text and then a map. An empty or
                                    // unparsable body gives an empty map, which the dispatch check
                                    // below weighs together with the status.
                                    s = inputStreamToString(responseBody);
                                    zl("*** JSON STRING: " + s);
                                    resDic = getResponseInDictionaryFormat(s);
                                    zl("\n[ZLOG] \u2593\u2593\u2593 Generic response \u2261\u2261\u2261\u2261\u2261\u2261> RQ: FL: my connection responseCode: " + myConnection.getResponseCode() + " my connection responseMsg: " + myConnection.getResponseMessage() + " res: " + trazableResponse(resDic));
                                }

                                // The extra thread only looks up the current activity and posts
                                // the dispatch, so every handler and callback runs on the UI
                                // thread.
                                new Thread() {
                                    public void run() {
                                        Activity runningActivity = ZCustomManager.ZC().getPossibleRunningActivity();

                                        // Without an activity the result is dropped, so callers
                                        // get no callback and the spinner is not hidden by this
                                        // path.
                                        if(runningActivity == null) {
                                            zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 CRITICAL ERROR \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 Can not getPossibleRunningActivity. RQ: FL: r: "+ getRequestTypeName(requestType)+ " (" + requestType + ")");
                                            return;
                                        }

                                        runningActivity.runOnUiThread(new Runnable() {
                                            public void run() {

                                                try {
                                                    // Dispatches when the body parsed to something, when
                                                    // an error code is present, or when the status was a
                                                    // success. A 204 with an empty body still reaches
                                                    // the callback as an empty map and counts as
                                                    // success. A 500 with an empty body goes to
                                                    // onCommError(500, ...).
                                                    if (((resDic != null && resDic.size() != 0) && (s != null && !s.equals("")))
                                                        || (existsAnErrorDescribedInResponse(resDic))
                                                        || responseSuccess) {

                                                        // Auth codes on non-prelogin requests go to
                                                        // onAuthError, and their handler is skipped.
                                                        if (authErrorInRequest(resDic, requestType)) {

                                                            ResponseErrors_e err = getErrorCodeFromResponse(resDic);
                                                            onAuthError(err, requestType);
                                                        } else {
                                                            zl("performRequest S U C C E S S: ");
                                                            callback.processResponse(resDic);
                                                        }
                                                    } else {
                                                        // Stays 0 if reading the status throws, so
                                                        // onCommError then reports 0.
                                                        int errCod = 0;
                                                        try {
                                                            errCod = myConnection.getResponseCode();
                                                        } catch (Exception e){
                                                            zl("EXCEP retrieving COMM_ERROR errCod. " + e);
                                                        }

                                                        onCommError(errCod, myConnection.getResponseMessage(), requestType);
                                                    }

                                                    // Runs after dispatch on the UI thread, so the
                                                    // handler has already finished with the map.
                                                    myConnection.disconnect();

                                                } catch (Exception e) {

                                                    // Exceptions thrown inside a response handler also
                                                    // land here and become onCommError(-1).
                                                    zl("EXCEP in performRequest (UI thread): " + e);

                                                    ZCustomManager.ZC().showLoading(false);
                                                    onCommError(-1, e.toString(), requestType);
                                                }
                                            }
                                        });
                                    }
                                }.start();
                    } catch (final Exception e) {

                        // Failures before dispatch, such as a bad URL, a timeout or an IO error,
                        // are reported as onCommError(-2) on the UI thread, with the spinner
                        // hidden first.
                        zl("EXCEP in performRequest (background thread): " + e);

                        //<editor-fold desc="Managed internally, so no alert view is called">
                        new Thread() {
                            public void run() {
                                Activity runningActivity = ZCustomManager.ZC().getPossibleRunningActivity();
                                if(runningActivity == null) {
                                    zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 CRITICAL ERROR \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 Can not getPossibleRunningActivity. RQ: FL: r: "+ getRequestTypeName(requestType)+ " (" + requestType + ")");
                                    return;
                                }

                                runningActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        ZCustomManager.ZC().showLoading(false);
                                        onCommError(-2, e.toString(), requestType);
                                    }
                                });
                            }
                        }.start();
                        //</editor-fold>
                    }
        }});
    }

    /**
     * Checks an outside password change first (logout path), then door codes (silent), then
     * enable-notifications with 1001 (replaced message). Any other case shows the localized
     * description in a dialog. Exceptions are only printed.
     */
    private void onAuthError(ResponseErrors_e errorCode, RequestType_e reqType) {

        try {
            String errString = getLocalizedDescForResponseError(errorCode);
            boolean shouldShowError = true;

            ZCustomManager.ZC().showLoading(false);

            zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 AUTH ERROR \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RQ: FL: error:" + errorCode + " desc: " + errString);

            //<editor-fold desc="Pwd changed outside of the app (#22391)">
            if (shouldDoALogoutDueToAExternalPwdChange(errorCode, reqType)) {

                // This branch does no logout of its own. It declines a ringing call and retries
                // the SIP registration, and it still shows the auth dialog.
                zl("FL: (22391) Requesting a future logout due to a rejected credentials by server on code request and registration failed state.");

                if (reqType == RequestType_e.REQUEST_TYPE_DOOR_CODES) {
                    requestingDoorCodes = false;
                }

                // The delayed refresh needs a Looper on this thread; the method is reached from
                // performRequest's UI-thread dispatch.
                try {
                    if (CallIncomingActivity.isInstanciated())
                        CallIncomingActivity.instance().decline();

                    //Refresh the registration a bit later so the credentials are checked again
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            zl("FL: Trying to refresh status programatically to user (22391)");

                            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                            if (lc != null) {
                                lc.refreshRegisters();
                                System.out.println("[zlog] (22391) REFRESHING REGISTER STATUS FROM 9");
                            }
                        }

                    }, 1000);

                } catch (Exception e){
                    System.out.println("EXCEP handling 22391");
                }

            }
            //</editor-fold>
            else if (reqType == RequestType_e.REQUEST_TYPE_DOOR_CODES) {
                // Door-code auth failures are recorded with the code and an auth tag, and no
                // dialog is shown.
                String errString2 = ZCustomManager.ZC().zLocalize(R.string.z_door_codes_not_obtained) + " \n"+ getLocalizedDescForResponseError(errorCode);
                errorOnDoorCodesObtaining = errString2 + " (" + errorCode + ")(AUTH_ERROR)(#20434, only in Debug mode. Try again)";
                shouldShowError = false;

                requestingDoorCodes = false;
            }
            else if (reqType == RequestType_e.REQUEST_TYPE_ENABLE_NOTIFS &&
                    errorCode == ResponseErrors_e.RESPONSE_ERR1001) {

                // The message is replaced by the token-activation text, and the dialog is still
                // shown below.
                zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 POSSIBLE #28126 ERROR (" + getRequestTypeName(RequestType_e.REQUEST_TYPE_ENABLE_NOTIFS) + ") \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593  onEnableNotifsToServerResponse response. ");
                errString = ZCustomManager.ZC().zLocalize(R.string.z_token_activation_failed) +" \n";
            }

        // Every branch except door codes leaves shouldShowError true.
        if(shouldShowError)
            showError(errorCode.val(), errString, ZCustomManager.ZC().zLocalize(R.string.z_auth_error), reqType);
        } catch (Exception e){
            System.out.println("[zlog] EXCEP in onAuthError. " + e);
        }
    }

    /**
     * Handles transport failures and unparsable replies. The commError value is an HTTP status, or
     * -1 for a handler exception, or -2 for a worker exception, or 0 when the status could not be
     * read. Background request types only record text; the others show a dialog.
     */
    private void onCommError(int commError, String errorDesc, RequestType_e requestType) {

        zl("\n[ZLOG] \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 COMMERROR \u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593 RQ: FL: r: "+ getRequestTypeName(requestType)+ " (" + requestType + ") http error:" +commError + " desc: "+ errorDesc);

        String extraMsg = "";
        boolean errorShouldBeShown = true;
        String errString = "";

        String errorString;

         // errString is still empty here, so errorString is the localized unknown-error text
         // followed by a newline.
         if(errString != null && !errString.equals(""))
                errorString = errString;
        else
            errorString = ZCustomManager.ZC().zLocalize(R.string.z_unknown_error) + " \n";


        // Prelogin signs out and shows the dialog with a retry hint. A password change reopens its
        // dialog and shows the error too. Push, enable, door-code and preview failures stay
        // silent.
        switch (requestType){

            case REQUEST_TYPE_PRELOGIN:
                extraMsg = ZCustomManager.ZC().zLocalize(R.string.z_check_cons_or_retry); //Text to add to errString.
                zl("FL: Requesting logout due to a comm error during a prelogin request.");
                ZCustomManager.ZC().zl("logout from 8");
                ZCustomManager.ZC().logoutDefaultAccount(true);
                break;

            case REQUEST_TYPE_PWD_CHANGE:
                // Runs before the dialog below, so the change dialog is open underneath the error.
                onFailedPwdChangeRequest();
                break;

            case REQUEST_TYPE_PUSHKIT_TOKEN_SENT:
                extraMsg = ZCustomManager.ZC().zLocalize(R.string.z_token_sent_failed); //Text to add to errString.

                //Background silent request
                String msg = errorString + extraMsg + " (COMM_ERROR " + commError + ")";
                // For a 500 this reads: the unknown-error text, then the token-sent text, then "
                // (COMM_ERROR 500)".
                errorOnPushTokenSentOrEnable = msg;
                errorShouldBeShown = false;

                break;

            case REQUEST_TYPE_ENABLE_NOTIFS:
                extraMsg = ZCustomManager.ZC().zLocalize(R.string.z_token_activation_failed); //Text to add to errString.

                //Background silent request
                msg = errorString + extraMsg + " (COMM_ERROR " + commError + ")";
                errorOnPushTokenSentOrEnable = msg;
                errorShouldBeShown = false;

                break;

            case REQUEST_TYPE_DOOR_CODES:
                extraMsg = ""; //Text to add to errString.

                msg = errorString + extraMsg + " (COMM_ERROR " + commError + ")";
                // Also clears requestingDoorCodes below, so a new door-code request can follow.
                errorOnDoorCodesObtaining = msg; //Background silent request

                errorShouldBeShown = false;
                requestingDoorCodes = false;

                break;

            case REQUEST_TYPE_PREVIEW:
                //Managed internally, so no alert view is called
                errorOnPreviewRequest = "PREVIEW ERROR (COMM ERROR) COMMERROR: " + commError + ", ERROR DESC: " + errString;
                // Preview failures reach the caller only through errorOnPreviewRequest; this
                // handler does not call the delegate.
                errorShouldBeShown = false;
                break;

            default: break;
        }

        // The spinner is hidden for every request type, silent or not.
        ZCustomManager.ZC().showLoading(false);

        if(errorShouldBeShown){
            String msg = errorString + extraMsg;
            showError(commError, msg, ZCustomManager.ZC().zLocalize(R.string.z_comm_error), requestType);
        }
    }

    /**
     * Reads the stream line by line with the platform charset and ends every line with '\n', so
     * "ab" becomes "ab\n". A null stream or a read error gives "".
     */
    private String inputStreamToString(InputStream inputStream) {

        String s;
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder total = new StringBuilder();
            // readLine drops "\r\n" or "\n" endings, so line endings are normalised to "\n".
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line).append('\n');
            }

            s = total.toString();

        } catch (Exception e) {

            zl("EXCEP in inputstreamToString: " + e);

            s = "";
        }
        return s;
    }

    /**
     * Joins the pairs as key=value with '&' between them, in HashMap iteration order. For
     * {enabled=true, a=b} it can produce "a=b&enabled=true".
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{

        StringBuilder result = new StringBuilder();
        boolean first = true;
        //iterate here - hashmap of post params
        for(Map.Entry<String, String> entry : params.entrySet()){
            if (first)
                first = false;
            else
                result.append("&");

            // URLEncoder turns a space into '+' and reserved characters into %XX.
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        zl("getPostDataString: result: " + result.toString());
        return result.toString();
    }

    /**
     * Parses the "{k : v, k2 : v2}" pseudo-JSON the request methods build into a map. A part
     * without " : " throws, and the pairs parsed before it are returned; "" gives an empty map.
     */
    private HashMap<String, String> postStringToMap(String post) {
        zl("postStringToMap: START post: " + post);
        HashMap<String, String> result = new HashMap<String, String>();

        try {
            // Removes every brace, not only the outer ones, then splits on commas.
            String[] separatedPairs = post.replace("{", "").replace("}", "").split(",");
            for (int i = 0; i < separatedPairs.length; i++) {
                // The separator includes the spaces, so "enabled:true" would not split and would
                // end the parsing.
                String[] keyValue = separatedPairs[i].split(" : ");
                zl("key: " + keyValue[0].trim() + " value: " + keyValue[1].trim());
                result.put(keyValue[0].trim(), keyValue[1].trim());
            }
            zl("postStringToMap: END result map: " + result.toString());
        } catch(Exception e){
            zl("EXCEP in postStringToMap: " + e);
        }

        return result;
    }

    // =====================================================================================================================
    // ================== AUTHORIZATION AUXILIARS ( REACHABLE DEFAULT INSTANCE NECESITY ) ================================
    // =====================================================================================================================

    public String getStoredPushkitToken(){
            // Reads the "PTOKEN" preference; "" means no token has been stored.
            String token = ZCustomManager.ZC().retrieveStringFromPrefs("PTOKEN");
            if(token.equals("")){
                zl("PT: WARNING: No token found.");
                token = "";
            } else {
                zl("PT: Getting token: " + token);
            }
        return token;
    }

    public String getUserForHeader(){
        zl("-> AU: getUserForHeader");
        // Passing true to getDefaultAccountUsername is what every caller of this method relies on
        // for the header username.
        return ZCustomManager.ZC().getDefaultAccountUsername(true);
    }
    /**
     * Tries the stored encrypted password first, then the password typed in this session, then
     * getAuthString, and returns "" when all three are empty.
     */
    private String getEncPwdForHeader(){
        zl("-> AU: getEncPwdForHeader");

        String ep = "";
        ep = ZCustomManager.ZC().getStoredEncryptedPwd();
        if(ep.equals("")) {
            zl(" AU: 1. WARNING: Stored encrypted pwd is empty, can't be used, let see getLastPwdLoggedIn.");
            if (ZCustomManager.ZC().lastTriedPwdInThisSession == null || ZCustomManager.ZC().lastTriedPwdInThisSession.equals("")) {
                zl(" AU: 2. WARNING: lastTriedPwdInThisSession is also empty, can't be used, let see getAuthString");

                if(ZCustomManager.ZC().getAuthString().equals("")) {
                    zl(" AU: 3. WARNING: getAuthString pwd is also empty, can't be used, empty enc pwd will be returned");
                    ep = "";
                } else {
                    ep = ZCustomManager.ZC().getAuthString();
                    zl(" AU: 3. getAuthString pwd is not empty ("+ maskSecret(ep) +"), and should be encrypted already. ");
                }
            } else {
                ep = ZCustomManager.ZC().lastTriedPwdInThisSession;
                zl(" AU: 2. lastEnteredPwd pwd is not empty ("+ maskSecret(ep) +"), and should be encrypted already. ");
            }
        } else {
            zl(" AU: 1. Stored encrypted pwd is not empty, can be used: " + maskSecret(ep));
        }

        return ep;
    }

    //Keeps credentials and tokens out of the logs
    private String maskSecret(String secret) {
        // Returns "***" for any non-empty value and "(empty)" for null or "", so a log shows
        // whether a secret is present without its content.
        return (secret == null || secret.isEmpty()) ? "(empty)" : "***";
    }

    // =====================================================================================================================
    // ================== AUXILIARS ==========================================================================
    // =====================================================================================================================

    private int getResponseCodeFromResponse(Map<String, Object> resDic){
        // Parses "responseCode" through Double, so "200" and 200.0 both give 200. It returns -1
        // when the key is missing or the value cannot be parsed.
        int resCode = -1;
        try {
            if(resDic.get(RESPONSE_CODE_KEY) != null)
                resCode = Double.valueOf(resDic.get(RESPONSE_CODE_KEY).toString()).intValue();
            else
                resCode = -1;
        } catch (Exception e){
            zl("EXCEP getting response code from dic: " + e);
        }
        return resCode;
    }
    /**
     * Returns null when the map has no "code" key. It also returns null when parsing fails, for
     * example on a null map or a non-numeric value.
     */
    private ResponseErrors_e getErrorCodeFromResponse(Map<String, Object> resDic){

        ResponseErrors_e errcode = null;

        try{
            Object errorCodeObj = resDic.get(ERROR_CODE_KEY);
            if(errorCodeObj == null){
                zl("FL: getErrorCodeFromResponse -> Not error code found on response");
                return null;
            } else {
                int errval = Double.valueOf(String.valueOf(errorCodeObj)).intValue(); //parsed through Double since the value may come as a decimal
                zl("FL: getErrorCodeFromResponse -> error code found on response: " + trazableResponse(resDic));
                // For a code that arrives as 1004.0, the Double step gives 1004 before the enum
                // lookup.
                errcode = ResponseErrors_e.errorWithMValue(errval);
            }
        } catch (Exception e){
            zl("EXCEP getting error code from dic: " + e);
        }
        return errcode;
    }
    private String getErrorDescFromResponse(Map<String, Object> resDic){
        String errDesc = "-";
        try {
            // A missing key gives the text "null"; "-" remains only when the lookup itself throws,
            // as on a null map.
            errDesc = String.valueOf(resDic.get(ERROR_DESC_KEY));
        } catch (Exception e){
            zl("EXCEP getting error desc from dic: " + e);
        }
        return errDesc;
    }
    /**
     * Maps known server codes to localized text. 1023 and 1024 use fixed English strings, and null
     * or any unlisted code gives the unknown-error text.
     */
    private String getLocalizedDescForResponseError(ResponseErrors_e errorCode){
        String str;

        if(errorCode != null) {
            switch (errorCode) {
                case RESPONSE_ERR1000: str = ZCustomManager.ZC().zLocalize(R.string.z_unexpected_error); break;
                case RESPONSE_ERR1001: str = ZCustomManager.ZC().zLocalize(R.string.z_missing_auth); break;

                case RESPONSE_ERR1002: str = ZCustomManager.ZC().zLocalize(R.string.z_unauth_app_consumer); break;
                case RESPONSE_ERR1003: str = ZCustomManager.ZC().zLocalize(R.string.z_unauth_SIP_user); break;
                case RESPONSE_ERR1004: str = ZCustomManager.ZC().zLocalize(R.string.z_user_auth_failed); break;
                case RESPONSE_ERR1005: str = ZCustomManager.ZC().zLocalize(R.string.z_forbbiden_request); break;

                case RESPONSE_ERR1010: str = ZCustomManager.ZC().zLocalize(R.string.z_missing_param); break;
                case RESPONSE_ERR1011: str = ZCustomManager.ZC().zLocalize(R.string.z_missing_field); break;

                case RESPONSE_ERR1020: str = ZCustomManager.ZC().zLocalize(R.string.z_user_not_found); break;
                case RESPONSE_ERR1021: str = ZCustomManager.ZC().zLocalize(R.string.z_intercom_not_found); break;
                case RESPONSE_ERR1022: str = ZCustomManager.ZC().zLocalize(R.string.z_app_not_found); break;
                case RESPONSE_ERR1023: str = "Preview not found"; break;
                case RESPONSE_ERR1024: str = "Preview name incorrect"; break;
                default:               str = ZCustomManager.ZC().zLocalize(R.string.z_unknown_error); break;
            }
        } else {
            str = ZCustomManager.ZC().zLocalize(R.string.z_unknown_error);
        }

        return str;
    }
    /**
     * Turns each top-level entry (a nested door map) into door-number text to code text. For entry
     * "0" -> {number=1, code="00"} this gives "1" -> "00", and a repeated door number keeps the
     * later code. A non-map value throws and leaves the entries collected so far.
     */
    private Map<String, String> getDoorCodesFromResponse(Map<String, Object> resDic) {
        Map<String, String> doorCodes = new HashMap<>();
        try {
            for (Map.Entry<String, Object> entry : resDic.entrySet()) {
                // An error reply, whose top-level "code" value is not a map, would throw here; the
                // catch records a parse error.
                doorCodes.put( String.valueOf( ((Map)entry.getValue()).get(DOOR_NUMBER_KEY)), /* value from number key*/
                               String.valueOf( ((Map)entry.getValue()).get(DOOR_CODE_KEY)));  /* value from code key*/
            }

        } catch (Exception e){
            zl("EXCEP getting door codes from dic (null will be returned: " + e);

            errorOnDoorCodesObtaining = ZCustomManager.ZC().zLocalize(R.string.z_door_codes_not_obtained)+ " (PARSE_ERROR)";
        }
        return doorCodes;
    }

    /**
     * Gives a short name for logs by indexing the array with the enum ordinal. The array order
     * must match the enum's constant order.
     */
    private String getRequestTypeName(RequestType_e rType){
        String[] requestTypeNames = new String[] {
                "PRELOGIN",
                "EN_NOTIF",
                "PWD_CHNG",
                "DOOR_COD",
                "PUSHKIT ",
                "PREVIEW ",
                "unknown "};

                String s;
                // An ordinal at or beyond REQUEST_TYPE_MAX returns a fixed out-of-range text
                // instead of indexing the array.
                if(rType.ordinal() >= RequestType_e.REQUEST_TYPE_MAX.ordinal())
                    s = "Request type fuera de rango";
                else
                    s = requestTypeNames[rType.ordinal()];

        return s;
    }

    // =====================================================================================================================
    // ================== TEMP (ZOPERATIONS) ===============================================================================
    // =====================================================================================================================

    public String getAPIBaseUrl(){
        String baseUrl = "https://" + ZCustomManager.ZC().DEFAULT_Z_SERVER_URL + ":" + API_REST_PORT + API_URL_PART + API_REST_VERSION;

        return baseUrl;
    }

    private String getUUID() {
        // Reads the "UUID" preference; "" means storeUUID has not been called with a value yet.
        String uuid = ZCustomManager.ZC().retrieveStringFromPrefs("UUID");
        if(uuid.equals("")){
            zl("PT: WARNING: No UUID found.");
            uuid = "";
        } else {
            zl("PT: Getting UUID: " + uuid);
        }
        return uuid;
    }
    public void storeUUID(String uuid){
        zl("PT: Storing UUID: " + uuid);
        // storeStringInPrefs takes the value first and the key second.
        ZCustomManager.ZC().storeStringInPrefs(uuid, "UUID");
    }
    public void storePushkitToken(String token){
        zl("PT: Storing push token: " + token);
        ZCustomManager.ZC().storeStringInPrefs(token, "PTOKEN");
    }

    //FAKE COMMS
    public boolean inFakeCommsMode() {
        // Exposes SIMULATED_COMMS so other classes can check the mode.
        return SIMULATED_COMMS;
    }

    public void turnOnFakeCommsMode(boolean on) {
        // Takes effect for the next request method call; requests already queued in performRequest
        // are not affected.
        SIMULATED_COMMS = on;
    }

    /**
     * Opens the password-change page in AssistantActivity when it exists, otherwise in
     * LinphoneActivity. It shows an error with -1 for a null URL, -2 for an empty one, or -3 when
     * neither activity exists.
     */
    private void goToPwdChangeUrl(String pwdChangeURL) {
        try {

            int failErrorCode = 0; //Default: All ok, not failure in-between

            // Any non-empty string passes; the URL itself is not checked.
            if(pwdChangeURL == null) failErrorCode = -1;
            else if (pwdChangeURL.equals("")) failErrorCode = -2;

            if(failErrorCode != 0){

                showError(failErrorCode, ZCustomManager.ZC().zLocalize(R.string.z_pwd_chg_url_not_obtained), ZCustomManager.ZC().zLocalize(R.string.z_error), RequestType_e.REQUEST_TYPE_PRELOGIN);
            } else {

                // The early returns keep the successful paths away from the -3 error below.
                if (AssistantActivity.instance() != null) {
                    AssistantActivity.instance().goToUrl(pwdChangeURL);
                    return;
                } else if (LinphoneActivity.instance() != null) {
                    LinphoneActivity.instance().goToUrl(pwdChangeURL);
                    return;
                } else {

                    ZCustomManager.ZC().zl("ERROR: CAN'T GO TO PWD CHG URL CAUSE NO VALID CLASS IS INSTANTIATED.");

                    failErrorCode = -3;
                    showError(failErrorCode, ZCustomManager.ZC().zLocalize(R.string.z_check_cons_or_retry), ZCustomManager.ZC().zLocalize(R.string.z_url_inaccessible), RequestType_e.REQUEST_TYPE_PRELOGIN);
                }
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP going to Validate URL. " + e);
        }
    }

    /**
     * True only when the "code" value parses to something other than -1. A missing key, "-1",
     * non-numeric text or a null map all give false, and "1004" gives true.
     */
    private boolean existsAnErrorDescribedInResponse (Map<String, Object> resDic){

        int errorCode = -1;

        if (resDic!=null) {
            try {
                Object errorCodeObj = resDic.get(ERROR_CODE_KEY);
                if (errorCodeObj == null) {
                    zl("FL: existsAnErrorDescribedInResponse -> Not error code found on response");
                } else {
                    // "-1" and -1.0 both parse to -1 and so count as no error, which is the code
                    // the simulated responses use.
                    int errval = Double.valueOf(String.valueOf(errorCodeObj)).intValue(); //parsed through Double since the value may come as a decimal
                    errorCode = errval;

                    zl("FL: existsAnErrorDescribedInResponse -> error code found on response: " + trazableResponse(resDic));

                }
            } catch (Exception e) {
                zl("EXCEP getting error code from dic: " + e);
            }
        }

        // A code outside the known error enum still counts as an error here.
        return (errorCode != -1);
    }

    /**
     * Codes 1001 to 1004 and 1020 are auth errors for every request type except prelogin, which
     * handles them in onPreLoginResponse.
     */
    private boolean authErrorInRequest (Map<String, Object> resDic, RequestType_e reqType){
        ResponseErrors_e errorCode = getErrorCodeFromResponse(resDic);
        boolean authError = false;
        boolean casesToHandleSeparately = false;

        if (errorCode != null) {

            // A code that getErrorCodeFromResponse cannot map gives null and is not treated as an
            // auth error.
            authError = (errorCode == ResponseErrors_e.RESPONSE_ERR1001 ||
                         errorCode == ResponseErrors_e.RESPONSE_ERR1002 ||
                         errorCode == ResponseErrors_e.RESPONSE_ERR1003 ||
                         errorCode == ResponseErrors_e.RESPONSE_ERR1004 ||
                         errorCode == ResponseErrors_e.RESPONSE_ERR1020);

            //Prelogin handles its own auth errors
            casesToHandleSeparately = (reqType == RequestType_e.REQUEST_TYPE_PRELOGIN);

            if (authError && !casesToHandleSeparately) {
                return true;
            }
        }

        return false;
    }

    public void showError(int errorCode, String errString, String title, RequestType_e reqType){

        // Uses LinphoneManager's context as the default for the dialog.
        Context ctxt = LinphoneManager.getInstance().getContext();

        showError(errorCode, errString, title, reqType, ctxt);
    }
    public void showError(int errorCode, String errString, String title, RequestType_e reqType, Context ctxt){

        if (reqType == null)
            reqType = RequestType_e.REQUEST_TYPE_UNKNOWN;

        // For request-type ordinal 3 and HTTP 500 this adds "(error: 3|500)" on a new line after
        // the text; a null request type is reported with the unknown type's ordinal.
        String msg = errString + " \n(error: " + reqType.ordinal()+"|"+errorCode+")";

        //The context may be unavailable here; catching keeps the caller (and its spinner handling) running
        try {

            ZCustomManager.ZC().showDialogMessage(title, msg, ctxt);

        } catch (Exception e){
            zl("EXCEP en showError, probably context can not be obtained. " + e);
        }
    }
    public void showResponseError(ResponseErrors_e errorCode, RequestType_e reqType){
        // Builds the dialog from the localized description of the response code, under the generic
        // error title.
        showError(errorCode.val(), getLocalizedDescForResponseError(errorCode), ZCustomManager.ZC().zLocalize(R.string.z_error), reqType);
    }

    /**
     * Makes the map fit on one log line by dropping CR and LF; a null map prints "- NIL -".
     */
    private String trazableResponse(Map<String, Object> resDic){
        String traza;

        if(resDic == null)
           traza = "- NIL -";
        else { //trim the newlines for a single-line trace
            traza = resDic.toString().replaceAll("\r", "").replaceAll("\n", "");
        }
        return traza;
    }
    private String removeSensibleInfoFromError(String error){

        // Replaces the server host with "Server" and the API port with "P", then the literal
        // fragments ".80" and ".247" with ".x". The host goes first so later replacements do not
        // cut into it.
        String newError = error.replace(ZCustomManager.ZC().DEFAULT_Z_SERVER_URL, "Server");
        newError = newError.replace(API_REST_PORT, "P");
        newError = newError.replace(".80", ".x");
        newError = newError.replace(".247", ".x");

        return newError;
    }

    /* Choose a proper token depending on the environment.
        Is based on the ZCustomManager.DEFAULT_Z_SERVER_URL */
    private String chooseServerToken(){

        String token;

        // The production token is chosen only when the host equals PROD_URL and is neither
        // DEV1_URL nor DEV2_URL; every other host gets the development token.
        boolean onProduct = ZCustomManager.ZC().DEFAULT_Z_SERVER_URL.equals(ZCustomManager.ZC().PROD_URL);
         onProduct = (onProduct &&
                !ZCustomManager.ZC().DEFAULT_Z_SERVER_URL.equals(ZCustomManager.ZC().DEV1_URL) &&
                !ZCustomManager.ZC().DEFAULT_Z_SERVER_URL.equals(ZCustomManager.ZC().DEV2_URL));

        if (onProduct) {
            System.out.println("AA: Choosen SERVER_TKN_PROD: " + maskSecret(SERVER_TKN_PROD));
            token = SERVER_TKN_PROD;
        } else {
            System.out.println("AA: Choosen SERVER_TKN_DEV: " + maskSecret(SERVER_TKN_DEV));
            token = SERVER_TKN_DEV;
        }

        return token;
    }

    /**
     * True only for error 1004 on a non-prelogin request while the default proxy's registration
     * has failed. A missing core or proxy, or any exception, gives false.
     */
    public boolean shouldDoALogoutDueToAExternalPwdChange(ResponseErrors_e errorCode, RequestType_e reqType){

        boolean resp = false;
        LinphoneCore.RegistrationState currentRegistrationState = null;

        try{
            LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
            if(lc != null){

                LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
                if(lpc != null)
                    currentRegistrationState = lpc.getState();
            }

            // A null state, meaning no core or no default proxy, keeps the answer false.
            if(currentRegistrationState != null) {

                resp =  (errorCode == ResponseErrors_e.RESPONSE_ERR1004 &&
                        currentRegistrationState == LinphoneCore.RegistrationState.RegistrationFailed &&
                        reqType != RequestType_e.REQUEST_TYPE_PRELOGIN);
            }
        } catch (Exception e) {
            System.out.println("[zlog] EXCEP in shouldDoALogoutDueToAExternalPwdChange. " + e);
        }

        return resp;
    }

    /**
     * If previewName doesn't contain vp and a penultimate name exists, that name is used and also
     * recorded as the last received name. Otherwise the name comes back unchanged, including when
     * either argument is null.
     */
    private String checkCorrectPreviewName(String previewName, String vp) {

        /* #27193: if the received preview name does not contain the VP of the call in progress,
        * the penultimate received preview name is used instead. */

        zl("CHECKING #27193 ISSUE");
        String prevName = previewName;
        try {

            String penultimatePreviewName = ZCustomManager.penultimatePreviewImageNameReceived;
            if(prevName != null && vp != null){
                if(! prevName.contains(vp) ){
                    if (penultimatePreviewName != null) {

                        zl("Warning: \u221A (#27193) previewName " + prevName + " does not contain the VP of the call in progress " + vp + ". Using penultimate preview name " + penultimatePreviewName + " in order to control a possible #27193 issue");
                        // With vp "B" and name "cam_A", the penultimate name (say "cam_B")
                        // replaces it. The last-received name is also overwritten, while the
                        // penultimate name stays as it was.
                        prevName = penultimatePreviewName;
                        ZCustomManager.lastPreviewImageNameReceived = prevName;
                    } else {

                        zl("WARNING: (!) (#27193) previewName " + prevName + " does not contain the VP of the call in progress " + vp + " but the control for a possible #27193 issue can't be applied cause penultimateCallPreviewFilename is empty. Preview name won't be changed. Error will be handle at callback.");
                    }
                } else {
                    zl("\u221A\u221A (#27193) The received VP is included in the previewName. No change will be done in it.");
                }
            } else {

                zl("WARNING: (#27193) previewName or VP are nil. The request won't be correct. Its error will be handle at callback-");
            }
        } catch (Exception e){
            System.out.println("[zlog] (#27193) EXCEP in %@ trying to to control a possible #27193 issue: " + e);
        }

        return prevName;
    }

    public void zl(String msg) {
        // Prints only while ZCustomManager.Z_VERBOSE is on, so none of the traces here reach
        // stdout otherwise.
        if (ZCustomManager.Z_VERBOSE)
            System.out.println("[ZLOG] " + msg);
    }

    /**
     * JSONObject.NULL gives an empty map; any other object is converted recursively by toMap.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Copies every key. Nested objects become Maps and arrays become Lists, so door entries arrive
     * as Map values that getDoorCodesFromResponse can read.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object o = object.get(key);
            if(o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if(o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
            map.put(key, o);
        }
        return map;
    }

    /**
     * Keeps element order, converting nested objects and arrays the same way toMap does.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object o = array.get(i);
            if(o instanceof JSONArray) {
                o = toList((JSONArray) o);
            }
            else if(o instanceof JSONObject) {
                o = toMap((JSONObject) o);
            }
            list.add(o);
        }
        return list;
    }


    /**
     * Parses a JSON reply into a map. An array becomes index keys, so "[{..},{..}]" gives {"0":
     * .., "1": ..}. null, "" or a parse error gives an empty map.
     */
    public static Map<String, Object> getResponseInDictionaryFormat(String jsonStr){

        Map<String, Object> map = new HashMap<>(); // Empty dic will be returned

        try {

            if(jsonStr == null){
                ZCustomManager.ZC().zl("JS: WARNING: processJSONStringResponse. jsonStr was null. Empty dict will be returned.");
            } else if(jsonStr.equals("")){
                ZCustomManager.ZC().zl("JS: WARNING: processJSONStringResponse. jsonStr was empty. Empty dict will be returned.");
            } else {

                // Top-level arrays are re-keyed by index because callers expect a Map; this is how
                // a door-code list reaches getDoorCodesFromResponse.
                if(isJSONArray(jsonStr)){
                    JSONArray jsonDic = new JSONArray(jsonStr);

                    List<Object> list = toList(jsonDic);
                    map = listToMap(list);

                }else {
                    JSONObject jsonDic = new JSONObject(jsonStr);
                    map = jsonToMap(jsonDic);
                }
            }
        } catch(Exception e){
            ZCustomManager.ZC().zl("JS: EXCEP in getResponseInDictionaryFormat: " + e);
        }
        return map;
    }

    /**
     * Looks only at the first non-blank character: '[' gives true, while '{' or anything else
     * gives false.
     */
    public static boolean isJSONArray(String jsonStr){ /* Brief: Is true when the json starts by a square bracket */
        boolean isArray = false;

        if(jsonStr == null){
            ZCustomManager.ZC().zl("JS: ERROR in isJSONArray: jsonStr is null");
        } else if(jsonStr.equals("")){
            ZCustomManager.ZC().zl("JS: ERROR in isJSONArray: jsonStr is empty");
        } else {
            String trimmedStr = jsonStr.trim();
            // A whitespace-only string trims to "" and makes substring throw;
            // getResponseInDictionaryFormat catches that and returns an empty map.
            String firstChar = trimmedStr.substring(0,1);

            if(firstChar.equals("[")){
                ZCustomManager.ZC().zl("JS: isJSONArray? YES");
                isArray = true;
            } else if (firstChar.equals("{")){
                ZCustomManager.ZC().zl("JS: isJSONArray? NO, it seems a dictionary");
            } else {
                ZCustomManager.ZC().zl("JS: WRNING in isJSONArray: Can not decide it over this jsonStr: " + jsonStr);
            }
        }

        return isArray;
    }

    /**
     * Uses each element's position as its key, so a list of three gives keys "0", "1" and "2". A
     * null or empty list gives an empty map.
     */
    public static Map<String, Object> listToMap(List<Object> list){

        Map<String, Object> map = new HashMap<>(); // Empty dic will be returned

        if(list == null){
            ZCustomManager.ZC().zl("JS: ERROR in listToMap: list is null. Empty map will be returned.");
        } else if(list.size() == 0){
            ZCustomManager.ZC().zl("JS: ERROR in listToMap: list is empty. Empty map will be returned.");
        } else {
            int index = 0;
            // The index grows by one per element in list order, so keys match the JSON array
            // positions.
            for (Object i : list)
                map.put(String.valueOf(index++), i);

            ZCustomManager.ZC().zl("JS: listToMap of this list:" + list.toString() + " >>>Maps to>>> " + map.toString());
        }

        return map;
    }
}
