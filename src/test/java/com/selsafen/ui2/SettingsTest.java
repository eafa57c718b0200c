/*
 * Tests the settings screen and the static loadSettings. The first test opens settings from the
 * dialer menu and drives the fragment's preferences. The second calls loadSettings directly on
 * cleared preferences to see which defaults it writes and how it fills AccountConfig.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.salampakistan.dialer.app.R;
import com.selsafen.account.AccountConfig;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class SettingsTest extends HostTest {

	@Test
	public void summariesFollowTheChoices() throws Exception {
		MainActivity main = host.login();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingsPreferenceActivity settings = host.next(SettingsPreferenceActivity.class);
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
				.findFragmentById(android.R.id.content);
		ListPreference optimization = (ListPreference) fragment.findPreference("optimization");
		assertEquals("Optimization 1", optimization.getSummary());
		// Calls the listener directly, as a choice in the list would. The listener's return value
		// does not store "3", so the summary must follow the value passed in.
		optimization.getOnPreferenceChangeListener().onPreferenceChange(optimization, "3");
		assertEquals("Optimization 2", optimization.getSummary());
		CheckBoxPreference echo = (CheckBoxPreference) fragment.findPreference("echo");
		assertEquals("Enabled", echo.getSummary());
		// The preference is written behind the screen's back, and both the summary and the check
		// state are expected to follow that write.
		prefs().edit().putBoolean("echo", false).commit();
		assertEquals("Select AcousticEchoCanceler", echo.getSummary());
		assertEquals(false, echo.isChecked());
	}

	@Test
	public void loadSettingsWritesDefaultPortsOnceAndBuildsTheAccount() {
		// clear also removes the ports the Host wrote, so loadSettings finds none and has to write
		// its defaults.
		prefs().edit().clear().putString(AppConfig.userNamePreference, "alice").putString(AppConfig.sipHostPreference, "sip.host")
				.putString(AppConfig.passwordPreference, "pw").commit();
		AccountConfig account = SettingsPreferenceActivity.loadSettings(host.app);
		assertEquals("345", prefs().getString(AppConfig.outboundPortPreference, null));
		assertEquals("5060", prefs().getString(AppConfig.sipPortPreference, null));
		assertEquals(5060, account.port);
		assertEquals("alice", account.userName);
		assertEquals("sip.host", account.host);
		// A stored port is then kept, read back as the number 5080, and not replaced by the
		// default.
		prefs().edit().putString(AppConfig.sipPortPreference, "5080").commit();
		assertEquals(5080, SettingsPreferenceActivity.loadSettings(host.app).port);
		assertEquals("5080", prefs().getString(AppConfig.sipPortPreference, null));
	}
}
