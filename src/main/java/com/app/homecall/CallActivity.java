/*
 * Runs the full-screen in-call screen for one pjsua2 SIP call held in MainActivity.activeCall. It
 * handles answering or declining incoming calls, shows outgoing progress, and drives speaker,
 * mute, hold, the DTMF keypad and Bluetooth headset routing. Call state arrives as messages with
 * what 2 carrying a CallInfo, posted to the static activeHandler, and updateCallState turns each
 * state into ringtone, audio mode, ringer mode and visible controls. onCreate starts the call-log
 * row in callLogValues, the contact loader and the buttons add to it, and hangupCall writes it
 * through finishCallLog, finishes the activity, hangs up and may send the balance. Audio settings
 * saved in onCreate are put back in onDestroy, while the ringer mode is put back on disconnect and
 * in hangupCall.
 */
package com.app.homecall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.app.homecall.utils.WakeNotificationService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import app.dialer.proxy.BalanceSender;
import app.dialer.proxy.IncomingInfo;

import lib.base.util.Logger;

import java.util.List;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.TimeVal;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsua_call_flag;

/**
 * Serves as its own loader callback for the contact lookup, its own Handler callback for
 * call-state messages and the click listener for the twelve keypad keys; the other buttons get
 * anonymous listeners in onCreate.
 */
public class CallActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, Handler.Callback, View.OnClickListener
{
    /**
     * Built with this activity as its callback, so every message goes to handleMessage; the
     * Handler binds to the looper of the thread that constructs the activity, the main thread, so
     * updateCallState runs on the UI thread.
     */
    private final Handler handler = new Handler(this);
    /**
     * Set in onCreate and set back to null in hangupCall, so it points at this screen only while
     * the call screen is open; code posting to it has to allow for null.
     */
    public static Handler activeHandler;
    /**
     * Static, so it outlives a single activity instance: handleMessage stores each CallInfo here,
     * onCreate falls back to it when MainActivity.activeCall is null, and onCreate reads the
     * remote URI and role from it.
     */
    private static CallInfo currentCallInfo;
    public SharedPreferences preferences;
    static boolean callEnded = true;
    DatabaseHelper callLogDbHelper;
    AdView adView;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    /**
     * Row for the call_logs table: onCreate sets number, date_time and call_type (0 outgoing, 2
     * incoming), the receive and decline buttons overwrite call_type with 1 or 3, onLoadFinished
     * adds name and thumbnail_uri, and finishCallLog adds duration just before the insert.
     */
    ContentValues callLogValues;
    /**
     * Comes from the intent extra "number" for outgoing calls, or is cut from the remote SIP URI
     * otherwise; onCreateLoader reads it, so it has to be set before initLoader.
     */
    String phoneNumber;

    /**
     * Column order matters because cursors are read by index: 2 is display_name, 4 the thumbnail
     * column and 5 the photo column. Below API 11 both photo positions hold photo_id.
     */
    @SuppressLint("InlinedApi")
    private static final String[] contactProjection = {
            "_id",
            "lookup",
            "display_name",
            "number",
            Build.VERSION.SDK_INT >= 11 ? "photo_thumb_uri" : "photo_id",
            Build.VERSION.SDK_INT >= 11 ? "photo_uri" : "photo_id"
    };

    /**
     * These stay null when no contact matches; onLoadFinished then shows the number in the name
     * line and the empty-contact picture.
     */
    String contactThumbnailUri = null;
    String contactName = null;
    String contactPhotoUri = null;

    private BluetoothProfile.ServiceListener profileListener;
    private BluetoothHeadset headset;

    /**
     * Device count from the most recent headset proxy callback; call audio goes to Bluetooth only
     * when it is exactly 1.
     */
    private int connectedHeadsetCount = 0;

    LinearLayout callDetailHeader;
    LinearLayout dialpadView;
    TextView callStatusView;
    TextView nameView;
    TextView numberView;
    Chronometer durationView;
    ImageView photoView;
    ImageButton hangupButton;

    /**
     * Speaker and mute state as found in onCreate, before the call changes them, so onDestroy can
     * put them back along with originalAudioMode.
     */
    private boolean originalSpeakerphone = false;
    private boolean originalMicMute = false;
    /**
     * True when the intent carried a number; it picks call_type 0 or 2 and decides whether the
     * proximity lock waits for CONFIRMED.
     */
    boolean outgoing = false;

    AudioManager callAudioManager;
    MediaPlayer ringtonePlayer;
    /**
     * Used for the ringer mode and for audio focus; each request and abandon passes the same
     * audioFocusListener so the abandon releases the matching request.
     */
    AudioManager ringerAudioManager = null;
    AudioFocusListener audioFocusListener = null;

    /**
     * Fetched again from the application context before each Bluetooth SCO change.
     */
    AudioManager bluetoothAudioManager = null;

    /**
     * Proximity screen-off lock; null when the device has no proximity sensor or the lock level
     * could not be read, so each use checks for null first.
     */
    PowerManager.WakeLock proximityWakeLock;
    /**
     * Ringer mode read in onCreate, before any call state silences it; restored on DISCONNECTED
     * and in hangupCall, and also saved to ringtonePrefs as initialRingerMode.
     */
    int originalRingerMode;
    private int originalAudioMode = 0;
    /**
     * Preferences file "ringertoneChanged": its key ringertoneChanged is true only while a
     * confirmed call has silenced a ringer that was not already silent, and initialRingerMode
     * keeps the mode to go back to.
     */
    SharedPreferences ringtonePrefs;

    Context appContext;

    /**
     * Toggle states behind the in-call buttons; onCreate sets each to false, and each toggle
     * method flips its flag before acting on it.
     */
    boolean dialpadVisible;
    boolean speakerOn;
    boolean micMuted;
    boolean onHold;
    boolean bluetoothOn;

    LinearLayout incallButtons;

    ImageButton receiveButton;
    ImageButton incomingHangupButton;
    ImageButton dialpadButton;
    ImageButton speakerButton;
    ImageButton micButton;
    ImageButton holdButton;
    ImageButton bluetoothButton;

