/*
 * Tests the transfer screen against the OperatorServer's transfer API. Each test logs in, opens
 * Transaction from the dialer menu, and checks the toast produced by each reply and the balances
 * the server keeps.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ProgressDialog;
import android.widget.EditText;

import com.salampakistan.dialer.app.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class TransactionTest extends HostTest {

	Transaction open() throws Exception {
		MainActivity main = host.login();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_transact));
		return host.next(Transaction.class);
	}

	void transfer(Transaction screen, String to, String amount, String reply) throws InterruptedException {
		((EditText) screen.findViewById(R.id.to_acc_no)).setText(to);
		((EditText) screen.findViewById(R.id.amt_transact)).setText(amount);
		click(screen, R.id.transactButton);
		// Passes as soon as the latest toast matches. A repeated reply in a sequence would
		// therefore pass at once on the earlier toast.
		untilToast(reply);
	}

	@Test
	public void transferMovesTheAmount() throws Exception {
		transfer(open(), "bob", "10", "Transferred 10 to bob");
		// Worked example: the sender starts at 100.00 (as LoginTest asserts), so 100.00 - 10 gives
		// 90.00, and the recipient's 5.00 + 10 gives 15.00.
		assertEquals("90.00", host.server.balance("alice"));
		assertEquals("15.00", host.server.balance("bob"));
	}

	@Test
	public void screenClosedDuringATransferTakesItsDialogAlongAndTheReplyStillShows() throws Exception {
		Transaction screen = open();
		((EditText) screen.findViewById(R.id.to_acc_no)).setText("bob");
		((EditText) screen.findViewById(R.id.amt_transact)).setText("10");
		List<Runnable> held = new ArrayList<Runnable>();
		// Sending AsyncTask work into a list holds the transfer, so the screen can be destroyed
		// while the request is still pending.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		click(screen, R.id.transactButton);
		ProgressDialog dialog = screen.progressDialog;
		host.destroy(screen);
		assertFalse(dialog.isShowing());
		// The held task runs on a real thread after the activity is gone, and its toast must still
		// appear.
		new Thread(held.get(0)).start();
		untilToast("Transferred 10 to bob");
	}

	@Test
	public void serverFailuresAreShownAsTheCodeMapsThem() throws Exception {
		Transaction screen = open();
		transfer(screen, "bob", "500", "Insufficient Balance In Master Pin");
		// The server's reply text for an unknown recipient differs from the expected toast, so the
		// screen has to map the failure rather than show the server's message.
		transfer(screen, "nobody", "5", "Invalid Account");
		transfer(screen, "alice", "5", "You are trying to transfer the amount yourself");
		transfer(screen, "bob", "-5", "Negative / 0 Value is  not allowed");
		// With a wrong stored password, the credentials fail before the amount is looked at, so
		// the reply is INVALID USER.
		prefs().edit().putString(AppConfig.passwordPreference, "wrong").commit();
		transfer(screen, "bob", "5", "INVALID USER");
		// None of the refused transfers changed the sender's balance.
		assertEquals("100.00", host.server.balance("alice"));
	}

	@Test
	public void emptyFieldsAreAskedFor() throws Exception {
		Transaction screen = open();
		click(screen, R.id.transactButton);
		// Empty fields are caught on the screen before any request, so the alerts appear without
		// waiting.
		assertEquals("Please enter Account Number !", alertMessage());
		((EditText) screen.findViewById(R.id.to_acc_no)).setText("bob");
		click(screen, R.id.transactButton);
		assertEquals("Please enter Amount !", alertMessage());
	}
}
