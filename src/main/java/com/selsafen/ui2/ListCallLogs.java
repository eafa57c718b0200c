/*
 * Reads the call log rows for the stored SIP host from the local database, newest row first. Each
 * row shows the name over the number and count. Tapping a row returns that row's number to the
 * caller and closes the screen.
 */
package com.selsafen.ui2;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selsafen.db.AccountHelper;
import com.selsafen.ui2.model.LogEntry;

import java.util.ArrayList;
import java.util.List;

/** The account's call log, newest first; a tap returns the number as the "result" extra. */
public class ListCallLogs extends ListActivity {
	private final List<LogEntry> entries = new ArrayList<LogEntry>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String account = PreferenceManager.getDefaultSharedPreferences(this).getString(AppConfig.sipHostPreference, "");
		AccountHelper helper = new AccountHelper(this);
		// The account column is matched against the SIP host preference; with none stored, it
		// matches the empty string.
		Cursor cursor = helper.database.rawQuery(
				"select contact_id, name, count from contacts_log where account = ? order by _id desc",
				new String[] { account });
		while (cursor.moveToNext()) {
			LogEntry entry = new LogEntry();
			entry.number = cursor.getString(0);
			entry.name = cursor.getString(1);
			entry.count = cursor.getString(2);
			entries.add(entry);
		}
		// The rows are already copied into entries, so the cursor and helper can close before the
		// adapter draws anything.
		cursor.close();
		helper.close();
		setListAdapter(new ArrayAdapter<LogEntry>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
				entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super fills text1 with the entry's toString, and both lines are then
				// overwritten. A number called twice shows as "03115551234  (2)".
				View row = super.getView(position, convertView, parent);
				LogEntry entry = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(entry.name);
				((TextView) row.findViewById(android.R.id.text2)).setText(entry.number + "  (" + entry.count + ")");
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// position indexes entries directly because the adapter shows them in the same order.
		setResult(RESULT_OK, new Intent().putExtra("result", entries.get(position).number));
		finish();
	}
}