    ImageButton addContactButton;
    ImageButton deleteButton;
    EditText digitsInput;

    /**
     * Index i of this array, dialpadNumberRes and dialpadLetterRes describe the same key, so the
     * three must keep one order: index 0 is zero, 9 is nine, 10 is star and 11 is pound.
     */
    private final int[] dialpadButtonIds = new int[]{
            R.id.zero,
            R.id.one,
            R.id.two,
            R.id.three,
            R.id.four,
            R.id.five,
            R.id.six,
            R.id.seven,
            R.id.eight,
            R.id.nine,
            R.id.star,
            R.id.pound
    };

    final int dialpadNumberRes[] = new int[]{
            R.string.dialpad_0_number,
            R.string.dialpad_1_number,
            R.string.dialpad_2_number,
            R.string.dialpad_3_number,
            R.string.dialpad_4_number,
            R.string.dialpad_5_number,
            R.string.dialpad_6_number,
            R.string.dialpad_7_number,
            R.string.dialpad_8_number,
            R.string.dialpad_9_number,
            R.string.dialpad_star_number,
            R.string.dialpad_pound_number
    };

    /**
     * Keys whose layout has no letters view skip this label in toggleDialpad.
     */
    final int dialpadLetterRes[] = new int[]{
            R.string.dialpad_0_letters,
            R.string.dialpad_1_letters,
            R.string.dialpad_2_letters,
            R.string.dialpad_3_letters,
            R.string.dialpad_4_letters,
            R.string.dialpad_5_letters,
            R.string.dialpad_6_letters,
            R.string.dialpad_7_letters,
            R.string.dialpad_8_letters,
            R.string.dialpad_9_letters,
            R.string.dialpad_star_letters,
            R.string.dialpad_pound_letters
    };

    @SuppressLint("InlinedApi")
    private String[] phoneNumberArgs = {phoneNumber};
    BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set when a headset lookup finds other than exactly one device; onResume then checks once
     * more and clears it.
     */
    private boolean resumeBluetoothPending = false;

