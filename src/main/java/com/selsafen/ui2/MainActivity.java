/*
 * Runs the dialer screen: digits typed into numberField are dialed through SipEngine's
 * callManager, the layout switches to the in-call view, and the status codes that arrive through
 * callReceiver drive connect, end, alert and reconnect handling. The static instance, appContext
 * and opcode fields let the response callbacks, BalanceTask and the receiver reach this activity
 * and its views, so they can only run after onCreate has set them. The inCall and callEnded flags
 * decide whether keypad presses edit the number or send DTMF, and whether an end-of-call status
 * still needs handling. onResponse saves the server settings to preferences, rebuilds
 * AppConfig.inviteMap and registers again. onCallEnd rebuilds the screen by calling onCreate, so
 * it first releases the receiver, wake lock and tone generator that onCreate acquires again.
 */
package com.selsafen.ui2;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.salampakistan.dialer.app.R;
import com.selsafen.db.AccountHelper;
import com.selsafen.sip.CallInfo;
import com.selsafen.sip.PresenceNotifier;
import com.selsafen.sip.SipEngine;
import com.selsafen.sip.media.MediaManager;
import com.selsafen.sip.media.RtpPlayer;
import com.selsafen.utils.AlertNotifier;
import com.selsafen.utils.ProximityService;
import com.selsafen.utils.StringUtils;
import com.selsafen.utils.screen.EclairScreenController;
import com.selsafen.utils.screen.LegacyScreenController;
import com.selsafen.utils.screen.ScreenController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialer activity that also receives proximity sensor events, which switch the wake lock, and the
 * Screen callbacks onResponse, onTimeout and onInvalidOpcode from the reconnect exchange.
 */
