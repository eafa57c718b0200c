/*
 * Test fixture that runs the app under Robolectric against an OperatorServer. Building a Host
 * resets the app's static state and registers a contacts provider and a proximity sensor; the
 * no-argument form also starts a server on system-chosen ports and writes them into the default
 * preferences. Tests then move the app forward with idle, until and next: idle drains the main
 * looper and turns recorded service starts and stops into service instances, until repeats idle
 * while polling a condition, and next builds the activity the app started. Activities from next
 * keep their controllers so resume and destroy can drive them, and close must come last.
 */
package com.selsafen.ui2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.EditText;

import com.salampakistan.dialer.app.R;
import com.selsafen.sip.PresenceNotifier;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.MediaManager;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import operator.OperatorServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the phone's part that Robolectric leaves out: creates the services and activities the app
 * starts, and gives the phone a contacts provider and a proximity sensor. It starts the operator
 * server replacement on free ports and points the app's settings at it.
 */
public class Host {
	/**
	 * Public and mutable so a test can put a restarted server here. close stops whichever server
	 * is held at that time, and this is null when the host was built for a server running
	 * elsewhere.
	 */
	public OperatorServer server;
	/**
	 * Holds the controllers of activities built by next, keyed by the activity instance. resume
	 * and destroy find nothing for any other activity, including the one start builds.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one service per class, created in idle. A class present here counts as running for
	 * running(type).
	 */
	private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

	public Host() throws Exception {
		// Port 0 for both sockets lets the system pick free ports. The ports actually bound are
		// read back from the server afterwards, so the preferences match them.
		this(new OperatorServer(Paths.get("stubs/operator/operator-data.txt"), "127.0.0.1", 0, 0));
		server.start();
		pointAt(server.sipPort(), server.httpPort());
	}

