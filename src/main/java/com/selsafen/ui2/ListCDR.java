/*
 * Fetches this user's call records from the operator API on a background task and lists them.
 * onCreate passes the stored user name and password to RecordsTask, which builds a quoted key,
 * Base64-encodes it and posts it. The task returns a String on any failure and a list of rows on
 * success. onPostExecute tells the two apart by type and either shows a toast or binds the rows.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.selsafen.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/** The operator's records of this user's calls: number, time and duration. */
public class ListCDR extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new RecordsTask().execute(prefs.getString(AppConfig.userNamePreference, ""),
				prefs.getString(AppConfig.passwordPreference, ""));
	}

	private final class RecordsTask extends AsyncTask<String, Void, Object> {
		@Override
		protected Object doInBackground(String... credentials) {
			try {
				// Both values sit inside single quotes, so quote escapes them first. Missing
				// preferences arrive as empty strings, not nulls.
				String key = "{subscriberId:'" + quote(credentials[0]) + "',subscriberPwd:'" + quote(credentials[1])
						+ "'}";
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("key", Base64.encodeToString(key.getBytes(), Base64.DEFAULT)));
				JSONObject reply = new JSONObject(HttpUtils.post("https://api.example/cdr", pairs));
				// Any code other than 200 returns the server's own message, which becomes the
				// toast.
				if (reply.getInt("code") != 200) {
					return reply.getString("message");
				}
				List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				JSONArray records = reply.getJSONArray("records");
				for (int i = 0; i < records.length(); i++) {
					JSONObject record = records.getJSONObject(i);
					Map<String, String> row = new HashMap<String, String>();
					row.put("number", record.getString("number"));
					// The second line is the time, two spaces, then the duration followed by " s".
					row.put("detail", record.getString("time") + "  " + record.getString("duration") + " s");
					rows.add(row);
				}
				return rows;
			} catch (Exception ex) {
				// Network, HTTP and JSON errors end here with one fixed message and no partial
				// list, including a record that lacks a field.
				return "Could not load call records";
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void onPostExecute(Object result) {
			if (result instanceof String) {
				Toast.makeText(getApplicationContext(), (String) result, Toast.LENGTH_LONG).show();
				return;
			}
			setListAdapter(new SimpleAdapter(ListCDR.this, (List<Map<String, String>>) result,
					android.R.layout.simple_list_item_2, new String[] { "number", "detail" },
					new int[] { android.R.id.text1, android.R.id.text2 }));
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped; otherwise the backslash added before a
	 * quote would be doubled too. For example, it's becomes it\'s and a\b becomes a\\b.
	 */
	private static String quote(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