public class MainActivity
  extends Activity
  implements SensorEventListener, Screen
{
  /**
   * Set to the application context in onCreate. The callbacks and the receiver use it for toasts,
   * services and the "test" preferences file, so it must not be read before the first onCreate.
   */
  public static Context      appContext;
  /**
   * onResume rebuilds the in-call controls only when this holds "2", then puts it back to "1". The
   * in-call view is therefore restored once per setting.
   */
  public static String       resumeState                     = "1";
  /**
   * Points at the most recently created activity. BalanceTask and the dialog dismiss runnables go
   * through it rather than through an enclosing instance.
   */
  public static MainActivity instance;
  /**
   * Loaded from preferences in onCreate, saved again by onResponse, passed to SipEngine.reconnect
   * on status 2018 and 2019, and copied to AppConfig.currentOpcode on every broadcast.
   */
  public static String       opcode;
  /**
   * Set when a 2018 reconnect starts and cleared only in onResponse. While set, further 2018
   * broadcasts neither reconnect nor open another progress dialog.
   */
  public static boolean      loadingOnReconnect              = false;
  /**
   * Same guard as loadingOnReconnect, but for status 2019, and cleared in the same place.
   */
  public static boolean      loadingOnRetry                  = false;
  
  
  SharedPreferences          prefs                           = null;
  
  
  /**
   * Obtained in onCreate. This activity is registered for proximity events when a call is placed
   * in onCallClick and unregistered in onCallEnd.
   */
  private SensorManager      sensorManager;                  //proximity
  private Sensor             proximitySensor;
  
  
  /**
   * Chosen by API level in onCreate, started on status 2008 and stopped in onCallEnd.
   */
  private ScreenController   screenController;
  /**
   * Created in onCreate on STREAM_DTMF at volume 0 and used only by appendDigit for keypad
   * feedback. onCallEnd and onDestroy release it.
   */
  ToneGenerator              toneGenerator                   = null;
  
  
  /**
   * Holds the dialog from the latest 2018 or 2019 reconnect. onResponse, onTimeout and
   * onInvalidOpcode dismiss it through instance.
   */
  ProgressDialog             progressDialog                  = null;
  
  
  /**
   * Holds the volume booster dialog from the last onSettingsPad(view) call, so that
   * onSettingsPad(null) can dismiss it.
   */
  Dialog                     volumeDialog                    = null;
  
  
  /**
   * Cursor positions shared by appendDigit and the back-delete handler. Each of them reads these
   * from numberField first, then writes the new caret back.
   */
  int                        selectionStart, selectionEnd;
  
  
  /**
   * Created at most once by FooterRotationTask. It fires every 5 s until onDestroy cancels it and
   * sets it to null.
   */
  Timer                      footerTimer;
  String                     footerMessages, accountId;
  /**
   * One single-element list per semicolon-separated footer message, in order, so that "a;b" gives
   * [[a],[b]].
   */
  ArrayList<List<String>>    footerList;
  String                     initialNumber, textBeforeDelete, headerText;
  
  
  /**
   * Both are looked up again after each setContentView, because the in-call and dial layouts have
   * their own views with these ids.
   */
  TextView                   footerText, statusText;
 
  EditText                   numberField;
  /**
   * Bound to the dial layout in onCreate and to the in-call layout in onCallClick. startCallTimer
   * runs whichever one it currently refers to.
   */
  Chronometer                callTimer;
  AccountHelper              dbHelper;
  
  
  /**
   * Read from preferences in onCreate. It decides whether the first menu item is visible.
   */
  boolean                    showSettings                    = false;
  TableLayout                dtmfTable;
  TableRow                   beforeDialRow, afterDialRow;
  /**
   * inCall sends keypad input to DTMF and blocks the menu, and is true from dialing until
   * onCallEnd. callEnded makes onCallEnd run once per call. The others track the toggle buttons'
   * states.
   */
  boolean                    inCall                          = false, dtmfVisible = false, callEnded = false, speakerOn = false,
                             muted                           = false;
                             
                             
  /**
   * Request codes passed to startActivityForResult. onActivityResult uses them to tell the results
   * apart, so each value must be distinct.
   */
  int                        pickContactRequest              = 1;
  int                        callRequest                     = 2;
  int                        signoutRequest                  = 3;
  int                        callLogRequest                  = 4;
  int                        listRequest                     = 5;
  /**
   * Set in onCreate and used for the speaker, Bluetooth SCO and volume-panel toggles.
   */
  AudioManager               audioManager                    = null;
  // wake lock for the proximity sensor
  private PowerManager.WakeLock wakeLock;
  
  /**
   * Proximity wake lock type: while it is held and the sensor reports near, the screen is turned
   * off.
   */
  int                           wakeLockFlag     = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;
                                                                                                        
  /**
   * Tracks whether Bluetooth SCO was turned on by onBluetooth. onCallEnd turns SCO off when this
   * is set.
   */
  boolean                       bluetoothOn      = false;
  /**
   * Volume stream in effect when onCreate began. It is restored at call end and on exit, after
   * status 2008 and 2009 switch the stream to STREAM_VOICE_CALL.
   */
  int                           savedVolumeStream;
  
  
  // checks whether the microphone can be opened and recorded from
  private static boolean isMicAvailable() {
    Boolean isAvailable = true;
    // A trial recorder at 44100 Hz mono. A recorder that failed to initialise makes startRecording
    // throw IllegalStateException, which callers catch.
    AudioRecord audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
    try {
      // A fresh recorder that is not in the stopped state is counted as unavailable. Recording is
      // still attempted so that the recorder goes through stop and release.
      if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED)
        isAvailable = false;
      
      audioRecorder.startRecording();
      
      // If recording did not actually start, another recorder is taken to hold the microphone.
      if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        audioRecorder.stop();
        isAvailable = false;
        
      }
      
      audioRecorder.stop();
    } finally {
      // Frees the native recorder on every path, including when startRecording throws.
      audioRecorder.release();
    }
    
    return isAvailable;
  }
  
  /**
   * Background task that calls StringUtils.releaseMicrophone. onResume starts it when
   * isMicAvailable reports the microphone busy. Its result is not used.
   */
  private final class MicReleaseTask extends AsyncTask {
    private String releaseMic() {
      try {
        StringUtils.releaseMicrophone();
      } catch (Exception exception) {
        exception.printStackTrace();
      }
      return "";
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
      return releaseMic();
    }
    
    @Override
    protected final void onPostExecute(Object result) {
    }
    
  }
  
  @Override
  public final void onInvalidOpcode() {
    // Dismisses the reconnect dialog but leaves loadingOnReconnect and loadingOnRetry set. Later
    // 2018/2019 broadcasts therefore skip reconnecting until onResponse clears them.
    instance.runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        // Activity.runOnUiThread runs the inner runnable at once when it is already on the UI
        // thread, so the dismiss comes before the toast here.
        if (instance.progressDialog != null) {
          
          instance.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
              instance.progressDialog.dismiss();
            }
          });
        }
        Toast.makeText(appContext, "Invalid opcode!", Toast.LENGTH_SHORT).show();
      }
    });
  }
  
  /**
   * Shows a cancelable OK dialog. With closeActivity set, OK turns off auto-login, resets
   * PresenceNotifier.ended, and replaces this activity with StartActivity. Status 2016 uses true
   * and 2017 uses false. Dismissing with back skips the OK branch.
   */
  public final void showAlert(String msg, final boolean closeActivity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(msg);
    builder.setCancelable(true);
    
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        
        if (closeActivity) {
          
          SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
          
          final SharedPreferences.Editor editor = preferences.edit();
          editor.putBoolean(AppConfig.autoLoginPreference, false);
          editor.commit();
          editor.apply();
          
          PresenceNotifier.ended = false;
          finish();
          startActivity(new Intent(MainActivity.this, StartActivity.class));
          
        }
      }
    });
    
    AlertDialog alert = builder.create();
    alert.show();
    
  }
  
  /**
   * Applies a server response. The invite map is rebuilt from ptime or extended with the opcode,
   * then written as JSON to the "test" preferences that onCreate reads back. Balance, SIP and
   * outbound host and port, footer, header and opcode are stored, and then the settings are
   * reloaded and registration runs again. The progress dialog is dismissed on success and on any
   * exception.
   */
  @Override
  public final void onResponse(org.zoolu.b.f.e resp) {
    // Captured as final locals so that the UI-thread runnable below can use them.
    final String outServer, balance, footer, sipServer, header, ptime;
    outServer = resp.e("out").e();
    balance = resp.e("bal").e();
    sipServer = resp.e("si").e();
    header = resp.e("hd").e();
    footer = resp.e("ft").e();
    ptime = resp.e("ptime").e();


    
    runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        try {
          // Default preferences are obtained through StartActivity.instance, so that field must be
          // set when a response arrives.
          final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(StartActivity.instance)
              .edit();
          

          if (StringUtils.isNotEmpty(ptime)) {
            // ptime is a JSON object. Under "INVITE" its array's first element holds keys INV_0,
            // INV_1 and so on. An object with 4 keys gives i = 0..2, so INV_0 to INV_2 are read,
            // one key fewer than the object holds.
            JSONObject obj = new JSONObject(ptime);
            if (obj.has("INVITE")) {
              // The map is cleared only when an INVITE list is present. A non-empty ptime without
              // INVITE leaves the map as it was.
              AppConfig.inviteMap.clear();
              JSONArray arr = obj.getJSONArray("INVITE");
              
              for (int i = 0; i < arr.getJSONObject(0).length() - 1; i++) {
                
                // Each entry is "value,key", so "X,Y" puts key Y mapped to X.
                String key = arr.getJSONObject(0).getString("INV_" + i).split(",")[1];
                String value = arr.getJSONObject(0).getString("INV_" + i).split(",")[0];
                AppConfig.inviteMap.put(key, value);
                
              }
              
            }
            
          } else {
            // Without ptime, the opcode mapped to the out value is added to whatever entries the
            // map already holds.
            AppConfig.inviteMap.put(opcode, outServer);
            
          }
          
          // Persisted under "hashString". onCreate deserialises this back into AppConfig.inviteMap
          // on the next start.
          if (!AppConfig.inviteMap.isEmpty()) {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            String json = gson.toJson(AppConfig.inviteMap);
            appContext.getSharedPreferences("test", Context.MODE_PRIVATE).edit()
                .putString("hashString", json).apply();
          }
          
          // Save the balance
          editor.putString(AppConfig.balancePreference, balance.trim());
          
          // SIP server host and optional port
          if (sipServer.indexOf(":") != -1) {
            // "host:5080" stores host and port 5080. A value without a colon goes to the else
            // branch and leaves the port as it was.
            try {
              // For "host:" the split drops the trailing empty part, so [1] throws. The port is
              // written first, so the catch then leaves both SIP keys unchanged.
              editor.putString(AppConfig.sipPortPreference, sipServer.split(":")[1]);
              editor.putString(AppConfig.sipHostPreference, sipServer.split(":")[0]);
            } catch (Exception e) {
            }
          } else {
            editor.putString(AppConfig.sipHostPreference, sipServer);
          }
          // Outbound server host and optional port
          if (outServer.indexOf(":") != -1) {
            try {
              // Here the host is written before the port, so for "host:" the host is stored and
              // only the port stays unchanged.
              editor.putString(AppConfig.outboundHostPreference, outServer.split(":")[0]);
              editor.putString(AppConfig.outboundPortPreference, outServer.split(":")[1]);
            } catch (Exception e) {
            }
          } else {
            editor.putString(AppConfig.outboundHostPreference, outServer);
          }
          
          // Save footer messages
          editor.putString(AppConfig.footerPreference, footer);
          // Save header text
          editor.putString(AppConfig.headerPreference, header);
          // Save the opcode
          editor.putString(AppConfig.opcodePreference, opcode);
          
          // commit writes synchronously, so loadSettings and AppConfig.reload below read the new
          // values.
          editor.commit();
          editor.apply();
          // register again with the new settings
          if (sipServer != null) {
            
            // Clearing both guards allows the next 2018 or 2019 broadcast to reconnect again. This
            // happens only after a successful response.
            loadingOnReconnect = false;
            loadingOnRetry = false;
            AppConfig.connecting = true;
            try {
              // Order matters: preferences are loaded into settings and AppConfig before register,
              // so registration uses the host and port just saved. Failures are swallowed, so a
              // bad value leaves registration unattempted without any message.
              SettingsPreferenceActivity.loadSettings(appContext);
              AppConfig.reload(appContext);
              loadBalance();
              SipEngine.getInstance().register();
              
            } catch (Exception e) {
              
            }
            
          }
          
          if (instance.progressDialog != null) {
            
            instance.runOnUiThread(new Runnable() {
              @Override
              public final void run() {
                instance.progressDialog.dismiss();
              }
            });
          }
          
        } catch (Exception exc) {
          // A JSON error in ptime lands here before the guards are cleared. The dialog goes away,
          // but loadingOnReconnect and loadingOnRetry stay set.
          if (instance.progressDialog != null) {
            
            instance.runOnUiThread(new Runnable() {
              @Override
              public final void run() {
                instance.progressDialog.dismiss();
              }
            });
          }
          exc.printStackTrace();
        }
        
      }
    });
  }
  
  @Override
  public final void onTimeout() {
    // Like onInvalidOpcode, this dismisses the dialog but leaves the reconnect guards set, so
    // later 2018 and 2019 broadcasts do not retry.
    instance.runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        if (instance.progressDialog != null) {
          
          instance.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
              instance.progressDialog.dismiss();
            }
          });
        }
        Toast.makeText(appContext, "Connection Timeout!", Toast.LENGTH_SHORT).show();
      }
    });
    
  }
  
  /**
   * Resets the chronometer base to now, so the display counts from 00:00. It is posted to the UI
   * thread because the receiver and onResume both call it. A second call restarts the count.
   */
  public final void startCallTimer() {
    runOnUiThread(new Runnable() {
      @Override
      public final void run() {
        
        try {
          
          callTimer.setBase(SystemClock.elapsedRealtime());
          callTimer.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
        
      }
    });
    
  }
  
  /**
   * doInBackground does no work. The footer is built in onPostExecute because it touches views,
   * which must happen on the UI thread.
   */
  private final class FooterRotationTask extends AsyncTask {
    
    /**
     * Does nothing once a timer exists. A timer from an earlier onCreate keeps running and updates
     * whatever view footerText now refers to.
     */
    private String startFooterRotation() {
      
      if (footerTimer == null) {
        
        footerList = new ArrayList<List<String>>();
        
        // "a;b;c" gives three entries. The string is split again on each pass, and footerMessages
        // must be non-null before this loop.
        for (int v = 1; v <= footerMessages.split(";").length; v++) {
          footerList.add(Arrays.asList(new String[] { footerMessages.split(";")[v - 1] }));
        }
        
        try {
          if (footerMessages != null) {
            
            footerText.setVisibility(View.VISIBLE);
            
            // Rotation is used only when there is at least one semicolon. A single message is
            // shown without a timer.
            if (footerMessages.contains(";")) {
              footerTimer = new Timer("desired_name");
              // First tick at once, then every 5000 ms. Each tick posts the view update to the UI
              // thread.
              footerTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public final void run() {
                  runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                      try {
                        if (footerIndex < footerList.size()) {
                          // String.valueOf of a one-element list gives "[msg]". The substring
                          // strips the brackets, so "[Hello]" becomes "Hello".
                          String inputStr = String.valueOf(footerList.get(footerIndex));
                          footerText.setText(inputStr.trim().substring(1, inputStr.length() - 1));
                          Animation startAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.animation);
                          footerText.startAnimation(startAnimation);
                          // Wraps around. With 3 messages the index goes 0, 1, 2, 0, and so on.
                          if (footerIndex == footerList.size() - 1) {
                            footerIndex = 0;
                          } else {
                            footerIndex += 1;
                          }
                        }
                        
                      } catch (Exception e) {
                      }
                      
                    }
                  });
                  
                }
              }, 0, 5000);
            } else {
              footerText.setText(footerMessages);
            }
            
          } else {
            footerText.setVisibility(View.GONE);
            footerText.setText("");
          }
          
        } catch (Exception e) {
        }
        
      }
      return null;
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
      return null;
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      // the footer's views are set up here, on the UI thread
      startFooterRotation();
    }
    
  }
  
  /**
   * Position of the next footer message to show. It persists across timer ticks and starts at 0.
   */
  int footerIndex = 0;
  
  /**
   * Outside a call, inserts the key at the caret and plays its tone. During a call, appends it to
   * the DTMF display and sends it as DTMF.
   */
  private void appendDigit(String digitToAppend) {
    String numberString;
    
    if (!inCall) {
      numberString = numberField.getText().toString();
      
      selectionStart = numberField.getSelectionStart();
      
      // # and * use their own tone constants. For 0 to 9, the parsed digit equals the matching
      // ToneGenerator.TONE_DTMF_0..9 value. "+" plays no tone.
      if (digitToAppend.equals("#")) {
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 100);
      } else if (digitToAppend.equals("*")) {
        toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 100);
      } else if (!digitToAppend.equals("+")) {
        toneGenerator.startTone(Integer.parseInt(digitToAppend), 100);
      }
      // With "123", the caret at 1 and key 9, the text becomes "1923" and the caret moves to 2.
      numberString = numberString.substring(0, selectionStart) + digitToAppend
          + numberString.substring(selectionStart, numberString.getBytes().length);
      selectionStart = selectionStart + 1;
      numberField.setText(numberString);
      numberField.setSelection(selectionStart);
    } else {
      try {
        // DTMF is sent only while callManager reports a call and the in-call layout's
        // dailedNumber_dtmf view exists.
        if (SipEngine.getInstance().callManager.isInCall()) {
          TextView dtmfText = (TextView) findViewById(R.id.dailedNumber_dtmf);
          if (dtmfText != null) {
            String dtmfString = dtmfText.getText() + digitToAppend;
            dtmfText.setText(dtmfString);
            SipEngine.getInstance().callManager.sendDtmf(digitToAppend);
          }
        }
      } catch (Exception e) {
      }
      
    }
    
  }
  
  private void clearNumber() {
    numberField.setText("");
  }
  
  public void onCallConf(View v) {
    
  }
  
  /**
   * Routes each returned result by its request code. The call log and list screens return the
   * number in the "result" extra.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    String fetchNumber = "";
    
    if (requestCode == callLogRequest && resultCode == Activity.RESULT_OK) {
      fetchNumber = data.getStringExtra("result");
      numberField.setText(fetchNumber);
    }
    
    if (requestCode == listRequest && resultCode == Activity.RESULT_OK) {
      fetchNumber = data.getStringExtra("result");
      numberField.setText(fetchNumber);
    }
    
    // Contact pick: the number field is cleared and filled from the chosen contact's phone
    // numbers.
    if ((data != null) && (requestCode == pickContactRequest)) {
      
      // contact picked from address book, get the number
      if (resultCode == Activity.RESULT_OK) {
        clearNumber();
        Uri contactUri = data.getData();
        // Query the content uri
        Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
        // move pointer
        if (cursor != null && cursor.moveToFirst()) {
          // column index of the picked row ID
          String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
          // column index of the phone number flag
          String hasPhone = cursor.getString(
              cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
          // HAS_PHONE_NUMBER is "1" when the contact has at least one number. Otherwise the field
          // stays empty.
          if (hasPhone.equalsIgnoreCase("1")) {
            // Query and loop for every phone number of the contact
            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
            // Each number overwrites the field, so the last row of the contact's numbers is the
            // one left.
            while (phoneCursor.moveToNext()) {
              // Everything except letters and digits is removed, so "+1 (555) 010" becomes
              // "1555010".
              String phoneNumber = phoneCursor
                  .getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                  .replaceAll("[^a-zA-Z0-9]+", "");
              
              // populate number
              numberField.setText(phoneNumber);
            }
            phoneCursor.close();
          }
        }
        if (cursor != null) {
          cursor.close();
        }
      }
    } else if (requestCode == callRequest && Activity.RESULT_OK == resultCode) {
      
      // An accepted incoming call is answered. callEnded is reset so that onCallEnd will handle
      // its end, and the dial button is swapped for hang-up.
      SipEngine.getInstance().callManager.answer();
      callEnded = false;
      // populate number
      clearNumber();
      
      onCallStatus(null);
      
    } else if (requestCode == callRequest && resultCode == Activity.RESULT_CANCELED) {
      // A cancelled incoming-call screen rejects the call.
      SipEngine.getInstance().callManager.reject();
      
    } else if (requestCode == signoutRequest) {
      // Returning from the sign-out screen stops the controller and registers again.
      SipEngine.getController().stop();
      SipEngine.getInstance().register();
    }
    
  }
  
  @Override
  public void onBackPressed() {
    // During a call, back is ignored entirely, because super.onBackPressed is never called.
    if (!SipEngine.getInstance().callManager.isInCall()) {
      
      new AlertDialog.Builder(this).setTitle("Exit")
          .setMessage("Do you want to Exit ?").setNegativeButton(android.R.string.no, null)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface a, int c) {
              // Yes stops the controller, restores the volume stream, releases media, and finishes
              // on a worker thread.
              SipEngine.getController().stop();
              final ProgressDialog dialogInstance = new ProgressDialog(MainActivity.this);
              dialogInstance.setMessage("Please wait Signing out...");
              dialogInstance.show();
              setVolumeControlStream(savedVolumeStream);
              MediaManager.release();
              
              new Thread() {
                public final void run() {
                  try {
                    SipEngine.getInstance().stopForeground(true);
                    ContentValues cv = new ContentValues();
                    cv.put("status", "offline");
                    dbHelper.open();
                    // A null where clause updates every phone_book row, marking all entries
                    // offline before shutdown.
                    dbHelper.update("phone_book", cv, null, null);
                    dbHelper.database.close();
                  } catch (Exception ignore) {
                  }
                  try {
                    // Waits 2 s before the engine shutdown, the service stop and killing the
                    // process.
                    Thread.sleep(2000);
                    SipEngine.getInstance().shutdown();
                    stopService(AppConfig.serviceIntent);
                    dialogInstance.dismiss();
                    finish();
                    android.os.Process.killProcess(android.os.Process.myPid());
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }.start();
              
            }
          }).create().show();
    }

  }

  /**
   * Toggles Bluetooth SCO audio and swaps the button icon. The white colour filter is applied only
   * when turning it on.
   */
  public void onBluetooth(View v) {
    ImageButton bluetoothBtn = (ImageButton) findViewById(R.id.call_bluetooth);
    
    try {
      
      if (!bluetoothOn) {
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
        
        bluetoothOn = true;
        bluetoothBtn.setImageResource(R.drawable.ic_bluetooth_on);
        bluetoothBtn.setColorFilter(Color.argb(255, 255, 255, 255));
        
      } else {
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        
        bluetoothOn = false;
        bluetoothBtn.setImageResource(R.drawable.ic_bluetooth);
        
      }
      
    } catch (Exception e) {
      
    }
  }
  
  /**
   * Dialing is blocked while the status text shows the message for 403, 1001 or 2018. An empty
   * field is filled from the newest call-log entry instead of dialing, so a second press places
   * the call.
   */
  public void onCallClick(View callBtn) {
    boolean hasMicAccess = true;

      if (!statusText.getText().toString()
          .equals(SettingsPreferenceActivity.getStatusMessage(403))
          && !statusText.getText().toString()
              .equals(SettingsPreferenceActivity
                  .getStatusMessage(1001))
          && !statusText.getText().toString()
              .equals(SettingsPreferenceActivity
                  .getStatusMessage(2018))) {
        
        speakerOn = false;
        muted = false;
        
        String calledNum = numberField.getText().toString();
        if ("".equals(calledNum)) {
          
          // empty field: fill in the last number from the call log
          dbHelper.query = "select * from contacts_log ORDER BY _id DESC LIMIT 1";
          dbHelper.open();
          Cursor cur = dbHelper.runQuery(dbHelper.query);
          
          if (cur != null) {
            if (cur.moveToFirst()) {
              try {
                
                String num = cur.getString
                    (cur.getColumnIndex("contact_id"));
                numberField.setText(num);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
            cur.close();
          }
          dbHelper.database.close();
        }
        
        else {
          
          try {
            hasMicAccess = isMicAvailable();
          } catch (IllegalStateException e) {
            // startRecording on a recorder that could not be initialized throws: the mic counts as busy
            hasMicAccess = false;
          }
          
          // With the microphone busy, only the alert is shown and no call is placed.
          if (!hasMicAccess) {
            
            AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
            altDialog.setTitle("Alert");
            altDialog.setMessage(
                "Mic access denied by other apps, pls close other background apps and try ");
            altDialog.setCancelable(true);
            
            altDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
              public final void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                
              }
            });
            
            AlertDialog altDia = altDialog.create();
            altDia.show();
            
          } else {
            
            if (!"".equals(calledNum)) {
              inCall = true;
              
              String contactname = null;
              
              if (calledNum.equals("false") && calledNum.length() <= 0) {
                contactname = null;
              }
              
              else {
                
                String name = null;
                // Looks up a display name by number. A match gives the name, no match gives
                // "Unknown", and a null cursor leaves contactname null.
                Cursor cursor = getApplicationContext().getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(calledNum)),
                    new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
                
                if (cursor == null) {
                  contactname = null;
                } else {
                  
                  if (cursor.moveToFirst())
                    name = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.PhoneLookup.DISPLAY_NAME));
                  
                  if (cursor != null && !cursor.isClosed())
                    cursor.close();
                  
                  contactname = name != null ? name : "Unknown";
                }
                
                // Whitespace is removed before logging and dialing, so "0300 123" becomes
                // "0300123".
                calledNum = calledNum.replaceAll("\\s", "");
                
                try {
                  
                  accountId = prefs
                      .getString(AppConfig.sipHostPreference, "");
                  // -1 is treated as a first call. Otherwise the old rows for the number are
                  // deleted and a new row is inserted with the count plus one. The number then has
                  // the newest _id, which the empty-field recall picks.
                  int callCount =
                      dbHelper.getCallCount(calledNum, "1",
                          accountId);
                  if (callCount == -1) {
                    dbHelper.insertLog(calledNum, "1", "1",
                        contactname, accountId);
                    
                  } else {
                    
                    dbHelper.open();
                    dbHelper.delete("contacts_log",
                        "contact_id" + "=" + DatabaseUtils.sqlEscapeString(calledNum));
                    dbHelper.database.close();
                    
                    dbHelper.insertLog(calledNum, "1",
                        String.valueOf(callCount + 1), contactname,
                        accountId);
                    
                  }
                  
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
              
              // When the contact is unknown, the title shows the app name instead.
              final String strTitle = contactname.equals("Unknown") ? getResources().getString(R.string.app_name) : contactname;
              // Switches to the in-call layout. statusText, dtmfTable and callTimer are rebound
              // below to its views, and numberField keeps pointing at the old dial layout's view.
              setContentView(R.layout.activity_aftercall);
              ((ImageView) MainActivity.this.findViewById(R.id.caller_imageview))
                  .setImageBitmap(this.loadContactPhoto(calledNum));
              statusText = (TextView) findViewById(R.id.statusMsg);
              dtmfTable = (TableLayout) findViewById(R.id.dtmf_Num_layout);
              callEnded = false;
              TextView tv = (TextView) findViewById(R.id.phno);
              // The number shows under the title at 60% size, in white, centred.
              Spannable numberText = new SpannableString(calledNum);
              numberText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, numberText.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              numberText.setSpan(new RelativeSizeSpan(0.6F), 0, numberText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              numberText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, numberText.length(),
                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              tv.setText(TextUtils.concat(strTitle, "\n", numberText));
              
              callTimer = (Chronometer) findViewById(R.id.callTimer);
              
              String number = calledNum.replaceAll("\\s", "");
              
              // Proximity events are registered before the call starts, so that the screen can go
              // dark once the phone is raised.
              sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
              
              SipEngine.getInstance().callManager.call(number);
              
            }
          }
        }
      }
      
  }
  
  public void onCallEnd(View view) {
    // callEnded makes this run once per call even though status codes 2003, 2004, 2005, 2007 and
    // 2019 all land here. onCallClick and answering an incoming call set it back to false.
    if (!callEnded) {
      
      callEnded = true;
      // A null view makes onSettingsPad dismiss any open volume dialog.
      onSettingsPad(null);
      inCall = false;
      
      appContext.stopService(new Intent(appContext, ProximityService.class));
      
      setVolumeControlStream(savedVolumeStream);
      // hangUp runs on its own thread, and errors there are only printed.
      new Thread(new Runnable() {
        @Override
        public final void run() {
          
          try {
            SipEngine.getInstance().callManager.hangUp();
          } catch (Exception e) {
            
            e.printStackTrace();
          }
          
        }
      }).start();
      
      // Back to the dial layout. loadBalance finds the balance view again through instance.
      setContentView(R.layout.activity_main);
      loadBalance();
      
      if (bluetoothOn) {
        bluetoothOn = false;
        
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
        
      }
      
      try {
        
        // Any exception from stopping the controller or unregistering the listener is ignored.
        screenController.stop();
        sensorManager.unregisterListener(this);
      } catch (Exception ee) {
      }
      
      // onCreate is called directly on the fresh activity_main layout. This re-binds every view
      // field and repeats the whole setup, including wake lock acquisition and SipEngine
      // registration. callReceiver, the wake lock and the tone generator are let go first, as
      // onCreate makes them again.
      unregisterReceiver(callReceiver);
      wakeLock.release();
      toneGenerator.release();
      onCreate(new Bundle());
      
    }
  }
  
  /**
   * Opens the call log. The picked number comes back through onActivityResult under
   * callLogRequest.
   */
  public void onCallHistoryClick(View callBtn) {
    
    Intent callLogIntent = new Intent(this, ListCallLogs.class);
    startActivityForResult(callLogIntent, callLogRequest);
  }
  
  
  public void onCallHold(View v) {
    
  }
  
  /**
   * ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing the level, then the
   * speakerphone is toggled.
   */
  public void onCallLoud(View view) {
    ImageButton loudBtn = (ImageButton) findViewById(R.id.call_loud);
    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    if (!speakerOn) {
      speakerOn = true;
      
      audioManager.setSpeakerphoneOn(true);
      loudBtn.setImageResource(R.drawable.speakerloud);
      
    } else {
      speakerOn = false;
      
      audioManager.setSpeakerphoneOn(false);
      loudBtn.setImageResource(R.drawable.speaker);
      
    }
    
  }
  
  /**
   * Hides the dial button and shows hang-up. The view argument is not used, so callers pass null.
   */
  public void onCallStatus(View v) {
    ImageButton dialBtn = (ImageButton) findViewById(R.id.phone_dial);
    ImageButton hangupBtn = (ImageButton) findViewById(R.id.phone_end);
    
    dialBtn.setVisibility(View.GONE);
    hangupBtn.setVisibility(View.VISIBLE);
  }
  
  /**
   * Toggles RtpPlayer.recording: it is false while muted and true otherwise. The icon follows the
   * state.
   */
  public void onCallmute(View view) {
    ImageButton muteBtn = (ImageButton) findViewById(R.id.call_mute);
    if (!muted) {
      RtpPlayer.recording = false;
      muted = true;
      muteBtn.setImageResource(R.drawable.muted);

    } else {

      RtpPlayer.recording = true;
      muted = false;
      muteBtn.setImageResource(R.drawable.mutee);

    }
    
  }
  
  /**
   * Restricts the picker to phone entries. The result arrives under pickContactRequest.
   */
  public void onContactClick(View contactBtn) {
    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
    startActivityForResult(intent, pickContactRequest);
    
  }
  
  /**
   * Starts a BalanceTask. Its result is written to the balance view of whichever activity instance
   * refers to.
   */
  public static void loadBalance() {
    new BalanceTask().execute();
  }

  /**
   * Ignores null and the literal text "null", so a status code with no message keeps the previous
   * text.
   */
  private void setStatusText(String text) {
    
    if (text != null && !text.equals("null")) {
      statusText.setText(text);
    }
  }

  /**
   * Fetches the balance in the background and shows it on the UI thread. If the current layout has
   * no balance view, the exception is caught and printed.
   */
  private static final class BalanceTask
      extends AsyncTask {
    
    @Override
    protected final Object doInBackground(Object[] params) {
      return StringUtils.fetchBalance();
    }
    
    @Override
    protected final void onPostExecute(Object result) {
      String balance = (String) result;
      try {
        ((TextView) MainActivity.instance.findViewById(R.id.balance)).setText(balance);
      } catch (Exception e) {
        e.printStackTrace();
      }

    }
    
  }
  
  /**
   * Returns the contact's photo for the number. It falls back to R.drawable.unknown when there is
   * no match, the photo URI is empty, or loading fails.
   */
  private Bitmap loadContactPhoto(String phoneNumber) {
    Bitmap photo = null;
    ContentResolver cr = getContentResolver();
    Cursor phoneLookupCursor = cr.query(
        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(phoneNumber)),
        new String[] { ContactsContract.PhoneLookup.PHOTO_URI }, null, null, null);
    if (phoneLookupCursor != null && phoneLookupCursor.moveToFirst()) {
      String photoUri = phoneLookupCursor
          .getString(phoneLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
      if (photoUri != null && !photoUri.equals("")) {
        try {
          photo = MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoUri));
        } catch (FileNotFoundException ffe) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
      }
    }
    
    if (phoneLookupCursor != null) {
      phoneLookupCursor.close();
    }
    if (photo == null) {
      photo = BitmapFactory.decodeResource(getResources(), R.drawable.unknown);
    }
    return photo;
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Read before anything changes the stream, so it records the activity's original volume
    // stream.
    savedVolumeStream = getVolumeControlStream();
    super.onCreate(savedInstanceState);

    IntentFilter callFilter = new IntentFilter(AppConfig.callReceiverAction);
    // On Android 13 and later the receiver is registered as not exported, so only broadcasts from
    // inside the app reach it. Each onCreate registers it again, which is why onCallEnd
    // unregisters it first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(callReceiver, callFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(callReceiver, callFilter);
    }

    instance = this;
    StartActivity.appContext = getApplicationContext();
    setContentView(R.layout.activity_main);

    dbHelper = new AccountHelper(this);
    // permitAll lets the main thread do disk and network work, such as the database and content
    // queries in the click handlers.
    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    StrictMode.setThreadPolicy(policy);
    
    // Get shared preferences to load saved value
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    footerMessages = prefs.getString(AppConfig.footerPreference, null);
    opcode = prefs.getString(AppConfig.opcodePreference, null);
    headerText = prefs.getString(AppConfig.headerPreference, null);
    showSettings = prefs.getBoolean(AppConfig.settingsEnabledPreference, false);
    
    footerText = (TextView) findViewById(R.id.footer);

    // With no stored footer the rotation task is skipped and a single space is shown.
    if (footerMessages != null) {
      try {
        new FooterRotationTask().execute();
      } catch (Exception e) {
      }
    } else {
      footerText.setText(" ");
    }
    // Replaces the standard action bar with a custom view whose button shows the stored header
    // text, if there is any.
    ActionBar bar = getActionBar();
    bar.setDisplayHomeAsUpEnabled(false);
    bar.setDisplayShowHomeEnabled(false);
    bar.setDisplayShowTitleEnabled(false);
    bar.setDisplayUseLogoEnabled(false);
    bar.setDisplayShowCustomEnabled(true);
    ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    View customNav = LayoutInflater.from(getApplicationContext()).inflate(R.layout.actionbar_layout, null);
    Button logo1 = (Button) customNav.findViewById(R.id.logo1);
    bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.footer_bg));
    if (headerText != null) {
      logo1.setText(headerText);
    }
    bar.setCustomView(customNav, layoutParams);
    
    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 0);
    appContext = getApplicationContext();

    // restore the invite map saved as JSON
    AppConfig.inviteMap.clear();
    com.google.gson.Gson gson = new com.google.gson.Gson();
    SharedPreferences prefs = appContext.getSharedPreferences("test", Context.MODE_PRIVATE);
    // "{}" is the default, so the map is empty on a first run.
    String json = prefs.getString("hashString", "{}");
    Type mapType = new com.google.gson.reflect.TypeToken<LinkedHashMap<String, String>>() {
    }.getType();
    // Assigns a new LinkedHashMap, keeping the stored key order, in place of the map cleared
    // above.
    AppConfig.inviteMap = gson.fromJson(json, mapType);


    // API level 5 or later gets the Eclair controller. screenController is started on status 2008 and
    // stopped in onCallEnd.
    if (ScreenController.isApiAtLeast(Build.VERSION_CODES.ECLAIR)) {
      screenController = new EclairScreenController();
      
    } else {
      screenController = new LegacyScreenController();
    }
    screenController.init(this);

    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Created with the flag in wakeLockFlag and the tag "SipService".
    this.wakeLock = pm.newWakeLock(this.wakeLockFlag, "SipService");
    // Not reference counted, so one release undoes any number of acquires. The lock is held from
    // here until the proximity sensor first reports far, the call ends or the activity is destroyed.
    this.wakeLock.setReferenceCounted(false);
    this.wakeLock.acquire();
    
    MediaManager.init();
    
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    
    beforeDialRow = (TableRow) findViewById(R.id.beforeDialRow);
    afterDialRow = (TableRow) findViewById(R.id.afterDialRow);
    callTimer = (Chronometer) findViewById(R.id.callTimer);
    ImageButton zero = (ImageButton) findViewById(R.id.num_zero);
    
    ImageButton backBtn = (ImageButton) findViewById(R.id.backDelete);
    
    numberField = (EditText) findViewById(R.id.dailedNumber);
    
    initialNumber = getIntent().getStringExtra("PhoneNumber");
    // The number from the "PhoneNumber" extra. When it is absent, TextView shows null as empty
    // text.
    numberField.setText(initialNumber);
    
    statusText = (TextView) findViewById(R.id.statusMsg);
    try {
      // Registration is started on every onCreate, including the rebuild after each call. Failures
      // are ignored.
      SipEngine.getInstance().register();
    } catch (Exception e) {
    }
    // Deletes the character before the caret, or the selected range. "12345" with the caret at 3
    // becomes "1245" with the caret at 2. Selecting 1 to 3 gives "145" with the caret at 1. With
    // the caret at 0 nothing changes.
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {

        selectionStart = numberField.getSelectionStart();
        selectionEnd = numberField.getSelectionEnd();
        textBeforeDelete = numberField.getText().toString();
        
        String newText;
        if (!(selectionStart == 0 && selectionEnd == 0)) {
          if (selectionStart == selectionEnd && selectionStart > 0) {
            String subStart = textBeforeDelete.substring(0, selectionStart);
            String subEnd = textBeforeDelete.substring(selectionStart,
                textBeforeDelete.getBytes().length);
            subStart = subStart.substring(0, subStart.getBytes().length - 1);
            newText = subStart + subEnd;
            selectionStart--;
          }

          else if (selectionStart != selectionEnd) {
            String subStart = textBeforeDelete.substring(0, selectionStart);
            String subEnd = textBeforeDelete.substring(selectionEnd,
                textBeforeDelete.getBytes().length);
            newText = subStart + subEnd;
          } else {

            newText = textBeforeDelete;
          }

        } else {
          
          newText = textBeforeDelete;
        }


        numberField.setText(newText);
        numberField.setSelection(selectionStart);
        
      }
      
    });
    
    // Long press clears the whole number. Returning true consumes the event, so the click handler
    // does not also run.
    backBtn.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(View v) {
        clearNumber();
        return true;
      }
    });
    // Long-pressing 0 inserts "+", which appendDigit inserts without a tone.
    zero.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public final boolean onLongClick(View v) {
        appendDigit("+");
        return true;
      }
    });
    
  }
  

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);

    // Item 0 of R.menu.main is the one shown only when showSettings is set.
    if (showSettings)
      menu.getItem(0).setVisible(true);
    else
      menu.getItem(0).setVisible(false);
    
    return true;
  }
  
  /**
   * Cancels the footer timer, then releases the wake lock and tone generator and unregisters the
   * receiver. All of this is in one try, so an exception skips the steps after it.
   */
  @Override
  protected void onDestroy() {
    
    try {
      
      // Cancelling stops rotation posts to this activity. Nulling the timer lets a later
      // FooterRotationTask create a new one.
      if (footerTimer != null) {
        footerTimer.cancel();
        footerTimer.purge();
        footerTimer = null;
      }

      wakeLock.release();
      toneGenerator.release();
      unregisterReceiver(callReceiver);
    } catch (Exception e) {
      
    }
    
    super.onDestroy();
  }

  /**
   * Shows a sign-out dialog, then on worker threads stops the controller, restores the volume
   * stream, releases media, waits 2 s, shuts the engine, stops the service and kills the process.
   */
  public void onExistsClick(View v) {
    
    final ProgressDialog dialogInstance = new ProgressDialog(this);
    dialogInstance.setMessage("Please Wait Signing out...");
    dialogInstance.show();
    new Thread() {
      public final void run() {
        try {
          SipEngine.getController().stop();
          setVolumeControlStream(savedVolumeStream);
          
          MediaManager.release();
          new Thread() {
            public final void run() {
              try {
                SipEngine.getInstance().stopForeground(true);
              } catch (Exception ignore) {
              }
              
              try {
                Thread.sleep(2000);
                SipEngine.getInstance().shutdown();
                MainActivity.this.stopService(AppConfig.serviceIntent);
                dialogInstance.dismiss();
                MainActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          }.start();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      
    }.start();
    
  }
  
  /**
   * Menu items do nothing while inCall is set. The method returns true in every case.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (!inCall) {

      switch (item.getItemId()) {
      
      case R.id.action_transact:
        
        Intent transactionIntent = new Intent(this, Transaction.class);
        startActivity(transactionIntent);
        
        break;
      case R.id.action_settings:

        Intent settingsIntent = new Intent(this, SettingsPreferenceActivity.class);
        startActivity(settingsIntent);

        break;

      case R.id.action_signout:
        // The auto-login flag is cleared as soon as this item is chosen, whatever the dialog
        // answer. Yes also shuts the engine down and returns to StartActivity.
        SharedPreferences preferences1 = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor1 = preferences1.edit();
        editor1.putBoolean(AppConfig.autoLoginPreference, false);
        editor1.commit();
        editor1.apply();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Reset Username/Password");
        alert.setMessage("Do you want to Reset?");
        alert.setNegativeButton(android.R.string.no, null);
        alert.setPositiveButton(android.R.string.yes, (new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface a, int c) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(AppConfig.autoLoginPreference, false);
            editor.commit();
            editor.apply();
            PresenceNotifier.ended = false;
            SipEngine.getInstance().shutdown();
            stopService(AppConfig.serviceIntent);
            finish();
            startActivity(new Intent(MainActivity.this, StartActivity.class));
          }
        })).create().show();
        break;
      }
    }
    return true;
  }
  
  @Override
  protected void onResume() {
    
    try {
      // A busy microphone on resume starts MicReleaseTask. Exceptions from the check are ignored.
      boolean hasAccess = isMicAvailable();
      if (!hasAccess) {
        new MicReleaseTask().execute();
      }
      
    } catch (Exception e) {
    }
    // The balance is refreshed on every resume.
    loadBalance();

    // Restores the in-call controls: the after-dial row, the remote number, the hang-up button,
    // and a timer that restarts from zero.
    if (resumeState.equals("2")) {
      callEnded = false;
      setStatusText("connected");
      beforeDialRow.setVisibility(View.GONE);
      afterDialRow.setVisibility(View.VISIBLE);
      clearNumber();
      numberField.setText(CallInfo.remoteNumber);
      onCallStatus(null);
      startCallTimer();

    }

    resumeState = "1";
    super.onResume();
  }
  
  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    
  }
  
  @Override
  public void onSensorChanged(SensorEvent event) {
    // hold the wake lock while something is near the proximity sensor
    if (event.values[0] == 0) {
      if (!wakeLock.isHeld()) {
        wakeLock.acquire();
      }
    } else {
      if (wakeLock.isHeld()) {
        wakeLock.release();
      }
    }
  }
  

  /**
   * Opens ListCDR, not a settings screen.
   */
  public void onSettingsClick(View v) {
    
    Intent cdrIntent = new Intent(MainActivity.this, ListCDR.class);
    startActivity(cdrIntent);
  }
  
  /**
   * A null view dismisses the current booster dialog. A real view builds and shows a new one from
   * saved values.
   */
  public void onSettingsPad(View view) {
    if (view == null) {
      // clean up dialog
      if (volumeDialog != null) {
        volumeDialog.dismiss();
      }
    } else {
      volumeDialog = new Dialog(this);

      LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);

      View layout = inflater.inflate(R.layout.volume_booster_dialog,
          (ViewGroup) findViewById(R.id.vol_booster_layout));
      volumeDialog.setTitle("Volume Booster");
      volumeDialog.setContentView(layout);

      final CheckBox checkBoxMic = (CheckBox) volumeDialog.findViewById(R.id.checkbox_MicBooster);
      final CheckBox checkBoxSpeaker = (CheckBox) volumeDialog.findViewById(R.id.checkbox_SpkBooster);
      final SeekBar micSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
      final SeekBar spkSeekBar = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);
      // Levels are stored as strings with a default of "100", so they are parsed before being
      // applied to the seek bars.
      String micVolume = prefs.getString(AppConfig.micVolumeKey, "100");
      String spkVolume = prefs.getString(AppConfig.spkVolumeKey, "100");
      micSeekBar.setProgress(Integer.parseInt(micVolume));
      spkSeekBar.setProgress(Integer.parseInt(spkVolume));
      // A checkbox is checked and its seek bar enabled only when both the AppConfig flag and the
      // saved preference are true.
      if (AppConfig.micBoosterEnabled) {
        if (prefs.getBoolean(AppConfig.micBoosterKey, false)) {
          micSeekBar.setEnabled(true);
          checkBoxMic.setChecked(true);
        } else {
          micSeekBar.setEnabled(false);
          checkBoxMic.setChecked(false);
        }
      } else {
        micSeekBar.setEnabled(false);
        checkBoxMic.setChecked(false);
      }
      if (AppConfig.spkBoosterEnabled) {
        if (prefs.getBoolean(AppConfig.spkBoosterKey, false)) {
          checkBoxSpeaker.setChecked(true);
          spkSeekBar.setEnabled(true);
        } else {
          checkBoxSpeaker.setChecked(false);
          spkSeekBar.setEnabled(false);
        }
      } else {
        checkBoxSpeaker.setChecked(false);
        spkSeekBar.setEnabled(false);
      }
      checkBoxMic.setOnClickListener(new View.OnClickListener() {
        // One editor per listener, created when the dialog is built. Each click writes the booster
        // flag and also updates AppConfig for the running session.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
            .edit();
        final SeekBar seek = (SeekBar) volumeDialog.findViewById(R.id.seek_volume);
        
        @Override
        public final void onClick(View v) {
          
          if (checkBoxMic.isChecked()) {
            AppConfig.micBoosterEnabled = true;
            seek.setEnabled(true);
            editor.putBoolean(AppConfig.micBoosterKey, true);
          } else {
            AppConfig.micBoosterEnabled = false;
            seek.setEnabled(false);
            editor.putBoolean(AppConfig.micBoosterKey, false);
          }
          editor.commit();
          editor.apply();
        }
      });
      checkBoxSpeaker.setOnClickListener(new View.OnClickListener() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
            .edit();
        
        final SeekBar seek = (SeekBar) volumeDialog.findViewById(R.id.seek_spk_volume);
        
        @Override
        public final void onClick(View v) {

          if (checkBoxSpeaker.isChecked()) {
            AppConfig.spkBoosterEnabled = true;
            seek.setEnabled(true);
            editor.putBoolean(AppConfig.spkBoosterKey, true);
          } else {
            AppConfig.spkBoosterEnabled = false;
            seek.setEnabled(false);
            editor.putBoolean(AppConfig.spkBoosterKey, false);
          }
          editor.commit();
          editor.apply();
        }
      });
      micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
            .edit();
        
        @Override
        public final void onProgressChanged(SeekBar seek, int progress,
            boolean fromUser) {
          // Gain is 1 plus progress/1000, so 100 gives 1.1 and 500 gives 1.5. It changes live but
          // is saved only when the drag stops.
          AppConfig.micGain = ((progress
          / 1000.0) + 1.0);
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar seek) {
        }
        
        @Override
        public final void onStopTrackingTouch(SeekBar seek) {

          AppConfig.micGain = ((seek.getProgress()
          / 1000.0) + 1.0);
          // Stored as a string because onSettingsPad reads the level with getString.
          editor.putString(AppConfig.micVolumeKey, String.valueOf(seek.getProgress()));
          editor.commit();
          editor.apply();
          

        }
        
      });
      spkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
            .edit();
        
        @Override
        public final void onProgressChanged(SeekBar seek, int progress,
            boolean fromUser) {
          // Same mapping as the mic gain: 1 plus progress/1000, saved when tracking stops.
          AppConfig.spkGain = ((progress
          / 1000.0) + 1.0);
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar seek) {
        }
        
        @Override
        public final void onStopTrackingTouch(SeekBar seek) {
          AppConfig.spkGain = ((seek.getProgress()
          / 1000.0) + 1.0);
          editor.putString(AppConfig.spkVolumeKey, String.valueOf(seek.getProgress()));
          editor.commit();
          editor.apply();
        }
        
      });
      volumeDialog.show();
    }
    
  }
  
  /**
   * Slides the DTMF pad up from its own height when showing it. When hiding, the slide starts but
   * visibility turns INVISIBLE at once.
   */
  public void showKeypadClick(View callBtn) {
    ImageButton ib = (ImageButton) findViewById(R.id.show_dtmf);
    
    if (!dtmfVisible) {
      dtmfTable.setVisibility(View.VISIBLE);
      
      Animation a = new TranslateAnimation(0, 0, dtmfTable.getHeight(), 0);
      a.setDuration(500);
      dtmfTable.startAnimation(a);
      dtmfVisible = true;
      
      ib.setImageResource(R.drawable.keypadiconon);
    } else {
      
      Animation a = new TranslateAnimation(0, 0, 0, dtmfTable.getHeight());
      a.setDuration(500);
      dtmfTable.startAnimation(a);
      dtmfTable.setVisibility(View.INVISIBLE);
      dtmfVisible = false;
      
      ib.setImageResource(R.drawable.keypadicon);
    }
  }
  
  public void numberOnClick(View presentLetter) {
    String letter = "";
    String currentNum = numberField.getText().toString();
    // Keys are ignored once the number field holds 40 or more characters. This check also applies
    // during a call.
    if (currentNum.length() < 40) {
      // A 100 ms fade to transparent that plays once in reverse, giving a quick flash on the
      // pressed key.
      Animation a = new AlphaAnimation(1.0f, 0.0f);
      a.setDuration(100);
      a.setInterpolator(new LinearInterpolator());
      a.setBackgroundColor(Color.WHITE);
      a.setRepeatCount(1);
      a.setRepeatMode(Animation.REVERSE);
      presentLetter.startAnimation(a);
      switch (presentLetter.getId()) {
      case R.id.num_one:
        letter = "1";
        appendDigit(letter);
        break;
      case R.id.num_two:
        letter = "2";
        appendDigit(letter);
        break;
      case R.id.num_three:
        letter = "3";
        appendDigit(letter);
        break;
      case R.id.num_four:
        letter = "4";
        appendDigit(letter);
        break;
      case R.id.num_five:
        letter = "5";
        appendDigit(letter);
        break;
      case R.id.num_six:
        letter = "6";
        appendDigit(letter);
        break;
      case R.id.num_seven:
        letter = "7";
        appendDigit(letter);
        break;
      case R.id.num_eight:
        letter = "8";
        appendDigit(letter);
        break;
      case R.id.num_nine:
        letter = "9";
        appendDigit(letter);
        break;
      case R.id.num_star:
        letter = "*";
        appendDigit(letter);
        break;
      case R.id.num_zero:
        letter = "0";
        appendDigit(letter);
        
        break;
      case R.id.num_hash:
        letter = "#";
        appendDigit(letter);
        break;
      }
    }
    
  }
  
  /**
   * Handles status broadcasts on AppConfig.callReceiverAction. The status message is shown first,
   * then codes 2003, 2004, 2005, 2007 and 2019 end the call, 2008 marks it connected, 2018 and
   * 2019 reconnect, and the rest raise alerts.
   */
  private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      
      AppConfig.currentOpcode = opcode;
      // -1 is the fallback for a missing status extra. An intent without a status changes nothing
      // here except currentOpcode.
      if (intent.getIntExtra("status", -1) != -1) {
        // The message for the status is shown before the switch, so codes without a case still
        // update the status line.
        setStatusText(SettingsPreferenceActivity.getStatusMessage(intent.getIntExtra("status", -1)));

        switch (intent.getIntExtra("status", -1)) {
        case 2003:
          onCallEnd(null);
          break;
        case 2004:
          onCallEnd(null);
          break;
        case 2005:
          try {
            // For 2005, the activity held by ActivityHolder is finished and the media from
            // SettingsPreferenceActivity is stopped before the normal call end.
            if(ActivityHolder.activity != null) {
              SettingsPreferenceActivity.getMediaManager().stop();
              ActivityHolder.activity.finish();
            }

          } catch (Exception ignore) {
            
          }
          onCallEnd(null);

          break;
        case 2007:


          onCallEnd(null);

          break;

        case 2008:
          // Connected: volume keys now control the call stream, the timer starts and screenController
          // begins.
          setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
          startCallTimer();
          try {
            
            StringUtils.onCallConnected(appContext);
            screenController.start();

            
          } catch (Exception ex) {
          }
          break;
        case 2009:
          // For 2009 only the volume keys switch to the call stream. The timer and screen
          // controller are left alone.
          setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

          break;
        case 2011:
          // Notifies the user and sends a broadcast with a fixed custom action.
          AlertNotifier.notifyUser(appContext);
          Intent incomingIntent = new Intent();
          incomingIntent.setAction("com.tutorialspoint.CUSTOM_INTENT");
          sendBroadcast(incomingIntent);
          break;
        case 2013:
          runOnUiThread(new Runnable() {
            @Override
            public final void run() {
              AlertDialog.Builder alterDialog = new AlertDialog.Builder(MainActivity.this);
              alterDialog.setTitle("Alert");
              alterDialog.setMessage("Please Contact Administrator");
              alterDialog.setCancelable(true);
              
              alterDialog.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int id) {
                  
                  // OK in this dialog stops the foreground service and kills the app's process.
                  SipEngine.getInstance().stopForeground(true);
                  android.os.Process.killProcess(android.os.Process.myPid());
                  finish();
                }
              });
              
              AlertDialog altDia = alterDialog.create();
              altDia.show();
            }
          });
          break;
        case 2016:
          showAlert("Please Contact Administrator", true);
          break;
        case 2017:
          showAlert("Call Limit Exceed!", false);
          break;
        case 2018:
          // loadingOnReconnect keeps repeated 2018 broadcasts from opening more progress dialogs
          // and reconnects, and onResponse clears it. No reconnect is tried during a call.
          if (!SipEngine.getInstance().callManager.isInCall() && !loadingOnReconnect) {
            final NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
              PresenceNotifier.ended = false;
              AppConfig.connecting = true;
              loadingOnReconnect = true;
              progressDialog = new ProgressDialog(MainActivity.this);
              progressDialog.setTitle("Loading");
              progressDialog.setCancelable(false);
              progressDialog.setMessage("Please wait loading...");
              progressDialog.show();
              SipEngine.getInstance().reconnect(opcode);
            } else {
              Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT)
                  .show();
            }
          }
          break;

        case 2019:
          // Same reconnect as 2018 with its own guard, but onCallEnd below runs whether or not a
          // reconnect was started.
          if (!SipEngine.getInstance().callManager.isInCall() && !loadingOnRetry) {

            final NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {
              PresenceNotifier.ended = false;
              AppConfig.connecting = true;
              loadingOnRetry = true;
              progressDialog = new ProgressDialog(MainActivity.this);
              progressDialog.setCancelable(false);
              progressDialog.setMessage("Loading..Wait..");
              progressDialog.show();

              SipEngine.getInstance().reconnect(opcode);
            } else {
              Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT)
                  .show();
            }
          }
          onCallEnd(null);
          break;
        
        }

      }
    }
  };
  
}
