package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.selsafen.db.AccountHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host();
	}

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void logsInWithOpcodeAndRegisters() throws Exception {
		MainActivity main = host.login();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("op_1234", prefs.getString(AppConfig.opcodePreference, null));
		assertEquals("100.00", prefs.getString(AppConfig.balancePreference, null));
		assertEquals("127.0.0.1", prefs.getString(AppConfig.sipHostPreference, null));
		assertEquals("8", prefs.getString(AppConfig.settingsVersionPreference, null));
		assertEquals("Salam Dialer", prefs.getString(AppConfig.headerPreference, null));
		assertEquals("127.0.0.1:" + host.server.sipPort(), AppConfig.inviteMap.get("op_5678"));
		Cursor rows = new AccountHelper(main).runQuery("select userName from opcode where opcode = 'op_1234'");
		assertTrue(rows.moveToFirst());
		assertEquals("alice", rows.getString(0));
	}
}
