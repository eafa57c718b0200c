/*
 * Shows an incoming call's number and lets the user answer or reject it. Both buttons stop the
 * ringing first, act on the engine's call manager and close the screen. While open, the screen
 * sits in ActivityHolder so that other code can finish it. On destroy it clears that slot only if
 * it still owns it, so a newer incoming screen that replaced it stays reachable.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.salampakistan.dialer.app.R;
import com.selsafen.sip.CallInfo;
import com.selsafen.sip.SipEngine;

/** The incoming-call screen: the caller's number, Answer and Reject. */
public class IncomingCallActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incoming);
		((TextView) findViewById(R.id.incoming_number)).setText(CallInfo.remoteNumber);
		ActivityHolder.activity = this;
	}

	/** Answers; the dialer shows the in-call controls when it resumes. */
	public void answer(View view) {
		SettingsPreferenceActivity.getMediaManager().stop();
		SipEngine.getInstance().callManager.answer();
		MainActivity.resumeState = "2";
		finish();
	}

	public void reject(View view) {
		SettingsPreferenceActivity.getMediaManager().stop();
		SipEngine.getInstance().callManager.reject();
		finish();
	}

	@Override
	protected void onDestroy() {
		if (ActivityHolder.activity == this) {
			ActivityHolder.activity = null;
		}
		super.onDestroy();
	}
}
