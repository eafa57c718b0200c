/*
 * Login screen. It starts the SipEngine service, loads saved credentials and gain settings, and
 * applies flags from the manifest meta-data. It then either goes straight to MainActivity for
 * auto-login or waits for the user to submit an opcode, username and password. submit saves the
 * entries, shows a progress dialog and, when the package name matches and a network is connected,
 * calls SipEngine.getInstance().register with the prefixed opcode. The callbacks onResponse,
 * onInvalidOpcode and onTimeout each dismiss that dialog through the static instance. onResponse
 * also records the opcode in the database, saves server, balance and invite data, and opens
 * MainActivity.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.salampakistan.dialer.app.R;
import com.selsafen.db.AccountHelper;
import com.selsafen.sip.SipEngine;
import com.selsafen.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zoolu.b.f.e;

public class StartActivity extends Activity implements Screen {
	Button opButton;
	EditText opText, usernameField, passwordField,displayNameField;
	String submittedOpcode;
	/**
	 * Static so the callbacks, which reach this screen through instance, see what submit or
	 * onCreate set last. submit stores the raw field text here, while the saved preferences hold
	 * the values with spaces removed.
	 */
	public static String opcode = null, userName = null, password = null, displayName = null;
	private CheckBox showPasswordCheckBox = null;
	ProgressDialog progressDialog;
	public static StartActivity instance;
	public static Context appContext;
	SharedPreferences prefs = null;
	Handler handler;
	Runnable pendingTask;
	boolean autoLogin = false;
	private CheckBox autoLoginCheckBox = null;
	ApplicationInfo ai;

	String operator = null, brand = null, settingsMeta = null;

	AccountHelper dbHelper;

	/**
	 * Runs on the UI thread so the Toast can be shown. The inner runOnUiThread is called from that
	 * thread, so the dismiss runs at once rather than being queued.
	 */
	@Override
	public void onInvalidOpcode() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (StartActivity.instance.progressDialog != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StartActivity.instance.progressDialog.dismiss();

						}
					});
				}

				Toast.makeText(
						StartActivity.appContext,
						"Invalid opcode!",
						Toast.LENGTH_SHORT).show();

			}
		});

	}

	/**
	 * The opcode table check and insert run on the calling thread, before the switch to the UI
	 * thread. The six response strings are read on that same thread and captured by the Runnable.
	 */
	@Override
	public void onResponse(e response) {

		AccountHelper dbHelper = new AccountHelper(StartActivity.instance);
		// Each value goes through sqlEscapeString, which quotes it for the SQL text.
		// String.valueOf turns a null opcode or user name into the word null before escaping.
		String savedOpcode = StartActivity.opcode;
		String savedUserName = StartActivity.userName;

		// remember the opcode once per user
		dbHelper.query = "select * from opcode where opcode="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(savedOpcode))
				+ " and userName="
				+ DatabaseUtils.sqlEscapeString(String.valueOf(savedUserName));
		dbHelper.open();
		Cursor cursor = dbHelper.runQuery(dbHelper.query);
		int count = cursor.getCount();
		cursor.close();
		// A count of zero means this opcode and user pair has not been stored before. Only then is
		// a row inserted, marked pending with the current time in milliseconds, so repeated logins
		// with the same pair add nothing.
		if (count == 0) {
			ContentValues values = new ContentValues();
			values.put("opcode", savedOpcode);
			values.put("userName", savedUserName);
			values.put("serverSent", "pending");
			values.put("time", Long.valueOf(System.currentTimeMillis()));
			dbHelper.open();
			dbHelper.insert("opcode", values);
			dbHelper.database.close();
		}

		String outServer = response.e("out").e();
		String balance = response.e("bal").e();
		String sipServer = response.e("si").e();
		String footer = response.e("ft").e();
		String head = response.e("hd").e();
		String ptime = response.e("ptime").e();
		StartActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(StartActivity.instance);
					SharedPreferences.Editor editor = prefs.edit();

					
					// A non-empty ptime must be JSON. If it holds INVITE, the map is cleared and
					// refilled from the first object of that array, whose INV_0, INV_1 and so on
					// each hold "a,b"; each becomes an entry mapping b to a. The loop stops one
					// short of that object's field count: with three fields it reads INV_0 and
					// INV_1. Invalid JSON jumps to the catch below, which dismisses the dialog
					// without committing any preference edit. With no ptime, the opcode is mapped
					// to the outbound server on top of the existing entries.
					if (StringUtils.isNotEmpty(ptime)) {
						JSONObject jsonObj = new JSONObject(ptime);
						if (jsonObj.has("INVITE")) {
							AppConfig.inviteMap.clear();
							JSONArray invitesArr = jsonObj
									.getJSONArray("INVITE");
							
							for (int ik = 0; ik < invitesArr
									.getJSONObject(0).length() -1; ik++) {
				
								AppConfig.inviteMap.put(invitesArr
										.getJSONObject(0)
										.getString("INV_"+ik).split(",")[1], invitesArr
												.getJSONObject(0)
												.getString("INV_"+ik).split(",")[0]);
							}	
						}
					}else{
						AppConfig.inviteMap.put(opcode, outServer);
					}	

					// The map is saved as Gson JSON under hashString in the private "test"
					// preferences file. That file is separate from the default preferences edited
					// here.
					if (!AppConfig.inviteMap.isEmpty()) {
						com.google.gson.Gson gson = new com.google.gson.Gson();
						String serializeHashMap = gson.toJson(AppConfig.inviteMap);
						SharedPreferences pref = instance.getSharedPreferences(
								"test", Context.MODE_PRIVATE);
						SharedPreferences.Editor editorSharedPreferences = pref.edit();
						editorSharedPreferences.putString("hashString",
								serializeHashMap).apply();

					}
					editor.putString(AppConfig.balancePreference, balance.trim());
					// A host:port value is split at the colon, so "h:5060" stores host h and port
					// 5060. Without a colon, only the host is written and any stored port is kept.
					if (sipServer.indexOf(":") != -1) {
						try {
							editor.putString(AppConfig.sipPortPreference, sipServer.split(":")[1]);
							editor.putString(AppConfig.sipHostPreference, sipServer.split(":")[0]);
						} catch (Exception ignored) {
						}
					}else{
					editor.putString(AppConfig.sipHostPreference, sipServer);
					}
					if (outServer.indexOf(":") != -1) {
						try {
							editor.putString(AppConfig.outboundHostPreference, outServer.split(":")[0]);
							editor.putString(AppConfig.outboundPortPreference, outServer.split(":")[1]);
						} catch (Exception ignored) {
						}
					}else{
					editor.putString(AppConfig.outboundHostPreference, outServer);
					}
					editor.putString(AppConfig.footerPreference, footer);
					editor.putString(AppConfig.headerPreference, head);
					editor.putString(AppConfig.opcodePreference, opcode);
					// Spaces are removed here to match the stored values that submit wrote.
					editor.putString(AppConfig.userNamePreference, userName.replace(" ", "").trim());
					editor.putString(AppConfig.passwordPreference, password.replace(" ", "").trim());
					// Version "8" is what keeps auto-login enabled on the next start, because
					// onCreate turns auto-login off for version 7 or lower.
					editor.putString(AppConfig.settingsVersionPreference, "8");

					editor.commit();
					editor.apply();

					if (sipServer != null) {
						// MainActivity opens only after all edits above are committed, so it reads
						// the new server and balance values.
						StartActivity.instance.startActivity(new Intent(StartActivity.instance,
								MainActivity.class));

					}

					if (StartActivity.instance.progressDialog != null) {
						instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								StartActivity.instance.progressDialog.dismiss();

							}
						});
					}
				} catch (Exception ex) {
					


					// Any failure while parsing or saving still dismisses the progress dialog, so
					// the user is not left waiting.
					if (StartActivity.instance.progressDialog != null) {
						instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								StartActivity.instance.progressDialog.dismiss();

							}
						});
					}
					ex.printStackTrace();
				}

			}
		});
	}

	@Override
	public void onTimeout() {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (StartActivity.instance.progressDialog != null) {
					instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StartActivity.instance.progressDialog.dismiss();

						}
					});
				}
				Toast.makeText(
						StartActivity.appContext,
						"Connection Timeout!",
						Toast.LENGTH_SHORT).show();

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startactivity);

		// Lifts the thread policy limits for this thread, so disk or network work done on the main
		// thread is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		AppConfig.serviceIntent = new Intent(
				StartActivity.this, SipEngine.class);

		startService(AppConfig.serviceIntent);

		StartActivity.appContext = getApplicationContext();

		instance = this;

		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The saved opcode decides the rest of onCreate: when it is null there is no auto-login
		// and the fields stay empty.
		opcode = prefs.getString(AppConfig.opcodePreference, null);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.showpassword);
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);

		autoLoginCheckBox = (CheckBox) findViewById(R.id.autologin);

		opButton = (Button) findViewById(R.id.opButton);
		opText = (EditText) findViewById(R.id.opTxt);
		displayNameField = (EditText) findViewById(R.id.dispName);
		AppConfig.micBoosterEnabled = prefs.getBoolean(AppConfig.micBoosterKey, false);
		AppConfig.spkBoosterEnabled = prefs.getBoolean(AppConfig.spkBoosterKey, false);
		// A stored volume is scaled to a factor above 1: the default "100" gives 100 / 1000 + 1 =
		// 1.1.
		AppConfig.micGain = Double.parseDouble(prefs.getString(
				AppConfig.micVolumeKey, "100")) / 1000d + 1;
		AppConfig.spkGain = Double.parseDouble(prefs.getString(
				AppConfig.spkVolumeKey, "100")) / 1000d + 1;
		String settingsVersion = prefs.getString(AppConfig.settingsVersionPreference, "7");

		autoLogin = prefs.getBoolean(AppConfig.autoLoginPreference, false);
		userName = prefs.getString(AppConfig.userNamePreference, "");
		password = prefs.getString(AppConfig.passwordPreference, "");
		displayName = prefs.getString(AppConfig.displayNamePreference, "");
		
		
		
		dbHelper = new AccountHelper(this);

		autoLoginCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						SharedPreferences prefs = PreferenceManager
								.getDefaultSharedPreferences(StartActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
						if (isChecked) {

							editor.putBoolean(AppConfig.autoLoginPreference, true);
							editor.commit();
							editor.apply();

						} else {

							editor.putBoolean(AppConfig.autoLoginPreference, false);
							editor.commit();
							editor.apply();

						}

					}
				});

		showPasswordCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							passwordField
									.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
						} else {
							passwordField
									.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						}

					}
				});

		// The manifest meta-data sets the platinum flag, the background color and whether settings
		// are enabled, and each result is committed to the default preferences. Only a platinum
		// build reads op. A non-null operator hides the opcode field, and submit then uses it
		// instead of typed input.
		try {

			ai = getApplicationContext()
					.getPackageManager()
					.getApplicationInfo(
							getApplicationContext()
									.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;

			String bgColor = bundle.get("bgColor")
					.toString();
			String platinum = bundle.get("platinum")
					.toString().trim();
			brand = bundle.getString("brand").toString();
			String settings = bundle.get("settings")
					.toString().trim();

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			if (platinum.equals("true")) {
				operator = bundle.get("op").toString();
				editor.putBoolean(AppConfig.platinumPreference, true);
				editor.commit();
				editor.apply();

			} else {

				editor.putBoolean(AppConfig.platinumPreference, false);
				editor.commit();
				editor.apply();
			}

			// The literal text "null" counts as no color, and null is stored in that case.
			if (bgColor != null && !bgColor.equals("null")) {

				editor.putString(AppConfig.backgroundColorPreference, bgColor);
				editor.commit();
				editor.apply();
			} else {
				editor.putString(AppConfig.backgroundColorPreference, null);
				editor.commit();
				editor.apply();
			}

			// hide the opcode field if the operator is defined in the manifest meta-data

			if (operator != null) {

				opText.setVisibility(View.GONE);

			}

			if (settings.equals("true")) {

				editor.putBoolean(AppConfig.settingsEnabledPreference, true);
				editor.commit();
				editor.apply();
			} else {

				editor.putBoolean(AppConfig.settingsEnabledPreference, false);
				editor.commit();
				editor.apply();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();

		}

		// The settings version defaults to "7" until onResponse writes "8", so auto-login only
		// takes effect after a successful server response.
		if (Integer.parseInt(settingsVersion) <= 7) {
			autoLogin = false;
		}

		// finish only marks the activity to close. The rest of onCreate still runs and fills the
		// fields.
		if (autoLogin && opcode != null) {
			finish();
			startActivity(new Intent(this, MainActivity.class));

		}

		if (opcode != null) {
			displayNameField.setText(displayName);
			// The stored opcode includes the prefix that submit adds. Its first three characters
			// are removed before it is shown for editing.
			opText.setText(opcode.substring(3,
					opcode.length()));
			usernameField.setText(userName);
			passwordField.setText(password);

		}

	}

	/**
	 * Closes the database behind dbHelper and dismisses any visible progress dialog before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {

		dbHelper.database.close();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		super.onDestroy();

	}

	@Override
	protected void onPause() {
		// Removes pendingTask from handler's queue when a handler has been set.
		if (handler != null) {

			handler.removeCallbacks(pendingTask);

		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void submit(View v) {

		submittedOpcode = "";

		// A manifest operator replaces whatever is typed in the opcode field.
		if (operator != null) {

			submittedOpcode = operator;

		} else {

			submittedOpcode = opText.getText().toString();
		}

		// Only the username and password are required. An empty opcode or display name still goes
		// through to the request.
		if (usernameField.getText().toString().equals("")|| passwordField.getText().toString().equals("")
				) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			// set title
			alertDialogBuilder.setTitle("Info");

			// set dialog message
			alertDialogBuilder
					.setMessage("Please enter credentials !")
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {

								}
							});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder
					.create();

			// show it
			alertDialog.show();
		} else {

			// The prefixed value is both saved and sent to register, and onCreate removes the
			// first three characters when it shows it again.
			submittedOpcode = AppConfig.opcodePrefix + submittedOpcode ;

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(AppConfig.opcodePreference, submittedOpcode);
			editor.putString(AppConfig.displayNamePreference, displayNameField.getText().toString().replace(" ", "").trim());
			editor.putString(AppConfig.userNamePreference, usernameField.getText().toString().replace(" ", "").trim());
			editor.putString(AppConfig.passwordPreference, passwordField.getText().toString().replace(" ", "").trim());
			if (autoLoginCheckBox.isChecked()) {
				editor.putBoolean(AppConfig.autoLoginPreference, true);
			} else {
				editor.putBoolean(AppConfig.autoLoginPreference, false);
			}
			editor.commit();
			editor.apply();

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait loading...");
			progressDialog.show();

			// These statics are what onResponse reads later. userName and password keep their
			// spaces here and are stripped only when saved.
			opcode = submittedOpcode;
			userName = usernameField.getText().toString();
			password = passwordField.getText().toString();
			displayName = displayNameField.getText().toString();

			SharedPreferences prefs2 = PreferenceManager
					.getDefaultSharedPreferences(instance);
			SharedPreferences.Editor editor2 = prefs2.edit();

			// Registration only goes ahead when the installed package name equals the package_name
			// string resource. Otherwise the dialog is closed, a Toast is shown and auto-login is
			// switched off.
			if (ai.packageName
					.equals(getResources()
							.getString(
									R.string.package_name))) {

				// Getting current network

				ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo nf = cn.getActiveNetworkInfo();

				// Requires an active network that reports both connected and available. Otherwise
				// the dialog is dismissed and no request is made.
				if (nf != null && nf.isConnected() == true
						&& nf.isAvailable() == true) {

					// currentOpcode and registered are reset before register is called.
					AppConfig.currentOpcode = opcode;

					AppConfig.registered = false;

					SipEngine.getInstance().register(opcode);

				} else {

					progressDialog.dismiss();

					Toast.makeText(
							getApplicationContext(),
							"Please Check your Internet Connection",
							Toast.LENGTH_SHORT)
							.show();
				}

			} else {

				progressDialog.dismiss();

				Toast.makeText(
						getApplicationContext(),
						"Copyright Infrigement !",
						Toast.LENGTH_SHORT)
						.show();

				editor2.putBoolean(AppConfig.autoLoginPreference, false);
				editor2.commit();
				editor2.apply();

			}

		}

	}

}
