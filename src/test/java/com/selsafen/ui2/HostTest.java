/*
 * Base class for the UI tests. Every test gets a fresh Host with its own OperatorServer before it
 * runs, and JUnit closes that host afterwards even when the test fails. The static helpers read
 * views, toasts and dialogs through Robolectric shadows, and prefs reads the default preferences.
 */
package com.selsafen.ui2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the host and the operator server replacement around each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
	Host host;

	@Before
	public void startHost() throws Exception {
		host = new Host();
	}

	@After
	public void stopHost() {
		host.close();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Presses the one shown button with that text or description, through its layout's binding. */
	static void press(Activity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label,
				View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		// The label is also the assertion message. No match, or several matches, fails the test
		// instead of clicking an arbitrary view.
		assertEquals(label, 1, found.size());
		found.get(0).performClick();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(host.app);
	}

	void untilToast(String text) throws InterruptedException {
		// Only the latest toast is compared, so a toast replaced by a newer one between two polls
		// is missed.
		host.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static String alertMessage() {
		// Needs an alert to have been shown, which is why callers that wait on a reply check
		// alert() for null first.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
