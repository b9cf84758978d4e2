/*
 * Keeps app settings as typed keys in one private SharedPreferences file, and edits the core's
 * accounts. Each getter reads with its own default, so a value never stored returns that default,
 * for example 30 for the incoming timeout or 1024 for the bandwidth limit. Writes use apply, which
 * stores them asynchronously. The preferences come from the manager's context when the manager
 * exists and from the service otherwise, so one of the two must be running.
 */
package com.selletra.intercom;

import android.content.Context;
import android.content.SharedPreferences;

import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

/**
 * The app's settings, kept in the service's shared preferences, and the core's accounts.
 */
public class LinphonePreferences {
	private static final String PREFS_FILE = "linphone_preferences";
	private static LinphonePreferences instance;

	public static synchronized LinphonePreferences instance() {
		// Created lazily on first use; synchronized so that two threads cannot make two instances.
		if (instance == null) instance = new LinphonePreferences();
		return instance;
	}

	private LinphonePreferences() {
	}

	private SharedPreferences prefs() {
		// LinphoneService.instance throws when the service is not running, so reading or writing a
		// setting then fails.
		Context context = LinphoneManager.isInstanciated() ? LinphoneManager.getInstance().getContext() : LinphoneService.instance();
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}

	private boolean getBool(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private void setBool(String key, boolean value) {
		prefs().edit().putBoolean(key, value).apply();
	}

	private String getStr(String key, String def) {
		return prefs().getString(key, def);
	}

	private void setStr(String key, String value) {
		prefs().edit().putString(key, value).apply();
	}

	public LinphoneCore getLc() {
		return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
	}

	// Accounts

	public int getDefaultAccountIndex() {
		// Finds the default account's index in the core's list by identity; the result is -1 when
		// there is no default or it is not in the list.
		LinphoneProxyConfig defaultPrx = getLc().getDefaultProxyConfig();
		LinphoneProxyConfig[] prxCfgs = getLc().getProxyConfigList();
		for (int i = 0; i < prxCfgs.length; i++) {
			if (prxCfgs[i] == defaultPrx) return i;
		}
		return -1;
	}

	// Removes the account at index n and its auth info; an index out of range does nothing
	public void deleteAccount(int n) {
		LinphoneProxyConfig[] prxCfgs = getLc().getProxyConfigList();
		if (n < 0 || n >= prxCfgs.length) return;
		LinphoneProxyConfig prxCfg = prxCfgs[n];
		// The auth info is looked up by the account's user name, realm and domain; if none
		// matches, only the account itself is removed.
		LinphoneAuthInfo authInfo = getLc().findAuthInfo(prxCfg.getAddress().getUserName(), prxCfg.getRealm(), prxCfg.getAddress().getDomain());
		if (authInfo != null) getLc().removeAuthInfo(authInfo);
		getLc().removeProxyConfig(prxCfg);
		// When the core reports no default afterwards but accounts remain, the first one left
		// becomes the default.
		if (getLc().getDefaultProxyConfig() == null && getLc().getProxyConfigList().length > 0) {
			getLc().setDefaultProxyConfig(getLc().getProxyConfigList()[0]);
		}
	}

	public String getXmlrpcUrl() {
		// An empty string, not null, when no URL is stored.
		return getStr("xmlrpc_url", "");
	}

	public void setPushNotificationRegistrationID(String regId) {
		setStr("push_notification_regid", regId);
	}

	public String getPushNotificationRegistrationID() {
		// Unlike most getters, this returns null when no ID has been stored.
		return getStr("push_notification_regid", null);
	}

	// Video

	public void enableVideo(boolean enable) { setBool("video_enabled", enable); }
	public boolean isVideoEnabled() { return getBool("video_enabled", false); }

	public void setInitiateVideoCall(boolean initiate) { setBool("video_initiate_call", initiate); }
	public boolean shouldInitiateVideoCall() { return getBool("video_initiate_call", false); }

	public void setAutomaticallyAcceptVideoRequests(boolean accept) { setBool("video_auto_accept", accept); }
	public boolean shouldAutomaticallyAcceptVideoRequests() { return getBool("video_auto_accept", false); }

	public void setVideoPreset(String preset) { setStr("video_preset", preset); }
	public String getVideoPreset() { return getStr("video_preset", "default"); }

	public void setPreferredVideoSize(String size) { setStr("video_size", size); }
	public String getPreferredVideoSize() { return getStr("video_size", "qvga"); }

	public void setPreferredVideoFps(int fps) { prefs().edit().putInt("video_fps", fps).apply(); }
	/**
	 * 0 is the default frame rate, which matches the first entry the settings screen offers.
	 */
	public int getPreferredVideoFps() { return prefs().getInt("video_fps", 0); }

	public void setBandwidthLimit(int kbps) { prefs().edit().putInt("bandwidth_limit", kbps).apply(); }
	public int getBandwidthLimit() { return prefs().getInt("bandwidth_limit", 1024); }

	public void enableOverlay(boolean enable) { setBool("overlay", enable); }
	public boolean isOverlayEnabled() { return getBool("overlay", true); }

	// Call

	public void enableDeviceRingtone(boolean enable) { setBool("device_ringtone", enable); }
	public boolean isDeviceRingtoneEnabled() { return getBool("device_ringtone", false); }

	public void enableAutoAnswer(boolean enable) { setBool("auto_answer", enable); }
	public boolean isAutoAnswerEnabled() { return getBool("auto_answer", false); }

	public void sendDtmfsAsRfc2833(boolean use) { setBool("dtmf_rfc2833", use); }
	public boolean useRfc2833Dtmfs() { return getBool("dtmf_rfc2833", false); }

	public void sendDTMFsAsSipInfo(boolean use) { setBool("dtmf_sipinfo", use); }
	/**
	 * Of the two DTMF modes, SIP INFO is on by default and RFC 2833 is off.
	 */
	public boolean useSipInfoDtmfs() { return getBool("dtmf_sipinfo", true); }

	// The timeout is also set on the core, which applies it to incoming calls
	public void setIncTimeout(int timeout) {
		prefs().edit().putInt("incoming_timeout", timeout).apply();
		// Stored first, then passed to the core only when one exists; without a core only the
		// preference changes.
		if (getLc() != null) getLc().setIncomingTimeout(timeout);
	}
	public int getIncTimeout() { return prefs().getInt("incoming_timeout", 30); }

	// Network

	public void setIceEnabled(boolean enable) { setBool("ice", enable); }
	public boolean isIceEnabled() { return getBool("ice", true); }

	public void setPushNotificationEnabled(boolean enable) { setBool("push_notification", enable); }
	public boolean isPushNotificationEnabled() { return getBool("push_notification", false); }

	public void setWifiOnlyEnabled(boolean enable) { setBool("wifi_only", enable); }
	public boolean isWifiOnlyEnabled() { return getBool("wifi_only", true); }

	public void enableDozeMode(boolean enable) { setBool("doze_mode", enable); }
	public boolean isDozeModeEnabled() { return getBool("doze_mode", true); }

	// Advanced

	public void setBackgroundModeEnabled(boolean enable) { setBool("background_mode", enable); }
	public boolean isBackgroundModeEnabled() { return getBool("background_mode", false); }

	public void setServiceNotificationVisibility(boolean show) { setBool("service_notification", show); }
	public boolean getServiceNotificationVisibility() { return getBool("service_notification", false); }

	public void setAutoStart(boolean autoStart) { setBool("auto_start", autoStart); }
	public boolean isAutoStartEnabled() { return getBool("auto_start", false); }
}
