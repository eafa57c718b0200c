/*
 * Login tests drive StartActivity and check what a login leaves behind: preferences, the invite
 * map, the local account database, and the toast or alert for each failure. The result arrives
 * from background work, so each attempt is followed by host.next or untilToast rather than an
 * immediate assertion.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.salampakistan.dialer.app.R;
import com.selsafen.db.AccountHelper;

import java.net.DatagramSocket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends HostTest {

	/**
	 * Sets only the fields and leaves the click to the caller, so one screen can be reused for
	 * several attempts.
	 */
	static void fill(StartActivity start, String opcode, String user, String password) {
		((EditText) start.findViewById(R.id.opTxt)).setText(opcode);
		((EditText) start.findViewById(R.id.username)).setText(user);
		((EditText) start.findViewById(R.id.password)).setText(password);
	}

	@Test
	public void logsInWithOpcodeAndRegisters() throws Exception {
		MainActivity main = host.login();
		// These values are what the app is expected to store from the provisioning reply for this
		// opcode. The invite map entry for the other opcode points at this machine's SIP port.
		assertEquals("op_1234", prefs().getString(AppConfig.opcodePreference, null));
		assertEquals("100.00", prefs().getString(AppConfig.balancePreference, null));
		assertEquals("127.0.0.1", prefs().getString(AppConfig.sipHostPreference, null));
		assertEquals("8", prefs().getString(AppConfig.settingsVersionPreference, null));
		assertEquals("127.0.0.1:" + host.server.sipPort(), AppConfig.inviteMap.get("op_5678"));
		Cursor rows = new AccountHelper(main).runQuery("select userName from opcode where opcode = 'op_1234'");
		assertTrue(rows.moveToFirst());
		assertEquals("alice", rows.getString(0));
	}

	@Test
	public void eachLoginErrorHasItsOwnMessage() throws Exception {
		StartActivity start = host.start();
		// With every field empty the alert appears synchronously, so no wait is needed.
		click(start, R.id.opButton);
		assertEquals("Please enter credentials !", alertMessage());

		fill(start, "4321", "alice", "alice123");
		click(start, R.id.opButton);
		untilToast("Invalid opcode!");

		// A bound UDP socket that is never read gives the login a SIP port that never answers,
		// which should end in the timeout toast. try-with-resources closes the socket afterwards.
		try (DatagramSocket silent = new DatagramSocket()) {
			prefs().edit().putString(AppConfig.outboundPortPreference, String.valueOf(silent.getLocalPort())).commit();
			fill(start, "1234", "alice", "alice123");
			click(start, R.id.opButton);
			untilToast("Connection Timeout!");
		}

		// Setting start.ai.packageName to a different name should make the app refuse the login
		// and turn the auto-login preference off, even though the box was just checked.
		start.ai.packageName = "com.copy.dialer";
		((CheckBox) start.findViewById(R.id.autologin)).setChecked(true);
		click(start, R.id.opButton);
		untilToast("Copyright Infrigement !");
		assertFalse(prefs().getBoolean(AppConfig.autoLoginPreference, true));

		// A null active network makes ConnectivityManager report no connection. The package name
		// is restored first, so only the network check can fail.
		shadowOf(start.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		start.ai.packageName = start.getPackageName();
		click(start, R.id.opButton);
		untilToast("Please Check your Internet Connection");
	}

	@Test
	public void autoLoginOpensTheDialerOnTheNextStart() throws Exception {
		StartActivity start = host.start();
		((CheckBox) start.findViewById(R.id.autologin)).setChecked(true);
		// Checking the box should save the preference at once, before any login.
		assertTrue(prefs().getBoolean(AppConfig.autoLoginPreference, false));
		fill(start, "1234", "alice", "alice123");
		click(start, R.id.opButton);
		host.next(MainActivity.class);

		// The second start should finish itself and open the dialer from the stored login, with no
		// clicks.
		StartActivity again = host.start();
		assertTrue(again.isFinishing());
		assertNotNull(host.next(MainActivity.class));
	}

	@Test
	public void showPasswordShowsAndHidesIt() {
		StartActivity start = host.start();
		EditText password = start.findViewById(R.id.password);
		CheckBox show = start.findViewById(R.id.showpassword);
		show.setChecked(true);
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.setChecked(false);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void platinumBrandingHidesTheOpcodeAndLogsInWithOp() throws Exception {
		// The package's stored metadata is changed before start because the screen is expected to
		// read the platinum and op keys as it is set up.
		Bundle meta = shadowOf(host.app.getPackageManager())
				.getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData;
		meta.putString("platinum", "true");
		meta.putString("op", "5678");
		StartActivity start = host.start();
		assertEquals(View.GONE, start.findViewById(R.id.opTxt).getVisibility());
		assertTrue(prefs().getBoolean(AppConfig.platinumPreference, false));
		// The opcode field stays empty, so the expected opcode op_5678 can only come from the op
		// metadata.
		fill(start, "", "bob", "bob123");
		click(start, R.id.opButton);
		host.next(MainActivity.class);
		assertEquals("op_5678", prefs().getString(AppConfig.opcodePreference, null));
	}
}
