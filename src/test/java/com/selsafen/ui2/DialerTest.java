/*
 * Robolectric tests of the dialer screen. They cover key pad editing at the cursor, a number
 * passed in by intent, opening before any opcode map exists, the balance and footer from the login
 * reply, picking a contact, and the menu's transfer, settings and sign-out items.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.salampakistan.dialer.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;

public class DialerTest extends HostTest {

	@Test
	public void keyPadEditsTheNumberAtTheCursor() throws Exception {
		MainActivity main = host.login();
		EditText field = main.numberField;
		for (int key : new int[] { R.id.num_one, R.id.num_two, R.id.num_three }) {
			click(main, key);
		}
		field.setSelection(1);
		// Typing 9 with the cursor after the 1 inserts it there, giving 1923 with the cursor after
		// the 9.
		click(main, R.id.num_nine);
		assertEquals("1923", field.getText().toString());
		assertEquals(2, field.getSelectionStart());
		// A long press on zero inserts +.
		main.findViewById(R.id.num_zero).performLongClick();
		click(main, R.id.num_star);
		click(main, R.id.num_hash);
		assertEquals("19+*#23", field.getText().toString());
		// Delete removes the character before the cursor, the # just typed.
		click(main, R.id.backDelete);
		assertEquals("19+*23", field.getText().toString());
		field.setSelection(0, 3);
		// With the first three characters selected, Delete removes the selection instead of one
		// character, so 19+*23 becomes *23.
		click(main, R.id.backDelete);
		assertEquals("*23", field.getText().toString());
		main.findViewById(R.id.backDelete).performLongClick();
		assertEquals("", field.getText().toString());
		// A field already holding 40 characters takes no more digits.
		field.setText("0123456789012345678901234567890123456789");
		click(main, R.id.num_one);
		assertEquals(40, field.getText().length());

		// A PhoneNumber extra fills the field of a newly built dialer.
		Intent withNumber = new Intent(main, MainActivity.class).putExtra("PhoneNumber", "03001112223");
		assertEquals("03001112223", Robolectric.buildActivity(MainActivity.class, withNumber).setup().get().numberField
				.getText().toString());
	}

	@Test
	public void dialerOpensBeforeAnyInviteMapIsSavedAndLetsGoOfTheScreenWhenClosed() throws Exception {
		// The host starts with no login, so the map is still empty when the dialer opens.
		host.start();
		ActivityController<MainActivity> dialer = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(AppConfig.inviteMap.isEmpty());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Pausing, stopping and destroying the dialer must leave the latest wake lock released.
		dialer.pause().stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void showsBalanceAndRotatingFooterFromTheLoginReply() throws Exception {
		MainActivity main = host.login();
		host.until(() -> ((TextView) main.findViewById(R.id.balance)).getText().toString().equals("100.00"));
		// The footer rotates through both messages of the login reply.
		host.until(() -> main.footerText.getText().toString().equals("Welcome to Salam Dialer"));
		host.until(() -> main.footerText.getText().toString().equals("Calls to Pakistan from 1.50 Rs/min"));
	}

	@Test
	public void footerWithoutSeparatorShowsAsIsAndHeaderIsTheOpcodes() throws Exception {
		MainActivity main = host.login("5678", "bob", "bob123");
		// A footer with no separator is shown as is, and the header button shows the same text.
		host.until(() -> main.footerText.getText().toString().equals("Salam Business"));
		assertEquals("Salam Business",
				((Button) main.getActionBar().getCustomView().findViewById(R.id.logo1)).getText().toString());
	}

	@Test
	public void pickedContactFillsTheFieldWithItsNumber() throws Exception {
		MainActivity main = host.login();
		press(main, "Contacts");
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked contact's URI is resolved to its number in the field.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/contacts/1")));
		assertEquals("03007654321", main.numberField.getText().toString());
	}

	@Test
	public void menuOpensTransferAndSettingsAndSignsOut() throws Exception {
		MainActivity main = host.login();
		// Auto-login is turned on so that sign-out has something to clear.
		prefs().edit().putBoolean(AppConfig.autoLoginPreference, true).commit();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_transact));
		assertEquals(Transaction.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		assertEquals(SettingsPreferenceActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		// The first menu item is visible after login.
		assertTrue(menu.getItem(0).isVisible());

		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_signout));
		assertEquals("Do you want to Reset?", alertMessage());
		// Confirming the reset clears auto-login and returns to StartActivity, which then stays
		// open instead of finishing.
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(prefs().getBoolean(AppConfig.autoLoginPreference, true));
		host.next(StartActivity.class);
		assertFalse(host.start().isFinishing());
	}
}