    /**
     * Flips dialpadVisible and swaps the contact header and photo for the keypad, or back. Showing
     * refills every key's number, letters and content description from resources and registers
     * this activity as its click listener, so presses reach onClick. Hiding leaves digitsInput as
     * it was, so typed digits are still there on the next opening.
     */
    private void toggleDialpad()
    {
        try
        {
            dialpadVisible = !dialpadVisible;
            if (dialpadVisible)
            {
                Resources res = getResources();
                for (int i = 0; i < dialpadButtonIds.length; i++)
                {
                    // Each key is a FrameLayout holding a number view and, for some keys, a
                    // letters view; the loop covers all 12 entries of dialpadButtonIds.
                    FrameLayout dialpadKeyLayout = (FrameLayout) findViewById(dialpadButtonIds[i]);
                    TextView numberTV = (TextView) dialpadKeyLayout.findViewById(R.id.dialpad_key_number);
                    TextView lettersTV = (TextView) dialpadKeyLayout.findViewById(R.id.dialpad_key_letters);

                    String number = res.getString(dialpadNumberRes[i]);
                    numberTV.setText(number);
                    dialpadKeyLayout.setContentDescription(number);

                    if (lettersTV != null)
                    {
                        String letters = res.getString(dialpadLetterRes[i]);
                        lettersTV.setText(letters);
                    }

                    dialpadKeyLayout.setOnClickListener(this);
                }

                digitsInput = (EditText) findViewById(R.id.digits);
                // The digits field only shows what onClick appends, so its cursor is hidden.
                digitsInput.setCursorVisible(false);
                callDetailHeader.setVisibility(View.GONE);
                photoView.setVisibility(View.GONE);
                dialpadView.setVisibility(View.VISIBLE);

                // Height 0 with weight 1 makes the keypad take the space along its parent
                // LinearLayout that the other children leave free.
                dialpadView.getLayoutParams().height = 0;

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                        dialpadView.getLayoutParams();
                layoutParams.weight = 1;
                dialpadView.setLayoutParams(layoutParams);

                // INVISIBLE hides the add-contact and delete buttons of the keypad layout but
                // keeps their space.
                addContactButton.setVisibility(View.INVISIBLE);
                deleteButton.setVisibility(View.INVISIBLE);

                // The dark background marks the dialpad button as active; hiding the keypad sets
                // it back to transparent.
                dialpadButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
            }
            else
            {
                callDetailHeader.setVisibility(View.VISIBLE);
                photoView.setVisibility(View.VISIBLE);
                dialpadView.setVisibility(View.GONE);

                dialpadButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Called with the new bluetoothOn value from the button and with true from onActivityResult.
     * Turning on with Bluetooth disabled asks the system to enable it under request code 100; with
     * it enabled, the headset profile proxy is requested asynchronously and its listener decides.
     * Turning off, or having no adapter, stops SCO, sets the audio mode to normal and resets the
     * button.
     */
    private void toggleBluetooth(boolean on)
    {
        if (on && bluetoothAdapter != null)
        {
            if (!bluetoothAdapter.isEnabled())
            {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // When the user accepts, onActivityResult sees request code 100 and calls this
                // method again with true.
                startActivityForResult(enableBtIntent, 100);
            }
            else
            {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                {
                    // Runs once the headset proxy connects: the connected devices are read, the
                    // proxy is closed at once, one device routes call audio over SCO, and zero or
                    // several open the Bluetooth settings screen.
                    profileListener = new BluetoothProfile.ServiceListener()
                    {
                        /* This gets called after ProfileProxy object gets connected to BluetoothHeadset  */
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy)
                        {
                            if (profile == BluetoothProfile.HEADSET)
                            {
                                headset = (BluetoothHeadset) proxy;
                                Logger.log("Enters in is checked");
                                List<BluetoothDevice> mDevices = headset.getConnectedDevices();
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                Logger.log("Connected headset count : " + mDevices.size());

                                connectedHeadsetCount = mDevices.size();
                                Logger.log("Connected headset count var: " + connectedHeadsetCount);
                                if (connectedHeadsetCount == 1)
                                {
                                    Toast.makeText(CallActivity.this, "bluetooth on", Toast.LENGTH_SHORT).show();
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));

                                    bluetoothOn = true;
                                    bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                    // The mode goes to normal first, SCO is switched on and
                                    // started, and only then is the mode set to in-call, so call
                                    // audio runs over the SCO link.
                                    bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    bluetoothAudioManager.setBluetoothScoOn(true);
                                    bluetoothAudioManager.startBluetoothSco();
                                    bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                                }
                                else
                                {
                                    // With no headset, or more than one, the user is sent to
                                    // Bluetooth settings, and the pending flag makes onResume
                                    // check again when the screen returns.
                                    resumeBluetoothPending = true;
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                    startActivity(intent);
                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile)
                        {
                            if (profile == BluetoothProfile.HEADSET)
                            {
                                bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                bluetoothAudioManager.setBluetoothScoOn(false);
                                bluetoothAudioManager.stopBluetoothSco();
                                bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                headset = null;
                            }
                        }
                    };
                    bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
                }
                else
                {
                    // Below Honeycomb there is no profile proxy, so only the button changes.
                    Toast.makeText(CallActivity.this, "bluetooth_on", Toast.LENGTH_SHORT).show();
                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
                }
            }
        }
        else
        {
            // Also reached when on is true but the device has no Bluetooth adapter, so the button
            // then shows off.
            Toast.makeText(CallActivity.this, "bluetooth_off", Toast.LENGTH_SHORT).show();
            bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
            bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
            bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            bluetoothAudioManager.setBluetoothScoOn(false);
            bluetoothAudioManager.stopBluetoothSco();
            bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
            headset = null;
        }
    }

    /**
     * Runs once at the end of onCreate to show the current headset state without asking the user
     * anything. With Bluetooth enabled and one headset connected, audio is routed over SCO as in
     * toggleBluetooth; otherwise the button shows off, and a device count other than one also sets
     * resumeBluetoothPending. Unlike toggleBluetooth it never opens the settings screen.
     */
    private void refreshBluetoothState()
    {
        // A device without Bluetooth has no default adapter.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                profileListener = new BluetoothProfile.ServiceListener()
                {
                    /* This gets called after ProfileProxy object gets connected to BluetoothHeadset  */
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy)
                    {
                        if (profile == BluetoothProfile.HEADSET)
                        {
                            headset = (BluetoothHeadset) proxy;
                            Logger.log("Enters in is checked");
                            List<BluetoothDevice> mDevices = headset.getConnectedDevices();
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                            Logger.log("Connected headset count : " + mDevices.size());

                            connectedHeadsetCount = mDevices.size();
                            Logger.log("Connected headset count var: " + connectedHeadsetCount);
                            if (connectedHeadsetCount == 1)
                            {
                                Logger.log("662: ");
                                bluetoothOn = true;
                                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));

                                bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                bluetoothAudioManager.setBluetoothScoOn(true);
                                bluetoothAudioManager.startBluetoothSco();
                                bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                            }
                            else
                            {
                                bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                                bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                                bluetoothOn = false;
                                resumeBluetoothPending = true;
                            }
                        }
                    }

                    // Any profile disconnect resets bluetoothOn and the button; SCO itself is not
                    // touched here.
                    @Override
                    public void onServiceDisconnected(int profile)
                    {
                        bluetoothOn = false;
                        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                        bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                    }
                };
                bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
                // Returning here means the off state below is set only when no proxy was
                // requested; when a proxy is requested, the listener sets the button later.
                return;
            }
            else
            {
                Logger.log("691: ");
            }
        }
        // Reached with no adapter, with Bluetooth disabled, or below Honeycomb.
        bluetoothOn = false;
        bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
        bluetoothButton.setBackgroundColor(Color.TRANSPARENT);

    }

    /**
     * Flips speakerOn and applies it through callAudioManager; onCreate forces the speaker off at
     * start, so the first tap turns it on.
     */
    private void toggleSpeaker()
    {
        try
        {
            speakerOn = !speakerOn;
            if (speakerOn)
            {
                callAudioManager.setSpeakerphoneOn(true);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_off));
                speakerButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
            }
            else
            {
                callAudioManager.setSpeakerphoneOn(false);
                speakerButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_speaker_on));
                speakerButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Flips micMuted and sets the system microphone mute to match; onDestroy puts back the mute
     * state found at start.
     */
    private void toggleMute()
    {
        try
        {
            micMuted = !micMuted;
            if (micMuted)
            {
                callAudioManager.setMicrophoneMute(true);
                micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off));
                micButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
            }
            else
            {
                callAudioManager.setMicrophoneMute(false);
                micButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_on));
                micButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Puts MainActivity.activeCall on hold with default parameters, or resumes it. The flag flips
     * first; a failed hold sets it back and leaves the button as it was, while a failed resume is
     * logged and the button still shows not held.
     */
    private void toggleHold()
    {
        try
        {
            onHold = !onHold;
            if (onHold)
            {
                CallOpParam prm = new CallOpParam();
                try
                {
                    // A failure from setHold is printed, and the call and the button stay as they
                    // were.
                    MainActivity.activeCall.setHold(prm);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    onHold = false;
                    return;
                }
                holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                holdButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));
            }
            else
            {
                CallOpParam prm = new CallOpParam();
                prm.getOpt().setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.swigValue());
                try
                {
                    // The hold is released by a re-INVITE that carries the unhold flag. A failure
                    // is only printed.
                    MainActivity.activeCall.reinvite(prm);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                holdButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_hold));
                holdButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Turns one CallInfo into screen and audio changes; it runs from onCreate and from
     * handleMessage for each state message. Before CONFIRMED, incoming calls ring and show accept
     * and decline, and outgoing calls show the in-call controls and a progress label. CONFIRMED
     * starts the timer and silences the ringer; DISCONNECTED restores the ringer, beeps and
     * schedules hangupCall. A null CallInfo only clears the status text.
     */
    private void updateCallState(CallInfo ci)
    {
        try
        {
            String stateText = "";

            TextView statusView = (TextView) findViewById(R.id.call_status);
            LinearLayout incomingCallActions = (LinearLayout) findViewById(R.id.call_incoming_layout);

            if (ci != null)
            {

                // Outgoing calls (client role) take the proximity lock at their first state, so
                // the lock is held while the call rings out.
                if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAC && proximityWakeLock != null && !proximityWakeLock.isHeld())
                {
                    proximityWakeLock.acquire();
                }

                // pjsip invite states are ordered, so any value below CONFIRMED means the call is
                // still being set up, such as calling, incoming, early or connecting.
                if (ci.getState().swigValue() < pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
                {
                    if (ci.getRole() == pjsip_role_e.PJSIP_ROLE_UAS)
                    {
                        stateText = "Incoming call..";
                        statusView.setText(stateText);
                        startRingtone();

                        incomingCallActions.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // Outgoing setup takes transient focus on the notification stream through
                        // the same listener that the DISCONNECTED branch and finishCallLog later
                        // abandon.
                        ringerAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_NOTIFICATION,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                        try
                        {
                            hangupButton.setVisibility(View.VISIBLE);
                            incallButtons.setVisibility(View.VISIBLE);
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }

                        // The pjsip state text is relabelled for display: EARLY becomes
                        // PROGRESS..., CONNECTING becomes CONNECTED, and any other text is shown
                        // as given.
                        stateText = ci.getStateText();
                        if (stateText.equalsIgnoreCase("EARLY"))
                            stateText = "PROGRESS...";
                        else
                        {
                            if (stateText.equalsIgnoreCase("CONNECTING"))
                                stateText = "CONNECTED";
                        }
                    }

                    // CONNECTING follows an answer, so the ringtone stops here before the call is
                    // confirmed.
                    if (ci.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue())
                    {
                        stopRingtone();
                    }
                }
                else if (ci.getState().swigValue() >= pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue())
                {
                    // Echo mode defaults to true when the preference was never set; with it on
                    // Honeycomb or later the mode is MODE_IN_COMMUNICATION, otherwise
                    // MODE_IN_CALL.
                    boolean echoMode = preferences.getBoolean("pref_key_echo_mode", true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && echoMode)
                        callAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    else
                        callAudioManager.setMode(AudioManager.MODE_IN_CALL);

                    incomingCallActions.setVisibility(View.GONE);

                    stopRingtone();

                    // Incoming calls take the proximity lock only from CONFIRMED on; outgoing
                    // calls took it at the top of this method.
                    if (!outgoing)
                    {
                        if (proximityWakeLock != null)
                        {

                            if (!proximityWakeLock.isHeld())
                                proximityWakeLock.acquire();
                        }
                    }

                    stateText = ci.getStateText();
                    if (stateText.equalsIgnoreCase("CONFIRMED"))
                        stateText = "CONNECTED";

                    // The chronometer starts from zero at confirmation, and getCallDuration later
                    // reads its text, for example 01:05 after 65 seconds.
                    if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED)
                    {
                        durationView.setVisibility(View.VISIBLE);
                        durationView.setBase(SystemClock.elapsedRealtime());
                        durationView.start();

                        hangupButton.setVisibility(View.VISIBLE);
                        incallButtons.setVisibility(View.VISIBLE);
                        // The ringer stays silent for the rest of the call; the DISCONNECTED
                        // branch and hangupCall put back originalRingerMode.
                        ringerAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

                        // The flag records whether silencing changed anything: a ringer that was
                        // normal or vibrate gives true, one already silent gives false.
                        if (originalRingerMode != AudioManager.RINGER_MODE_SILENT)
                            ringtonePrefs.edit().putBoolean("ringertoneChanged", true).commit();
                        else
                            ringtonePrefs.edit().putBoolean("ringertoneChanged", false).commit();
                    }
                    else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED)
                    {
                        // The hangup button stays visible but grey and disabled, so it cannot be
                        // tapped during the delay before hangupCall runs.
                        callEnded = true;
                        hangupButton.setVisibility(View.VISIBLE);
                        hangupButton.setBackgroundColor(Color.GRAY);
                        hangupButton.setEnabled(false);
                        incallButtons.setVisibility(View.GONE);
                        // Restores the ringer right away, and the flag is cleared because nothing
                        // is left silenced.
                        ringerAudioManager.setRingerMode(originalRingerMode);
                        ringtonePrefs.edit().putBoolean("ringertoneChanged", false).commit();

                        stateText = "Call disconnected";

                        // The tone lasts 100 ms.
                        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                        tone.startTone(ToneGenerator.TONE_CDMA_ONE_MIN_BEEP, 100);

                        // Releases the transient focus taken while the call was being set up.
                        ringerAudioManager.abandonAudioFocus(audioFocusListener);

                        // The 500 ms delay is longer than the 100 ms tone, so the tone and the
                        // "Call disconnected" text are shown before hangupCall finishes the
                        // activity. The tone generator is released then.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                tone.release();
                                hangupCall(hangupButton);
                            }
                        }, 500);
                    }
                }
            }

            statusView.setText(stateText);
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Returns the chronometer's text as the duration string stored in call_logs, "00:00" when
     * there is no chronometer view, and an empty string if reading the text throws.
     */
    private String getCallDuration()
    {
        try
        {
            if (durationView != null)
                return durationView.getText().toString();
            else
                return "00:00";
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
        return "";
    }

    /**
     * Static, so it can write a call_logs row without a call screen, using
     * MainActivity.appContext. The row gets the current timestamp, call_type 2, an empty duration
     * and, when the number matches a contact, its name and thumbnail. Any exception is logged and
     * not passed on.
     */
    public static void logMissedCall(String number)
    {
        try
        {
            Logger.log("MISSED CALL");
            DatabaseHelper callLogDbHelper = new DatabaseHelper(MainActivity.appContext);
            SQLiteDatabase db = callLogDbHelper.getWritableDatabase();

            ContentValues callLogValues = new ContentValues();
            callLogValues.put("number", number);
            String timeStamp = CallHelper.currentTimestamp();
            callLogValues.put("date_time", timeStamp);
            callLogValues.put("call_type", 2);
            callLogValues.put("duration", "");

            // try to get contact details from the phone number using contentProviders
            Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));

            // Without the contacts permission there is no lookup.
            Cursor contactCursor = ContextCompat.checkSelfPermission(MainActivity.appContext, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED ? new MatrixCursor(contactProjection)
                    : MainActivity.appContext.getContentResolver().query
                    (contactUri,
                            contactProjection, null, null, null);

            // The number goes through Uri.encode first, so for example "+1 555" becomes
            // "%2B1%20555" and forms one path segment. Without the contacts permission the empty
            // MatrixCursor has count 0, and the row keeps no name. Otherwise only the first match
            // is used, reading index 2 for display_name and 4 for the thumbnail.
            if (contactCursor.getCount() > 0)
            {
                contactCursor.moveToFirst();

                String contactName = contactCursor.getString(2);
                String contactThumbnailUri = contactCursor.getString(4);

                callLogValues.put("name", contactName);
                callLogValues.put("thumbnail_uri", contactThumbnailUri);
            }
            else
            {
                Logger.log("Started uploadcontactphoto: Contact Not Found @ " + number);
            }
            contactCursor.close();

            // The row is written even when no contact was found; only number, date_time, call_type
            // and duration are set then.
            db.insert("call_logs", null, callLogValues);
            callLogDbHelper.close();
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Ends the call's local side effects: releases audio focus, writes callLogValues with the
     * chronometer text as duration, stops the ringtone and releases the proximity lock. hangupCall
     * runs it before the SIP hangup, so the stored duration is the timer as shown at that moment.
     */
    private void finishCallLog()
    {
        try
        {
            ringerAudioManager.abandonAudioFocus(audioFocusListener);

            // A new DatabaseHelper is opened and closed around this single insert.
            callLogDbHelper = new DatabaseHelper(CallActivity.this);
            SQLiteDatabase db = callLogDbHelper.getWritableDatabase();

            callLogValues.put("duration", getCallDuration());


            db.insert("call_logs", null, callLogValues);
            callLogDbHelper.close();

            //stop ringtone
            stopRingtone();

            if (proximityWakeLock != null)
            {

                if (proximityWakeLock.isHeld())
                    proximityWakeLock.release();
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Takes transient notification focus and loops the default ringtone; it is called for every
     * pre-CONFIRMED state of an incoming call, so repeated state messages reach the early return
     * below instead of stacking players.
     */
    private void startRingtone()
    {
        try
        {
            ringerAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_NOTIFICATION,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // A ringtone that is already playing keeps playing; no second player is started.
            if (ringtonePlayer != null && ringtonePlayer.isPlaying())
                return;

            Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtonePlayer = MediaPlayer.create(this, notificationUri);
            ringtonePlayer.setLooping(true);
            ringtonePlayer.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops and releases the player and clears the field, so a later startRingtone builds a new
     * one; it does nothing when no ringtone was started.
     */
    private void stopRingtone()
    {
        try
        {
            if (ringtonePlayer != null)
            {
                if (ringtonePlayer.isPlaying())
                {
                    ringtonePlayer.stop();
                }
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * The connection stores the service from its LocalBinder in wakeService, and serviceBound
     * records whether unbindService may be called.
     */
    private ServiceConnection serviceConnection;
    private WakeNotificationService wakeService;
    private boolean serviceBound;

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; serviceBound turns true only when
     * bindService reports success.
     */
    void bindWakeService()
    {
        Intent intent = new Intent(this, WakeNotificationService.class);
        boolean bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (bound)
            serviceBound = true;
        else
            Logger.log("TESTING Requested Service doesn't Exist.");
    }

    /**
     * Unbinds only after a successful bind, because unbindService on a connection that is not
     * bound throws IllegalArgumentException.
     */
    void unbindWakeService()
    {
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Sets up the screen in a fixed order: ringer state is captured, the handler is published, the
     * current call state is applied, views and listeners are wired, the number is resolved and the
     * contact lookup started, the call-log row is begun, original audio settings are saved and the
     * proximity lock is created. Bluetooth state and the banner ad follow outside the try block.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_call);
            getSupportActionBar().hide();

            appContext = getApplicationContext();

            ringerAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Read before any call state can silence the ringer, and written to ringtonePrefs just
            // below.
            originalRingerMode = ringerAudioManager.getRingerMode();
            audioFocusListener = new AudioFocusListener(this);

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            getWindow().getDecorView().setBackgroundColor(Color.BLACK);

            ringtonePrefs = this.getSharedPreferences("ringertoneChanged", MODE_PRIVATE);
            ringtonePrefs.edit().putInt("initialRingerMode", originalRingerMode).commit();

            // Published early, so state messages posted from here on reach this screen.
            activeHandler = handler;

            serviceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder)
                {
                    WakeNotificationService.LocalBinder b = (WakeNotificationService.LocalBinder) binder;
                    wakeService = b.getService();
                    Logger.log("TESTING WakeNotification Service is Running.");
                }

                @Override
                public void onServiceDisconnected(ComponentName className)
                {
                    wakeService = null;
                    Logger.log("TESTING WakeNotification Service is Disconnected.");
                }
            };

            bindWakeService();

            // The live call's info is used when a call exists; otherwise the last CallInfo kept by
            // an earlier message is applied.
            if (MainActivity.activeCall != null)
            {
                try
                {
                    CallInfo callInfo = MainActivity.activeCall.getInfo();
                    currentCallInfo = callInfo;
                    updateCallState(callInfo);
                }
                catch (Exception e)
                {
                    Logger.log(Log.getStackTraceString(e));
                }
            }
            else
            {
                updateCallState(currentCallInfo);

            }

            // Each new screen starts with keypad, speaker, hold, mute and Bluetooth all off.
            dialpadVisible = false;
            speakerOn = false;
            onHold = false;
            micMuted = false;
            bluetoothOn = false;

            incallButtons = (LinearLayout) this.findViewById(R.id.incall_buttons);

            callStatusView = (TextView) findViewById(R.id.call_status);
            nameView = (TextView) findViewById(R.id.call_name);
            numberView = (TextView) findViewById(R.id.call_number);
            durationView = (Chronometer) findViewById(R.id.call_duration);
            bluetoothButton = (ImageButton) findViewById(R.id.bluetooth);

            photoView = (ImageView) findViewById(R.id.call_photo);

            hangupButton = (ImageButton) findViewById(R.id.call_hangup);
            hangupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    hangupCall(view);
                }
            });

            receiveButton = (ImageButton) findViewById(R.id.call_incoming_receive);
            receiveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Accepting marks the row as call_type 1 before answering.
                    callLogValues.put("call_type", 1);
                    acceptCall(view);
                }
            });

            incomingHangupButton = (ImageButton) findViewById(R.id.call_incoming_hangup);
            incomingHangupButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Declining marks the row as call_type 3 and ends the call through hangupCall.
                    callLogValues.put("call_type", 3);
                    hangupCall(view);
                }
            });

            speakerButton = (ImageButton) findViewById(R.id.speaker);
            dialpadButton = (ImageButton) findViewById(R.id.dtmf_dialpad_button);
            micButton = (ImageButton) findViewById(R.id.mic);
            holdButton = (ImageButton) findViewById(R.id.hold);

            dialpadView = (LinearLayout) findViewById(R.id.dialpad_view);
            callDetailHeader = (LinearLayout) findViewById(R.id.call_detail_header);

            addContactButton = (ImageButton) findViewById(R.id.dialpad_add_contact);
            deleteButton = (ImageButton) findViewById(R.id.deleteButton);

            dialpadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    toggleDialpad();
                }
            });

            speakerButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    toggleSpeaker();
                }
            });

            micButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    toggleMute();
                }
            });

            holdButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    toggleHold();
                }
            });

            phoneNumber = getIntent().getStringExtra("number");
            // Without a number in the intent, take it from the remote SIP URI (between ':' and '@')
            if (phoneNumber == null)
            {
                outgoing = false;

                String remoteUri = currentCallInfo.getRemoteUri();
                // For a remote URI such as sip:1234@host, the text after the first ':' and before
                // the first '@' gives 1234.
                phoneNumber = currentCallInfo.getRemoteUri().substring(remoteUri.indexOf(':') + 1, remoteUri.indexOf('@'));
            }
            else
            {
                outgoing = true;
            }

            // Outgoing calls show the hangup button and controls at once; incoming ones show the
            // answer and decline actions from updateCallState instead.
            if (currentCallInfo.getRole() != pjsip_role_e.PJSIP_ROLE_UAS)
            {
                hangupButton.setVisibility(View.VISIBLE);
                incallButtons.setVisibility(View.VISIBLE);
            }

            // phoneNumber must be set before this, because onCreateLoader builds its lookup URI
            // from it. Without the contacts permission there is no lookup, and the screen is
            // filled as for a number without a contact.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                getSupportLoaderManager().initLoader(0, null, this);
            else
                onLoadFinished(null, new MatrixCursor(contactProjection));

            // The timestamp is taken when the screen opens, not when the call connects; call_type
            // starts as 0 for outgoing and 2 for incoming.
            callLogValues = new ContentValues();
            callLogValues.put("number", phoneNumber);
            String timeStamp = CallHelper.currentTimestamp();
            callLogValues.put("date_time", timeStamp);
            callLogValues.put("call_type", outgoing ? 0 : 2);

            callAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            // Mode, speaker and mute are read before setSpeakerphoneOn(false) below changes
            // anything, so onDestroy restores the settings from before the call.
            originalAudioMode = callAudioManager.getMode();
            originalSpeakerphone = callAudioManager.isSpeakerphoneOn();
            originalMicMute = callAudioManager.isMicrophoneMute();
            preferences = PreferenceManager.getDefaultSharedPreferences(this);

            callAudioManager.setSpeakerphoneOn(false);
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            int field = 0x00000020;
            try
            {
                // The lock level is read by reflection from PowerManager, and a lock is made only
                // when the device reports a proximity sensor.
                field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
                if (proximitySensor != null)
                {
                    proximityWakeLock = powerManager.newWakeLock(field, "sensor");
                }
                else
                    proximityWakeLock = null;
            }
            catch (Exception e)
            {
                // PROXIMITY_SCREEN_OFF_WAKE_LOCK is not declared in
                // the PowerManager class, so go on without a wake lock.
                Logger.log("sensor error " + e);
                proximityWakeLock = null;
            }

            // These flags let the screen appear over the lock screen, turn the display on and keep
            // it on for the call; onDestroy reenables the keyguard.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }

        // Flips bluetoothOn and passes the new value on, so toggleBluetooth routes or stops SCO to
        // match.
        bluetoothButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bluetoothOn = !bluetoothOn;
                toggleBluetooth(bluetoothOn);
            }
        });

        // Reflects a headset that is already connected when the screen opens.
        refreshBluetoothState();

        adView = (AdView) findViewById(R.id.adView1);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads only with no VPN active and adMode other than 0; hangupCall adds an
        // interstitial only for adMode 2.
        if (!MainActivity.isVpnActive(this) && MainActivity.adMode != 0)
        {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);
        }
        else
            adView.setVisibility(View.GONE);
    }

    /**
     * Undoes what the call changed: unbinds the service, reenables the keyguard, releases the
     * proximity lock, restores the mode, speaker and mute saved in onCreate, and turns Bluetooth
     * SCO off. The ringer mode is restored in hangupCall and on disconnect, not here.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            unbindWakeService();

            // Release and restore keyguard
            KeyguardManager kl = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            // A new KeyguardLock is created only to call reenableKeyguard on it.
            KeyguardManager.KeyguardLock lock = kl.newKeyguardLock("keyguard");
            lock.reenableKeyguard();


            if (proximityWakeLock != null)
            {

                if (proximityWakeLock.isHeld())
                    proximityWakeLock.release();
            }

            //Revert audio settings to before call
            if (callAudioManager != null)
            {
                callAudioManager.setMode(originalAudioMode);
                callAudioManager.setSpeakerphoneOn(originalSpeakerphone);
                callAudioManager.setMicrophoneMute(originalMicMute);
            }

            //Revert audio settings to non-bt setting
            bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            bluetoothAudioManager.setBluetoothScoOn(false);
            bluetoothAudioManager.stopBluetoothSco();
            bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
            headset = null;

            super.onDestroy();
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Stops the ringtone and answers with 200 OK; the screen changes when the CONNECTING and
     * CONFIRMED states come back through handleMessage. A failed answer is only logged.
     */
    public void acceptCall(View view)
    {
        try
        {
            stopRingtone();

            CallOpParam prm = new CallOpParam();
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
            try
            {
                MainActivity.activeCall.answer(prm);
            }
            catch (Exception e)
            {
                Logger.log(Log.getStackTraceString(e));
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Only what 2 is handled: its CallInfo is kept in currentCallInfo and applied through
     * updateCallState. Any other message returns false and is left to the Handler, and an
     * exception during an update still counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        try
        {
            switch (msg.what)
            {
                // call state update carrying a CallInfo
                case 2:
                    currentCallInfo = (CallInfo) msg.obj;
                    updateCallState((CallInfo) msg.obj);
                    return true;
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return true;
        }
        return false;
    }

    /**
     * Ends the call from the hangup and decline buttons and from the delayed task after
     * DISCONNECTED. It may load an interstitial ad, writes the call log, clears activeHandler,
     * finishes the activity and resets shared call flags before sending the SIP hangup. It then
     * sends the balance when the call has no info left or had a nonzero connect duration.
     */
    public void hangupCall(View view)
    {
        try
        {
            // show ad after the call ends
            if (!MainActivity.isVpnActive(CallActivity.this) && MainActivity.adMode == 2)
            {
                final InterstitialAd interstitialAd = new InterstitialAd(this);
                String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

                interstitialAd.setAdUnitId(AD_UNIT_ID);
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);

                interstitialAd.setAdListener(new AdListener()
                {
                    @Override
                    public void onAdLoaded()
                    {
                        if (interstitialAd.isLoaded())
                        {
                            interstitialAd.show();
                        }
                    }

                });
            }


            finishCallLog();
            // activeHandler stops pointing at this screen before the SIP hangup is sent.
            activeHandler = null;
            finish();
            // These shared flags tell the rest of the app that no call and no incoming call are
            // pending.
            MainActivity.callActive = false;
            IncomingInfo.incomingPending = false;

            TimeVal callDuration;

            if (MainActivity.activeCall != null)
            {
                CallOpParam prm = new CallOpParam();
                // The hangup is sent with status 603 Decline, for answered and unanswered calls
                // alike.
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                try
                {
                    MainActivity.activeCall.hangup(prm);
                }
                catch (Exception e)
                {
                    Logger.log(Log.getStackTraceString(e));
                }
                // When the call already has no info, the balance is sent and the shared call
                // cleared without reading a duration.
                if (MainActivity.activeCall.getInfo() == null) {
                    Logger.log("Duration not found");
                    BalanceSender balanceSender = new BalanceSender();
                    balanceSender.sendBalance();
                    MainActivity.activeCall = null;
                    // The balance is sent here without checking any duration. The finally block
                    // below still stops the chronometer and restores the ringer mode.
                    return;

                }
                // Connect duration counts from confirmation, so a call that never connected gives
                // 0.
                callDuration = MainActivity.activeCall.getInfo().getConnectDuration();
            }
            else
                callDuration = MainActivity.callDuration;

            // Without a live call the TimeVal comes from MainActivity.callDuration. getMsec() /
            // 1000 is integer division, so any value below 1000 adds nothing: 12 s and 500 ms
            // gives 12.0, and only a nonzero total sends the balance.
            double d = callDuration.getSec() + (callDuration.getMsec() / 1000);

            Logger.log("Duration =" + d);
            if (d != 0)
            {
                BalanceSender balanceSender = new BalanceSender();
                balanceSender.sendBalance();
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
        finally
        {
            // This runs on every path: when a step in the try block threw and after the early
            // return above.
            if (durationView != null)
                durationView.stop();

            // Restores the ringer even for calls that were never confirmed, and clears the flag
            // that said it was silenced.
            ringerAudioManager.setRingerMode(originalRingerMode);
            ringtonePrefs.edit().putBoolean("ringertoneChanged", false).commit();
        }
    }

    /**
     * Request 100 is the enable-Bluetooth prompt from toggleBluetooth; only a positive result
     * retries routing to the headset.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 100)
        {
            // Make sure the request was successful
            if (resultCode == RESULT_OK)
            {
                toggleBluetooth(true);
            }
        }
    }

    /**
     * Builds the PhoneLookup query for phoneNumber with contactProjection; id and args are ignored
     * because only loader 0 is started. Returns null if building the query throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        try
        {
            Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            // Uri.encode turns for example "+1 555" into "%2B1%20555", so the whole number is one
            // path segment of the filter URI.
            return new CursorLoader(this, contactUri, contactProjection, null, null, null);
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }

        return null;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    /**
     * Fills the header from the first matching contact and copies its name and thumbnail into
     * callLogValues. onCreate also calls it directly with a null loader and an empty MatrixCursor
     * when contacts may not be read.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        try
        {
            // With an empty cursor the contact fields keep their earlier values, which start as
            // null, and those values decide the display below.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();

                contactName = cursor.getString(2);
                contactThumbnailUri = cursor.getString(4);
                contactPhotoUri = cursor.getString(5);

                callLogValues.put("name", contactName);
                callLogValues.put("thumbnail_uri", contactThumbnailUri);
            }

            // With a contact name, the number is shown on its own line beneath it; without one,
            // the number takes the name line.
            if (contactName != null)
            {
                nameView.setText(contactName);
                numberView.setText(phoneNumber);
                numberView.setVisibility(View.VISIBLE);
            }
            else
            {
                nameView.setText(phoneNumber);
            }

            if (contactPhotoUri != null)
            {
                photoView.setImageURI(Uri.parse(contactPhotoUri));
            }
            else
            {
                photoView.setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Focus changes are ignored; onCreate makes one instance and passes it to every request and
     * abandon, since abandonAudioFocus releases the request made with the same listener.
     */
    class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener
    {
        CallActivity activity;

        public AudioFocusListener(CallActivity act)
        {
            activity = act;
        }

        @Override
        public void onAudioFocusChange(int focusChange)
        {
        }

    }

    @Override
    public void onBackPressed()
    {
        // Block back button
    }

    /**
     * Handles the twelve keypad keys registered in toggleDialpad: each sends its character as DTMF
     * when a call exists and always appends it to the digits field. Other view ids match no case
     * and do nothing.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            switch (view.getId())
            {
                case R.id.one:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 1");
                        MainActivity.activeCall.dialDtmf("1");
                    }

                    digitsInput.append("1");
                    break;
                }

                case R.id.two:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 2");
                        MainActivity.activeCall.dialDtmf("2");
                    }
                    digitsInput.append("2");
                    break;
                }

                case R.id.three:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 3");
                        MainActivity.activeCall.dialDtmf("3");
                    }
                    digitsInput.append("3");
                    break;
                }

                case R.id.four:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 4");
                        MainActivity.activeCall.dialDtmf("4");
                    }
                    digitsInput.append("4");
                    break;
                }

                case R.id.five:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 5");
                        MainActivity.activeCall.dialDtmf("5");
                    }
                    digitsInput.append("5");
                    break;
                }

                case R.id.six:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 6");
                        MainActivity.activeCall.dialDtmf("6");
                    }
                    digitsInput.append("6");
                    break;
                }

                case R.id.seven:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 7");
                        MainActivity.activeCall.dialDtmf("7");
                    }
                    digitsInput.append("7");
                    break;
                }

                case R.id.eight:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 8");
                        MainActivity.activeCall.dialDtmf("8");
                    }
                    digitsInput.append("8");
                    break;
                }

                case R.id.nine:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 9");
                        MainActivity.activeCall.dialDtmf("9");
                    }
                    digitsInput.append("9");
                    break;
                }

                case R.id.zero:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf 0");
                        MainActivity.activeCall.dialDtmf("0");
                    }
                    digitsInput.append("0");
                    break;
                }

                case R.id.pound:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf #");
                        MainActivity.activeCall.dialDtmf("#");
                    }
                    digitsInput.append("#");
                    break;
                }

                case R.id.star:
                {
                    if (MainActivity.activeCall != null)
                    {
                        Logger.log("ng : Dial Dtmf *");
                        MainActivity.activeCall.dialDtmf("*");
                    }
                    digitsInput.append("*");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
        }
    }

    /**
     * Initializes the SIP engine helper on every resume. Then, if a headset lookup asked for it,
     * it checks the headset again, for example after the user connected one in Bluetooth settings.
     * One connected device routes audio over SCO; otherwise a toast says none is connected. The
     * pending flag is cleared on every resume.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        SipEngineHelper.initialize();

        if (resumeBluetoothPending)
        {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            {
                // The adapter is non-null here, because resumeBluetoothPending is set only inside
                // proxy callbacks that an existing adapter started.
                if (bluetoothAdapter.isEnabled())
                {
                    profileListener = new BluetoothProfile.ServiceListener()
                    {
                        /* This gets called after ProfileProxy object gets connected to BluetoothHeadset  */
                        @SuppressLint("NewApi")
                        @Override
                        public void onServiceConnected(int profile, BluetoothProfile proxy)
                        {
                            if (profile == BluetoothProfile.HEADSET)
                            {
                                headset = (BluetoothHeadset) proxy;
                                Logger.log("Enters");
                                List<BluetoothDevice> mDevices = headset.getConnectedDevices();
                                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
                                Logger.log("Connected headset count : " + mDevices.size());

                                connectedHeadsetCount = mDevices.size();
                                if (connectedHeadsetCount == 1)
                                {
                                    Toast.makeText(CallActivity.this, "bluetooth on", Toast.LENGTH_LONG).show();
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
                                    bluetoothButton.setBackgroundColor(getResources().getColor(R.color.dialer_theme_color_dark));

                                    bluetoothOn = true;
                                    bluetoothAudioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                                    bluetoothAudioManager.setMode(AudioManager.MODE_NORMAL);
                                    bluetoothAudioManager.setBluetoothScoOn(true);
                                    bluetoothAudioManager.startBluetoothSco();
                                    bluetoothAudioManager.setMode(AudioManager.MODE_IN_CALL);
                                }
                                else
                                {
                                    Toast.makeText(CallActivity.this, "No connected device", Toast.LENGTH_LONG).show();
                                    bluetoothButton.setImageDrawable(getResources().getDrawable(R.drawable.bluetooth_off));
                                    bluetoothButton.setBackgroundColor(Color.TRANSPARENT);
                                }
                            }
                        }

                        @Override
                        public void onServiceDisconnected(int profile)
                        {
                            if (profile == BluetoothProfile.HEADSET)
                            {
                                headset = null;
                            }
                        }
                    };
                    bluetoothAdapter.getProfileProxy(this, profileListener, BluetoothProfile.HEADSET);
                }
            }
            else
            {
                if (bluetoothAdapter.isEnabled())
                {

                }
            }
        }
        resumeBluetoothPending = false;
    }
}
