package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.salampakistan.dialer.app.R;
import com.selsafen.db.AccountHelper;
import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class CallTest extends HostTest {

	/** Dials the number from the key pad's field and waits for the given status. */
	void dial(MainActivity main, String number, String status) throws InterruptedException {
		shadowOf(host.app).clearBroadcastIntents();
		main.numberField.setText(number);
		click(main, R.id.phone_dial);
		host.until(() -> main.statusText.getText().toString().equals(status));
	}

	/** Waits for the dialer to be back and registered again, and for the call's end to be delivered. */
	void untilDialer(MainActivity main) throws InterruptedException {
		host.until(() -> main.findViewById(R.id.dailedNumber) != null && sent(1000)
				&& (sent(2003) || sent(2004) || sent(2007)));
		host.idle();
	}

	boolean sent(int status) {
		for (Intent sent : shadowOf(host.app).getBroadcastIntents().toArray(new Intent[0])) {
			if (sent != null && sent.getIntExtra("status", 0) == status) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void placedCallConnectsSendsAudioAndHangsUp() throws Exception {
		MainActivity main = host.login();
		dial(main, "0300 7654321", "Connected");
		assertEquals("Ali Khan\n03007654321", ((TextView) main.findViewById(R.id.phno)).getText().toString());
		assertTrue(host.running(com.selsafen.utils.ProximityService.class));
		host.until(() -> host.server.rtpPackets("alice") > 5);
		assertEquals(1, main.dbHelper.getCallCount("03007654321", "1", "127.0.0.1"));

		main.findViewById(R.id.call_mute).performClick();
		Thread.sleep(200);
		int sent = host.server.rtpPackets("alice");
		Thread.sleep(300);
		assertEquals(sent, host.server.rtpPackets("alice"));

		main.findViewById(R.id.call_loud).performClick();
		assertTrue(host.app.getSystemService(AudioManager.class).isSpeakerphoneOn());
		click(main, R.id.show_dtmf);
		assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
		click(main, R.id.num_five);
		assertEquals("5", ((TextView) main.findViewById(R.id.dailedNumber_dtmf)).getText().toString());
		host.until(() -> host.server.digits("alice").equals("5"));

		main.onCallEnd(null);
		untilDialer(main);
		assertFalse(host.running(com.selsafen.utils.ProximityService.class));
		click(main, R.id.phone_dial);
		assertEquals("03007654321", main.numberField.getText().toString());
	}

	@Test
	public void refusedCallAndFarEndHangUpBringBackTheDialer() throws Exception {
		MainActivity main = host.login();
		main.numberField.setText("12");
		click(main, R.id.phone_dial);
		untilDialer(main);
		dial(main, "03001234567", "Connected");
		host.server.hangUp("alice");
		untilDialer(main);
	}

	@Test
	public void callLogKeepsOneRowANumberAndHistoryReturnsIt() throws Exception {
		MainActivity main = host.login();
		for (int call = 0; call < 2; call++) {
			dial(main, "03115551234", "Connected");
			main.onCallEnd(null);
			untilDialer(main);
		}
		dial(main, "03001234567", "Connected");
		main.onCallEnd(null);
		untilDialer(main);

		click(main, R.id.phone_dial);
		main.numberField.setText("");
		main.onCallHistoryClick(null);
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		ListCallLogs history = org.robolectric.Robolectric.buildActivity(ListCallLogs.class, open.intent).setup().get();
		ListView list = history.getListView();
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		TextView second = list.getChildAt(1).findViewById(android.R.id.text2);
		assertEquals("03115551234  (2)", second.getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(main).receiveResult(open.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals("03115551234", main.numberField.getText().toString());

		main.onSettingsClick(null);
		ListCDR records = host.next(ListCDR.class);
		host.until(() -> records.getListAdapter() != null && records.getListAdapter().getCount() == 3);
	}

	@Test
	public void incomingCallAnsweredShowsInCallControls() throws Exception {
		MainActivity main = host.login();
		assertTrue(host.server.callUser("alice", "03115551234"));
		IncomingCallActivity incoming = host.next(IncomingCallActivity.class);
		assertEquals("03115551234", ((TextView) incoming.findViewById(R.id.incoming_number)).getText().toString());
		click(incoming, R.id.answer_call);
		assertTrue(incoming.isFinishing());
		host.resume(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.phone_end).getVisibility());
		assertEquals("03115551234", main.numberField.getText().toString());
		host.until(() -> host.server.rtpPackets("alice") > 5);
	}

	@Test
	public void rejectedCallAndCallerWhoGivesUpCloseTheIncomingScreen() throws Exception {
		host.login();
		host.server.callUser("alice", "03115551234");
		IncomingCallActivity incoming = host.next(IncomingCallActivity.class);
		click(incoming, R.id.reject_call);
		assertTrue(incoming.isFinishing());
		assertFalse(SipEngine.getInstance().callManager.isInCall());
		host.until(() -> !host.server.hangUp("alice"));

		host.server.callUser("alice", "03115551234");
		IncomingCallActivity again = host.next(IncomingCallActivity.class);
		host.server.hangUp("alice");
		host.until(again::isFinishing);
		assertFalse(SipEngine.getInstance().callManager.isInCall());
	}

	@Test
	public void boosterDialogSavesItsValues() throws Exception {
		MainActivity main = host.login();
		dial(main, "03001234567", "Connected");
		main.onSettingsPad(main.findViewById(R.id.call_mute));
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.checkbox_MicBooster).performClick();
		SeekBar mic = dialog.findViewById(R.id.seek_volume);
		mic.setProgress(500);
		shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
		assertTrue(prefs().getBoolean(AppConfig.micBoosterKey, false));
		assertEquals("500", prefs().getString(AppConfig.micVolumeKey, null));
		assertEquals(1.5, AppConfig.micGain, 1e-9);
		assertTrue(((CheckBox) dialog.findViewById(R.id.checkbox_MicBooster)).isChecked());
	}
}
