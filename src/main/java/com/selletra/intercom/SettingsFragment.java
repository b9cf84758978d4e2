/*
 * Builds the settings screen from the preferences resource. It fills the video size and frame-rate
 * lists, binds a change listener to each preference, shows the stored values and finally lets
 * ZCustomManager apply its preset. Each listener converts the new value, writes it through the
 * matching LinphonePreferences setter and accepts the change. initSettings only sets the views
 * programmatically, which does not fire the change listeners, so opening the screen writes nothing
 * to LinphonePreferences.
 */
package com.selletra.intercom;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

/**
 * Settings screen: each preference stores its new value in LinphonePreferences through its change
 * listener. On creation the preset from ZCustomManager is applied when it is allowed.
 */
public class SettingsFragment extends PreferenceFragment {
	/**
	 * Used both as entries and as values, so the text shown is exactly the value stored.
	 */
	private static final String[] VIDEO_SIZES = { "qcif", "qvga", "cif", "vga", "720p" };
	/**
	 * Frame rates as text; the listener parses the chosen one to an int, so "15" is stored as 15.
	 */
	private static final String[] VIDEO_FPS = { "0", "5", "10", "15", "20", "25", "30" };

	/**
	 * Lets each preference's write be a single lambda that takes the preferences and the untyped
	 * new value.
	 */
	private interface Setter {
		void set(LinphonePreferences prefs, Object value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference size = (ListPreference) findPref(R.string.pref_preferred_video_size_key);
		size.setEntries(VIDEO_SIZES);
		size.setEntryValues(VIDEO_SIZES);
		ListPreference fps = (ListPreference) findPref(R.string.pref_preferred_video_fps_key);
		fps.setEntries(VIDEO_FPS);
		fps.setEntryValues(VIDEO_FPS);

		setListeners();
		initSettings();
		// Runs after the stored values are shown, so whatever it sets on this fragment is what
		// stays visible.
		ZCustomManager.ZC().preconfigureZSettings(this);
	}

	private Preference findPref(int keyId) {
		return findPreference(getString(keyId));
	}

	private void listen(int keyId, final Setter setter) {
		findPref(keyId).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				setter.set(LinphonePreferences.instance(), newValue);
				// Returning true lets the preference keep the new value in its own view.
				return true;
			}
		});
	}

	private void setListeners() {
		// Check boxes deliver a Boolean; lists and text fields deliver text, which is parsed with
		// Integer.parseInt where an int is stored.
		listen(R.string.pref_video_enable_key, (p, v) -> p.enableVideo((Boolean) v));
		listen(R.string.pref_video_initiate_call_with_video_key, (p, v) -> p.setInitiateVideoCall((Boolean) v));
		listen(R.string.pref_video_automatically_accept_video_key, (p, v) -> p.setAutomaticallyAcceptVideoRequests((Boolean) v));
		listen(R.string.pref_video_preset_key, (p, v) -> p.setVideoPreset(v.toString()));
		listen(R.string.pref_preferred_video_size_key, (p, v) -> p.setPreferredVideoSize(v.toString()));
		listen(R.string.pref_preferred_video_fps_key, (p, v) -> p.setPreferredVideoFps(Integer.parseInt(v.toString())));
		listen(R.string.pref_bandwidth_limit_key, (p, v) -> p.setBandwidthLimit(Integer.parseInt(v.toString())));
		listen(R.string.pref_overlay_key, (p, v) -> p.enableOverlay((Boolean) v));

		listen(R.string.pref_device_ringtone_key, (p, v) -> p.enableDeviceRingtone((Boolean) v));
		listen(R.string.pref_auto_answer_key, (p, v) -> p.enableAutoAnswer((Boolean) v));
		listen(R.string.pref_rfc2833_dtmf_key, (p, v) -> p.sendDtmfsAsRfc2833((Boolean) v));
		listen(R.string.pref_sipinfo_dtmf_key, (p, v) -> p.sendDTMFsAsSipInfo((Boolean) v));
		listen(R.string.pref_incoming_call_timeout_key, (p, v) -> p.setIncTimeout(Integer.parseInt(v.toString())));

		listen(R.string.pref_ice_enable_key, (p, v) -> p.setIceEnabled((Boolean) v));
		listen(R.string.pref_push_notification_key, (p, v) -> p.setPushNotificationEnabled((Boolean) v));
		listen(R.string.pref_wifi_only_key, (p, v) -> p.setWifiOnlyEnabled((Boolean) v));
		listen(R.string.pref_doze_mode_key, (p, v) -> p.enableDozeMode((Boolean) v));

		listen(R.string.pref_background_mode_key, (p, v) -> p.setBackgroundModeEnabled((Boolean) v));
		listen(R.string.pref_service_notification_key, (p, v) -> p.setServiceNotificationVisibility((Boolean) v));
		listen(R.string.pref_autostart_key, (p, v) -> p.setAutoStart((Boolean) v));
	}

	private void check(int keyId, boolean checked) {
		((CheckBoxPreference) findPref(keyId)).setChecked(checked);
	}

	private void choose(int keyId, String value) {
		ListPreference list = (ListPreference) findPref(keyId);
		list.setValue(value);
		// The summary shows the matching entry's label; when the value matches no entry, for
		// example a stored size outside VIDEO_SIZES, the raw value is shown instead.
		list.setSummary(list.getEntry() != null ? list.getEntry() : value);
	}

	// Shows the stored values
	public void initSettings() {
		LinphonePreferences p = LinphonePreferences.instance();
		check(R.string.pref_video_enable_key, p.isVideoEnabled());
		check(R.string.pref_video_initiate_call_with_video_key, p.shouldInitiateVideoCall());
		check(R.string.pref_video_automatically_accept_video_key, p.shouldAutomaticallyAcceptVideoRequests());
		choose(R.string.pref_video_preset_key, p.getVideoPreset());
		choose(R.string.pref_preferred_video_size_key, p.getPreferredVideoSize());
		// Ints are turned into text to match the list values, so a stored frame rate of 15 selects
		// the entry "15".
		choose(R.string.pref_preferred_video_fps_key, String.valueOf(p.getPreferredVideoFps()));
		choose(R.string.pref_bandwidth_limit_key, String.valueOf(p.getBandwidthLimit()));
		check(R.string.pref_overlay_key, p.isOverlayEnabled());

		check(R.string.pref_device_ringtone_key, p.isDeviceRingtoneEnabled());
		check(R.string.pref_auto_answer_key, p.isAutoAnswerEnabled());
		check(R.string.pref_rfc2833_dtmf_key, p.useRfc2833Dtmfs());
		check(R.string.pref_sipinfo_dtmf_key, p.useSipInfoDtmfs());
		EditTextPreference timeout = (EditTextPreference) findPref(R.string.pref_incoming_call_timeout_key);
		timeout.setText(String.valueOf(p.getIncTimeout()));
		// The summary repeats the timeout text, for example "30" when nothing was stored.
		timeout.setSummary(timeout.getText());

		check(R.string.pref_ice_enable_key, p.isIceEnabled());
		check(R.string.pref_push_notification_key, p.isPushNotificationEnabled());
		check(R.string.pref_wifi_only_key, p.isWifiOnlyEnabled());
		check(R.string.pref_doze_mode_key, p.isDozeModeEnabled());

		check(R.string.pref_background_mode_key, p.isBackgroundModeEnabled());
		check(R.string.pref_service_notification_key, p.getServiceNotificationVisibility());
		check(R.string.pref_autostart_key, p.isAutoStartEnabled());
	}
}
