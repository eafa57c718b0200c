/*
 * Stores and shows the app's settings. loadSettings builds an AccountConfig from the default
 * SharedPreferences, and writes fallback ports first when none are stored. The activity hosts a
 * PreferenceFragment built from R.xml.setting_preference. That fragment listens for preference
 * changes between onResume and onPause, and on each change it refreshes the summaries of the
 * optimization list and the echo, noise and gain check boxes. Static helpers hand out a shared
 * MediaManager and map numeric status codes to display text, and settingsActivity points to the
 * live activity between onCreate and onDestroy.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.salampakistan.dialer.app.R;
import com.selsafen.account.AccountConfig;
import com.selsafen.sip.media.MediaManager;

public class SettingsPreferenceActivity extends PreferenceActivity {
	/**
	 * Keys into the default SharedPreferences. findPreference in the fragment looks them up by the
	 * same strings, so they must match the keys declared in the preference XML.
	 */
	public static String echoPreference = "echo";
	public static String noisePreference = "noise";
	public static String gainPreference = "gaint";
	static String optimizationPreference = "optimization";
	public static String userNamePreference = "userName_preference";
	public static String userPasswordPreference = "userName_password";
	public static String userPortPreference = "userName_port";
	public static String userHostPreference = "user_host";
	public static String outboundHostPreference = "outbound_host";
	public static String outboundPortPreference = "outbound_port";
	public static String opcodePreference = "opcode";
	public static String displayNamePreference = "display_name";
	public static String realmPreference = "realm";
	public static String autoLoginPreference = "user_autologin";
	/**
	 * Set in onCreate. onDestroy clears it only while it still points to the instance being
	 * destroyed, so a newer instance that already replaced it keeps its reference.
	 */
	static Activity settingsActivity;
	/**
	 * Filled once by the static block below. Two pairs share a text: codes 2006 and 6004 both map
	 * to Timeout, and 2008 and 6002 both map to Connected.
	 */
	private static SparseArray<String> statusMessages = new SparseArray<String>();

	private static MediaManager mediaManager = new MediaManager();


	/**
	 * Each port is first read as a string, and an empty or missing value gets a default committed
	 * before any parsing. Because prefs2 is the same default preferences object, the parseInt
	 * calls below read what was just written: a missing outbound port is stored as "345" and
	 * parsed to 345. A stored port that is not a number makes parseInt throw NumberFormatException
	 * out of this method. Keys that were never set come back as empty strings, and the account is
	 * marked configured in every case.
	 */
	public static AccountConfig loadSettings(Context c) {

		AccountConfig account = new AccountConfig();
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(c);
		
		String outboundPort = prefs2.getString(SettingsPreferenceActivity.outboundPortPreference, "");
		if ("".equals(outboundPort)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(SettingsPreferenceActivity.outboundPortPreference, "345");
			editor.commit();
			editor.apply();

		}
			
		String userPort = prefs2.getString(SettingsPreferenceActivity.userPortPreference, "");
		if ("".equals(userPort)) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(SettingsPreferenceActivity.userPortPreference, "5060");
			editor.commit();
			editor.apply();

		}		
		
		
		
		
		account.userName = prefs2.getString(SettingsPreferenceActivity.userNamePreference, "");
		account.password = prefs2.getString(SettingsPreferenceActivity.userPasswordPreference, "");
		
		account.host = prefs2.getString(SettingsPreferenceActivity.userHostPreference, "");
		account.displayName = prefs2.getString(SettingsPreferenceActivity.displayNamePreference, "");
		
		account.port = Integer.parseInt(prefs2.getString(SettingsPreferenceActivity.userPortPreference, "5060"));
		account.outboundHost = prefs2.getString(SettingsPreferenceActivity.outboundHostPreference, "");
		account.outboundPort = Integer.parseInt(prefs2.getString(SettingsPreferenceActivity.outboundPortPreference, "345"));
		
		account.opcode = prefs2.getString(SettingsPreferenceActivity.opcodePreference, "");	
		account.realm = prefs2.getString(SettingsPreferenceActivity.realmPreference, "");
		account.configured = true;
		
		return account;
	}
	
	/**
	 * Recreates the shared instance when the static has been set to null, so callers get a
	 * non-null manager.
	 */
	public static MediaManager getMediaManager() {
		if (mediaManager != null) {
			return mediaManager;
		} else {
			mediaManager = new MediaManager();
			return mediaManager;
		}
	}
	
	/**
	 * Looks the code up in the table filled by the static block, for example 403 gives "Password
	 * Wrong". Any code that was not put there returns null.
	 */
	public static String getStatusMessage(int i) {

		return statusMessages.get(i);
	}

	static {

		statusMessages.put(1000, "Ready");
		statusMessages.put(1001, "Offline");
		statusMessages.put(2008, "Connected");
		statusMessages.put(2007, "Refused");
		statusMessages.put(2009, "Ringing");
		statusMessages.put(2004, "Bye");
		statusMessages.put(2002, "Disconnected");
		statusMessages.put(2006, "Timeout");
		statusMessages.put(6004, "Timeout");
		statusMessages.put(6002, "Connected");
		statusMessages.put(2010, "Trying...");
		statusMessages.put(2011, "Incoming call...");
		statusMessages.put(2003, "Call terminated...");
		statusMessages.put(2012, "Ringing...");
		statusMessages.put(403, "Password Wrong");

	}

	/**
	 * Swaps a new SettingsFragment into the content view, then publishes this instance through
	 * settingsActivity.
	 */
	@Override
	protected void onCreate(
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager()
				.beginTransaction()
				.replace(
						android.R.id.content,
						new SettingsFragment())
				.commit();
		settingsActivity = this;
	}

	@Override
	protected void onDestroy() {
		if (settingsActivity == this) {
			settingsActivity = null;
		}
		super.onDestroy();
	}

	public static final class SettingsFragment
			extends PreferenceFragment
			implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Does nothing while the fragment is not attached. List values are one-based against the
		 * entries array: value "3" shows entries[2]. A missing value is set to "2" and shown with
		 * entries[1], which keeps the same pairing. Each check box defaults to true when its key
		 * has no stored value, so first use shows all three as Enabled.
		 */
		private void updateSummaries(
				SharedPreferences sharedPreferences) {
			if (!isAdded()) {
				return;
			}
			ListPreference lp = (ListPreference) findPreference(optimizationPreference);
			if (lp.getValue() == null) {
				String defaultValue = "2";
				lp.setValue(defaultValue);
				lp.setSummary(lp.getEntries()[1]);
			} else {
				lp.setSummary(lp.getEntries()[Integer
						.parseInt(lp.getValue()) - 1]);
			}

			CheckBoxPreference echoCheck = (CheckBoxPreference) findPreference(echoPreference);
			CheckBoxPreference noiseCheck = (CheckBoxPreference) findPreference(noisePreference);
			CheckBoxPreference gainCheck = (CheckBoxPreference) findPreference(gainPreference);
			if (sharedPreferences.getBoolean(echoPreference, true)) {
				echoCheck.setChecked(true);
				echoCheck.setSummary("Enabled");
			} else {
				echoCheck.setChecked(false);
				echoCheck.setSummary("Select AcousticEchoCanceler");
			}

			if (sharedPreferences.getBoolean(noisePreference, true)) {
				noiseCheck.setChecked(true);
				noiseCheck.setSummary("Enabled");
			} else {
				noiseCheck.setChecked(false);
				noiseCheck.setSummary("Select Noise Suppressor");
			}
			if (sharedPreferences.getBoolean(gainPreference, true)) {
				gainCheck.setChecked(true);
				gainCheck.setSummary("Enabled");
			} else {
				gainCheck.setChecked(false);
				gainCheck.setSummary("Select AutomaticGainControl");
			}
		}

		/**
		 * The change listener sets the list summary from the newly chosen value, because
		 * onPreferenceChange is called before that value is saved. It finds the position of
		 * newValue among the entry values and shows the entry at that position. If nothing
		 * matches, index stays 0 and the first entry is shown. Returning true lets the change be
		 * stored.
		 */
		@Override
		public final void onCreate(
				Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.setting_preference);
			ListPreference optimizationList = (ListPreference) findPreference(optimizationPreference);
			optimizationList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(
						Preference preference,
						Object newValue) {
					ListPreference listPreference = (ListPreference) preference;
					int index = 0;
					for (int i = 0; i < listPreference
							.getEntryValues().length; i++) {
						if (listPreference
								.getEntryValues()[i]
								.equals(newValue
										.toString())) {
							index = i;
							break;
						}
					}
					preference
							.setSummary(listPreference
									.getEntries()[index]);
					return true;
				}
			});
			// Fills every summary once at creation. After that, updates arrive through
			// onSharedPreferenceChanged while the listener is registered.
			updateSummaries(getPreferenceScreen()
					.getSharedPreferences());
		}

		@Override
		public final void onPause() {
			// The listener is removed while the fragment is paused and added back in onResume, so
			// summaries only refresh while the screen is in front.
			getPreferenceScreen()
					.getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(
							this);
			super.onPause();
		}

		@Override
		public final void onResume() {
			getPreferenceScreen()
					.getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(
							this);
			super.onResume();
		}

		@Override
		public final void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences,
				String key) {
			updateSummaries(sharedPreferences);
		}
	}
}
