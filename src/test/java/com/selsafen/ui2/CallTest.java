/*
 * Robolectric tests that run calls end to end against the test host's SIP server. They cover
 * placing a call, muting, routing audio, sending DTMF and hanging up; refused calls and calls the
 * far end ends; the call log and call records; incoming calls that are answered, rejected or
 * abandoned; the booster dialog; and the proximity wake lock. The helpers drive the key pad and
 * poll the status broadcasts recorded by the app's shadow.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.salampakistan.dialer.app.R;
import com.selsafen.sip.SipEngine;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

public class CallTest extends HostTest {

	/** Dials the number from the key pad's field and waits for the given status. */
	void dial(MainActivity main, String number, String status) throws InterruptedException {
		// Earlier broadcasts are dropped, so later sent() checks see only the statuses from this
		// call.
		shadowOf(host.app).clearBroadcastIntents();
		main.numberField.setText(number);
		click(main, R.id.phone_dial);
		host.until(() -> main.statusText.getText().toString().equals(status));
	}

	/** Waits for the dialer to be back and registered again, and for the call's end to be delivered. */
	void untilDialer(MainActivity main, int end) throws InterruptedException {
		// Both statuses must appear among the broadcasts. The final idle runs any work still
		// posted to the main looper.
		host.until(() -> main.findViewById(R.id.dailedNumber) != null && sent(1000) && sent(end));
		host.idle();
	}

	/** Places a call, ends it with the End button and waits for the dialer. */
	void callAndEnd(MainActivity main, String number) throws InterruptedException {
		dial(main, number, "Connected");
		press(main, "End");
		untilDialer(main, 2003);
	}

	boolean sent(int status) {
		// Iterates over an array copy of the recorded broadcasts and skips null entries. An intent
		// without a status extra reads as 0.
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
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		dial(main, "0300 7654321", "Connected");
		// The number was typed with a space; the connected screen shows it without one, under the
		// contact's name.
		assertEquals("Ali Khan\n03007654321", ((TextView) main.findViewById(R.id.phno)).getText().toString());
		assertTrue(host.running(com.selsafen.utils.ProximityService.class));
		// More than five RTP packets at the server shows that audio is flowing.
		host.until(() -> host.server.rtpPackets("alice") > 5);
		assertEquals(1, main.dbHelper.getCallCount("03007654321", "1", "127.0.0.1"));
		// Opening the transfer screen during a call starts nothing.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_transact));
		assertNull(shadowOf(main).getNextStartedActivity());

		main.findViewById(R.id.call_mute).performClick();
		// The 200 ms pause lets packets already in flight arrive. If no new packets come in the
		// next 300 ms, muting stopped the sending.
		Thread.sleep(200);
		int sent = host.server.rtpPackets("alice");
		Thread.sleep(300);
		assertEquals(sent, host.server.rtpPackets("alice"));

		main.findViewById(R.id.call_loud).performClick();
		AudioManager audio = main.getSystemService(AudioManager.class);
		assertTrue(audio.isSpeakerphoneOn());
		click(main, R.id.call_bluetooth);
		assertTrue(audio.isBluetoothScoOn());
		click(main, R.id.show_dtmf);
		assertEquals(View.VISIBLE, main.findViewById(R.id.dtmf_Num_layout).getVisibility());
		click(main, R.id.num_five);
		assertEquals("5", ((TextView) main.findViewById(R.id.dailedNumber_dtmf)).getText().toString());
		host.until(() -> host.server.digits("alice").equals("5"));

		press(main, "End");
		untilDialer(main, 2003);
		// Ending the call turns Bluetooth SCO off, releases the wake lock and stops
		// ProximityService.
		assertFalse(audio.isBluetoothScoOn());
		assertFalse(lock.isHeld());
		assertFalse(host.running(com.selsafen.utils.ProximityService.class));
		// Pressing Dial after the call brings back the last number called.
		click(main, R.id.phone_dial);
		assertEquals("03007654321", main.numberField.getText().toString());
	}

	@Test
	public void refusedCallAndFarEndHangUpBringBackTheDialerWithOneRegistration() throws Exception {
		// A 2-second registration lifetime forces frequent re-registration during the test.
		host.server.maxExpires = 2;
		MainActivity main = host.login();
		shadowOf(host.app).clearBroadcastIntents();
		main.numberField.setText("12");
		// The short number is refused, and the dialer must come back with that end status.
		click(main, R.id.phone_dial);
		untilDialer(main, 2007);
		dial(main, "03001234567", "Connected");
		host.server.hangUp("alice");
		untilDialer(main, 2004);
		int registrations = host.server.registrations("alice");
		// At most three new registrations may appear over 2 seconds, so only one re-registration
		// cycle is running after the calls.
		Thread.sleep(2000);
		assertTrue(host.server.registrations("alice") - registrations <= 3);
	}

	@Test
	public void callLogKeepsOneRowANumberAndHistoryReturnsIt() throws Exception {
		MainActivity main = host.login();
		// Two calls go to the same number and one to another.
		callAndEnd(main, "03115551234");
		callAndEnd(main, "03115551234");
		callAndEnd(main, "03001234567");

		press(main, "History");
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		ListCallLogs history = org.robolectric.Robolectric.buildActivity(ListCallLogs.class, open.intent).setup().get();
		ListView list = history.getListView();
		// The log keeps one row per number, so three calls give two rows.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).populateItems();
		TextView second = list.getChildAt(1).findViewById(android.R.id.text2);
		// Rows are newest first, so the number called last sits at index 0 and the repeated number
		// at index 1 with count 2.
		assertEquals("03115551234  (2)", second.getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Hands the history screen's result back to the dialer, which puts the number in the
		// field.
		shadowOf(main).receiveResult(open.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals("03115551234", main.numberField.getText().toString());

		press(main, "Records");
		ListCDR records = host.next(ListCDR.class);
		// The call records screen loads all three calls from the server.
		host.until(() -> records.getListAdapter() != null && records.getListAdapter().getCount() == 3);
	}

	@Test
	public void incomingCallAfterTwoCallsOpensOneScreenAndItsEndBringsBackTheDialer() throws Exception {
		MainActivity main = host.login();
		callAndEnd(main, "03001234567");
		callAndEnd(main, "03001234567");
		assertTrue(host.server.callUser("alice", "03115551234"));
		IncomingCallActivity incoming = host.next(IncomingCallActivity.class);
		host.idle();
		// Drains the other started activities; none of them may be a second incoming screen.
		for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null;) {
			assertNotEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
		}
		assertEquals("03115551234", ((TextView) incoming.findViewById(R.id.incoming_number)).getText().toString());
		click(incoming, R.id.answer_call);
		assertTrue(incoming.isFinishing());
		// After answering, the resumed dialer shows the in-call row, the End button and the
		// caller's number.
		host.resume(main);
		assertEquals(View.VISIBLE, main.findViewById(R.id.afterDialRow).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.phone_end).getVisibility());
		assertEquals("03115551234", main.numberField.getText().toString());
		host.until(() -> host.server.rtpPackets("alice") > 5);
		host.server.hangUp("alice");
		// The far end's hangup brings back the dialer and hides End.
		untilDialer(main, 2004);
		assertEquals(View.GONE, main.findViewById(R.id.phone_end).getVisibility());
	}

	@Test
	public void rejectedCallAndCallerWhoGivesUpCloseTheIncomingScreen() throws Exception {
		host.login();
		host.server.callUser("alice", "03115551234");
		IncomingCallActivity incoming = host.next(IncomingCallActivity.class);
		// Rejecting closes the screen, leaves no call, and the server records SIP 603 Decline as
		// the refusal.
		click(incoming, R.id.reject_call);
		assertTrue(incoming.isFinishing());
		assertFalse(SipEngine.getInstance().callManager.isInCall());
		host.until(() -> host.server.refusal("alice") == 603);

		host.server.callUser("alice", "03115551234");
		IncomingCallActivity again = host.next(IncomingCallActivity.class);
		// The caller hangs up while the screen is open; the screen must finish on its own with no
		// call left.
		host.server.hangUp("alice");
		host.until(again::isFinishing);
		assertFalse(SipEngine.getInstance().callManager.isInCall());
	}

	@Test
	public void boosterDialogSavesItsValues() throws Exception {
		MainActivity main = host.login();
		dial(main, "03001234567", "Connected");
		press(main, "Booster");
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.checkbox_MicBooster).performClick();
		SeekBar mic = dialog.findViewById(R.id.seek_volume);
		// Progress 500 is saved when tracking stops, and the gain becomes 500 / 1000 + 1 = 1.5, as
		// AppConfig.reload computes it.
		mic.setProgress(500);
		shadowOf(mic).getOnSeekBarChangeListener().onStopTrackingTouch(mic);
		assertTrue(prefs().getBoolean(AppConfig.micBoosterKey, false));
		assertTrue(AppConfig.micBoosterEnabled);
		assertEquals("500", prefs().getString(AppConfig.micVolumeKey, null));
		assertEquals(1.5, AppConfig.micGain, 1e-9);
	}

	@Test
	public void proximityDuringACallNearHoldsTheWakeLockAndFarReleasesIt() throws Exception {
		MainActivity main = host.login();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		dial(main, "03001234567", "Connected");
		SensorManager sensors = main.getSystemService(SensorManager.class);
		Sensor proximity = sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5 }).build());
		assertFalse(lock.isHeld());
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0 }).build());
		assertTrue(lock.isHeld());
	}
}
