/*
 * Plain row holder; count stays text, as read from the cursor.
 */
package com.selsafen.ui2.model;

/** One row of the call log. */
public class LogEntry {
	public String number, name, count;
}