	/** A host for the given server, which may run in another process. */
	public Host(OperatorServer target) {
		server = target;
		// Static fields keep their values from earlier tests in the same class loader, so each
		// host resets the ones the login and registration flows read.
		AppConfig.inviteMap.clear();
		AppConfig.registered = false;
		PresenceNotifier.ended = false;
		MainActivity.resumeState = "1";
		MainActivity.loadingOnReconnect = MainActivity.loadingOnRetry = false;
		// Registers Contacts under the real contacts authority, so the app's queries on
		// ContactsContract URIs are answered by the Contacts class below.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		// Robolectric's SensorManager returns only sensors added through its shadow. Without this
		// line, a request for the proximity sensor would find none.
		shadowOf((SensorManager) app.getSystemService(SensorManager.class))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	/** The setting that points the app at this machine: outbound host and port, and the API base. */
	void pointAt(int sipPort, int httpPort) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AppConfig.outboundHostPreference, "127.0.0.1")
				.putString(AppConfig.outboundPortPreference, String.valueOf(sipPort))
				.putString(AppConfig.apiBasePreference, "http://127.0.0.1:" + httpPort).commit();
	}

	public void close() {
		// The null checks let close run after the app has already stopped its engine, or when the
		// host was built with a null server, as OpenApp does.
		if (SipEngine.getInstance() != null) {
			SipEngine.getInstance().shutdown();
		}
		MediaManager.release();
		if (server != null) {
			server.stop();
		}
	}

	/** Runs what the main thread has queued and creates the services the app started. */
	public void idle() {
		// Runs everything queued on the paused main looper first, so services started by those
		// tasks are already in the started-service queue read below.
		shadowOf(Looper.getMainLooper()).idle();
		// Each started-service intent is taken off the queue once. A second start of a service
		// already here is skipped, except for SipEngine, which is built again when its static
		// instance has gone.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Class<?> type = classOf(intent);
			Service running = services.get(type);
			if (running == null || type == SipEngine.class && SipEngine.getInstance() == null) {
				// create followed by startCommand(0, 1) matches a first start on a device: flags 0
				// and start id 1.
				services.put(type, Robolectric.buildService(type.asSubclass(Service.class), intent).create()
						.startCommand(0, 1).get());
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			// A stopped service leaves the map and gets its onDestroy called here. SipEngine is
			// removed but its onDestroy is not called.
			Service stopped = services.remove(classOf(intent));
			if (stopped != null && !(stopped instanceof SipEngine)) {
				stopped.onDestroy();
			}
		}
	}

	public boolean running(Class<?> type) {
		return services.containsKey(type);
	}

	/** Waits, running the main thread, until the condition holds; fails after 10 s. */
	public void until(BooleanSupplier condition) throws InterruptedException {
		// Sleeps 20 ms between rounds so background threads get time to post results to the main
		// looper. For example, a condition that first holds on the third round returns after about
		// 40 ms.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	/** Opens the activity that the app started last, as Android would. */
	public <T extends Activity> T next(Class<T> type) throws InterruptedException {
		// A one-element array lets the lambda store the intent it polled, because a local captured
		// by a lambda must be effectively final.
		Intent[] started = new Intent[1];
		// Every poll takes one intent off the started-activity queue. Intents for other activity
		// classes are therefore dropped while waiting, not kept for a later next call.
		until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && classOf(started[0]) == type);
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// already resumed and on screen.
		ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** Brings the activity back to the front, as when the screen above it closes. */
	public void resume(Activity activity) {
		// Works only for activities obtained from next. Any other activity gets a null controller
		// and a NullPointerException.
		controllers.get(activity).pause().resume();
	}

	/** Destroys the activity, as a rotation does before the new one is made. */
	public void destroy(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			// An intent without an explicit component fails in getComponent. A component naming a
			// class that cannot be loaded becomes an IllegalStateException.
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The app's start: StartActivity, as the launcher opens it. */
	public StartActivity start() {
		// Built from a default intent and not stored in controllers. The idle afterwards creates
		// any services it started.
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle();
		return start;
	}

	/** Logs in from the start screen; the dialer it opens. */
	public MainActivity login(String opcode, String user, String password) throws Exception {
		StartActivity start = start();
		((EditText) start.findViewById(R.id.opTxt)).setText(opcode);
		((EditText) start.findViewById(R.id.username)).setText(user);
		((EditText) start.findViewById(R.id.password)).setText(password);
		start.findViewById(R.id.opButton).performClick();
		// next fails after 10 s if the click never leads the app to open MainActivity.
		return next(MainActivity.class);
	}

	/** Logs in as a user in good standing and waits for the registration. */
	public MainActivity login() throws Exception {
		// Relies on the data file holding this opcode and account in good standing. The wait ends
		// when the dialer's status text reads Ready.
		MainActivity main = login("1234", "alice", "alice123");
		until(() -> main.statusText.getText().toString().equals("Ready"));
		return main;
	}

	/** The phone's contacts: people with their numbers, as the contacts app keeps them. */
	public static class Contacts extends ContentProvider {
		/**
		 * PEOPLE rows are {id, name}, and PHONES rows are {id, contact id, number}. phone_lookup
		 * uses the contact id as a 1-based index into PEOPLE, so the ids must stay 1, 2 and so on
		 * in order.
		 */
		static final String[][] PEOPLE = { { "1", "Ali Khan" }, { "2", "Sara Ahmed" } };
		static final String[][] PHONES = { { "11", "1", "+92 300 1234567" }, { "12", "1", "0300-7654321" },
				{ "21", "2", "0311 5551234" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The first path segment picks the query: phone_lookup by number, contacts with an
			// optional id, and anything else as phone rows filtered by the selection.
			List<String> path = uri.getPathSegments();
			if (path.get(0).equals("phone_lookup")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "display_name", "photo_uri" });
				for (String[] phone : PHONES) {
					// Numbers are compared with every non-digit removed, so "0300-7654321" matches
					// a lookup for "03007654321". Each matching phone adds its own row.
					if (phone[2].replaceAll("\\D", "").equals(path.get(1).replaceAll("\\D", ""))) {
						cursor.addRow(new Object[] { PEOPLE[Integer.parseInt(phone[1]) - 1][1], null });
					}
				}
				return cursor;
			}
			if (path.get(0).equals("contacts")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
				for (String[] person : PEOPLE) {
					// Without an id segment every person is listed. has_phone_number is always
					// "1".
					if (path.size() < 2 || person[0].equals(path.get(1))) {
						cursor.addRow(new Object[] { person[0], person[1], "1" });
					}
				}
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "contact_id", "data1" });
			// Only the column name before "=" is used, and the value always comes from args[0].
			// "_id = ?" filters on the phone id, and any other column filters on the contact id.
			String column = selection == null ? null : selection.split("=")[0].trim();
			for (String[] phone : PHONES) {
				if (column == null || phone[column.equals("_id") ? 0 : 1].equals(args[0])) {
					cursor.addRow(phone);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		/**
		 * The provider is read-only: insert returns null, and delete and update report zero rows.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
