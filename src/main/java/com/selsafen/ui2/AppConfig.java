/*
 * Central place for preference keys and for static state shared between screens. Many keys are
 * aliases of the settings screen's own keys, so code using AppConfig and the settings screen read
 * and write the same entries. reload refreshes the booster flags and gains from preferences; until
 * it runs, the gain fields keep their 1.1 defaults.
 */
package com.selsafen.ui2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;

/** Preference keys and shared state of the dialer. */
public class AppConfig {
	public static final String opcodePreference = SettingsPreferenceActivity.opcodePreference;
	public static final String sipHostPreference = SettingsPreferenceActivity.userHostPreference;
	public static final String sipPortPreference = SettingsPreferenceActivity.userPortPreference;
	public static final String outboundHostPreference = SettingsPreferenceActivity.outboundHostPreference;
	public static final String outboundPortPreference = SettingsPreferenceActivity.outboundPortPreference;
	public static final String balancePreference = "bal";
	public static final String footerPreference = "ft";
	public static final String headerPreference = "hd";
	public static final String autoLoginPreference = SettingsPreferenceActivity.autoLoginPreference;
	public static final String settingsEnabledPreference = "settings";
	public static final String micVolumeKey = "mic_volume";
	public static final String spkVolumeKey = "spk_volume";
	public static final String micBoosterKey = "mic_booster";
	public static final String spkBoosterKey = "spk_booster";
	public static final String userNamePreference = SettingsPreferenceActivity.userNamePreference;
	public static final String passwordPreference = SettingsPreferenceActivity.userPasswordPreference;
	public static final String displayNamePreference = SettingsPreferenceActivity.displayNamePreference;
	public static final String settingsVersionPreference = "settings_version";
	public static final String platinumPreference = "platinum";
	public static final String backgroundColorPreference = "bgColor";
	/** Another base for the operator API than https://api.example, such as a server on this machine. */
	public static final String apiBasePreference = "api_base";

	/** Action of the status broadcasts that SipEngine sends to MainActivity. */
	public static final String callReceiverAction = "com.salampakistan.dialer.app.CALL_STATUS";
	/** Added in front of the typed opcode; StartActivity drops these three characters for display. */
	public static final String opcodePrefix = "op_";
	/** Operator server used when neither the opcode map nor the outbound preferences name one. */
	public static final String defaultServerHost = "sip.salampakistan.example";
	public static final int defaultServerPort = 5060;

	/** opcode -> operator server ("host" or "host:port"), from the provisioning reply. */
	public static LinkedHashMap<String, String> inviteMap = new LinkedHashMap<String, String>();
	public static Intent serviceIntent;
	/**
	 * 1.1 is what reload derives from the default setting of "100".
	 */
	public static double micGain = 1.1, spkGain = 1.1;
	public static boolean micBoosterEnabled = false, spkBoosterEnabled = false;
	public static String currentOpcode;
	/**
	 * volatile, so a change made on one thread is seen by others without locking.
	 */
	public static volatile boolean registered = false, connecting = false;

	/** Reads the booster flags and gains again, scaled as StartActivity reads them. */
	public static void reload(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		micBoosterEnabled = prefs.getBoolean(micBoosterKey, false);
		spkBoosterEnabled = prefs.getBoolean(spkBoosterKey, false);
		// The setting is stored as text: "500" gives 500 / 1000 + 1 = 1.5. Text that isn't a
		// number makes parseDouble throw NumberFormatException after the booster flags above are
		// already updated.
		micGain = Double.parseDouble(prefs.getString(micVolumeKey, "100")) / 1000d + 1;
		spkGain = Double.parseDouble(prefs.getString(spkVolumeKey, "100")) / 1000d + 1;
	}
}
