/*
 * Sends an amount to another account. transactAcc checks that both fields are filled, shows a
 * progress dialog and starts TransferTask. The task posts the saved username and password,
 * together with the target account and amount, as one Base64 field, and turns the JSON reply into
 * a message. onPostExecute then dismisses the dialog and shows that message in a Toast.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.salampakistan.dialer.app.R;
import com.selsafen.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends Activity {
	/**
	 * Same keys as in SettingsPreferenceActivity, read from the default preferences to send the
	 * subscriber's credentials.
	 */
	public static String userNamePreference = "userName_preference";
	public static String userPasswordPreference = "userName_password";
	EditText toAccountField,amountField;
	Button transactButton;
	ProgressDialog progressDialog;
	final Context context = this;
	SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);
		toAccountField = (EditText) findViewById(R.id.to_acc_no);
		transactButton = (Button) findViewById(R.id.transactButton);
		amountField = (EditText) findViewById(R.id.amt_transact);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onDestroy() {
		// A transfer still running finds its dialog already dismissed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
	
	/**
	 * Each empty field gets its own alert and no request is sent. The account field is checked
	 * first, so when both are empty only the account message appears.
	 */
	public void transactAcc(View v){
		if (toAccountField.getText().toString().equals(""))  {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);
			
			// set title
			alertDialogBuilder.setTitle("Info");

			// set dialog message
			alertDialogBuilder
					.setMessage("Please enter Account Number !")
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
		} else if(amountField.getText().toString().equals(""))  {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					this);

			// set title
			alertDialogBuilder.setTitle("Info");

			// set dialog message
			alertDialogBuilder
					.setMessage("Please enter Amount !")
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
			
		}  else 
		{

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Please wait loading...");
			progressDialog.show();
	
			new TransferTask()
					.execute(new String[] { 
							toAccountField.getText()
									.toString() });
		
	}

}
	

	/**
	 * doInBackground runs transferSafely off the UI thread. sendTransfer reads the account and
	 * amount straight from the two fields.
	 */
	private final class TransferTask
			extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(
				String... params) {

			return transferSafely();
		}

		@Override
		protected void onPostExecute(
				String result) {

		// Runs on the UI thread, so the dialog created in transactAcc can be dismissed here. After
		// onDestroy it is already dismissed, and this does nothing.
		progressDialog.dismiss();
			

			Toast.makeText(
					getApplicationContext(),
					result, Toast.LENGTH_LONG)
					.show();

		}

		/**
		 * Any exception that escapes sendTransfer becomes an empty string, so the Toast then shows
		 * no text.
		 */
		private String transferSafely() {

			try {

				return sendTransfer();

			} catch (Exception exception) {

				exception.printStackTrace();

				return "";
			}
		}

		// escapes a value for the single-quoted request body
		private String quote(String value) {
			// Backslashes are doubled before quotes are escaped, so the backslashes added for
			// quotes are not doubled again: O'Neil becomes O\'Neil.
			return value.replace("\\", "\\\\").replace("'", "\\'");
		}

		private String sendTransfer() {
			try {
				String amount = amountField.getText().toString();
				String toAcc = toAccountField.getText().toString();
		           List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		        	String username = prefs.getString(userNamePreference, "");
		        	String password = prefs.getString(userPasswordPreference, "");

		           
		            
		           // The body is a hand-built object literal with single-quoted values. It is
		           // Base64-encoded with DEFAULT flags, which break long output into lines, and
		           // sent as the only form field, key.
		           String actualString = "{subscriberId:'"
		        		   			+quote(username) +"',subscriberPwd:'" +quote(password) +"',to:'" +quote(toAcc) +"',amount:'" +quote(amount) +"'}" ;

		           actualString = Base64.encodeToString(actualString.getBytes(), Base64.DEFAULT);
		  
			
		           nameValuePairs.add(new BasicNameValuePair("key", actualString));

		            String message = HttpUtils.post("https://api.example/transferamount",  nameValuePairs);
		            
		            
		            try {
		                JSONObject jsonObj = new JSONObject(message);

		                
		                // Code 200 returns the server message unchanged. Some known failure
		                // messages are returned as they are, and two are reworded. Any other reply
		                // falls through to "Transaction Failed!", as do a missing message,
		                // unparsable JSON and network errors.
		                if (jsonObj.getInt("code") == 200 ){
		               	        return jsonObj.getString("message");
		               
		                }else if(jsonObj.getString("message").equals("INVALID USER")){
		                	return jsonObj.getString("message");
		                }  else if(jsonObj.getString("message").equals("Insufficient Balance In Master Pin"))
		                {
		                	return jsonObj.getString("message");
		                }else if(jsonObj.getString("message").equals("Account Doesn't has MasterPin")) {
		                	
		                	return "Invalid Account";
		                }else if(jsonObj.getString("message").equals("You are trying to transfer the amount  yourself")) {
		                	
		                	return "You are trying to transfer the amount yourself";
		                }else if(jsonObj.getString("message").equals("Negative / 0 Value is  not allowed")) {
		                	
		                	return jsonObj.getString("message");
		                }

		            } catch (JSONException e) {
		                e.printStackTrace();

		            }
		        } catch (ClientProtocolException e) {

		        } catch (IOException e) {

					       }
		        
		    	return "Transaction Failed!";
		}
	}
}
