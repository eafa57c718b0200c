/*
 * Tests the dialer's reaction to each refusal the OperatorServer can give and to the two ways of
 * exiting. Each test logs in as a different account from the data file, chosen so that its state
 * triggers that case. It then waits on the status text or on the latest alert, checking alert()
 * for null before reading its message.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import com.salampakistan.dialer.app.R;
import com.selsafen.db.AccountHelper;
import com.selsafen.sip.PresenceNotifier;
import com.selsafen.sip.SipEngine;

import java.nio.file.Paths;

import operator.OperatorServer;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ServerStateTest extends HostTest {

	@Test
	public void wrongPasswordShowsAndBlocksDialing() throws Exception {
		MainActivity main = host.login("1234", "alice", "wrong");
		host.until(() -> main.statusText.getText().toString().equals("Password Wrong"));
		main.numberField.setText("03001234567");
		click(main, R.id.phone_dial);
		// After a failed registration, dialing should open no call screen (no phno view) and start
		// no call in the SIP engine.
		assertNull(main.findViewById(R.id.phno));
		assertFalse(SipEngine.getInstance().callManager.isInCall());
	}

	@Test
	public void suspendedOpcodeAsksToContactTheAdministrator() throws Exception {
		host.login("9999", "frank", "frank123");
		host.until(() -> alert() != null && alertMessage().equals("Please Contact Administrator"));
		assertEquals("Ok", alert().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.GONE, alert().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void blockedAccountIsSignedOut() throws Exception {
		MainActivity main = host.login("1234", "dave", "dave123");
		host.until(() -> alert() != null && alertMessage().equals("Please Contact Administrator"));
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		assertTrue(main.isFinishing());
		host.next(StartActivity.class);
	}

	@Test
	public void callPastTheLimitIsRefused() throws Exception {
		MainActivity main = host.login("1234", "erin", "erin123");
		host.until(() -> main.statusText.getText().toString().equals("Ready"));
		main.numberField.setText("03001234567");
		click(main, R.id.phone_dial);
		host.until(() -> alert() != null && alertMessage().equals("Call Limit Exceed!"));
	}

	@Test
	public void lostRegistrationReconnects() throws Exception {
		// Registrations granted for at most 2 s should make the app refresh soon, so stopping the
		// server is noticed within the 8 s loop below.
		host.server.maxExpires = 2;
		MainActivity main = host.login();
		int port = host.server.sipPort();
		host.server.stop();
		// The loop never runs the main looper, so only background work can set
		// PresenceNotifier.ended. The assertion fails the test once 8 s have passed.
		for (long end = System.currentTimeMillis() + 8000; !PresenceNotifier.ended; Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
		}
		// The new server binds the same SIP port, so the stored outbound port still reaches it.
		// HTTP gets a fresh port.
		host.server = new OperatorServer(Paths.get("stubs/operator/operator-data.txt"), "127.0.0.1", port, 0);
		host.server.start();
		host.idle();
		assertNotNull(main.progressDialog);
		host.until(() -> main.statusText.getText().toString().equals("Ready") && !main.progressDialog.isShowing());
		assertFalse(MainActivity.loadingOnReconnect);
		// registrations counts only REGISTERs granted by the new server, so a positive count shows
		// the re-registration reached it.
		host.until(() -> host.server.registrations("alice") > 0);
	}

	@Test
	public void backExitSetsPhoneBookOfflineAndStops() throws Exception {
		MainActivity main = host.login();
		AccountHelper db = new AccountHelper(main);
		ContentValues online = new ContentValues();
		online.put("status", "online");
		// An online row is inserted first, so the exit can be seen to rewrite it as offline.
		db.insert("phone_book", online);
		main.onBackPressed();
		assertEquals("Do you want to Exit ?", alertMessage());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.until(() -> SipEngine.getInstance() == null && main.isFinishing());
		assertFalse(AppConfig.registered);
		Cursor status = db.runQuery("select status from phone_book");
		assertTrue(status.moveToFirst());
		assertEquals("offline", status.getString(0));
	}

	@Test
	public void exitButtonStopsWithoutAsking() throws Exception {
		MainActivity main = host.login();
		press(main, "Exit");
		// A progress dialog right after the press, rather than an alert, shows the exit begins
		// without asking for confirmation.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		host.until(() -> SipEngine.getInstance() == null && main.isFinishing());
		assertFalse(AppConfig.registered);
	}
}
