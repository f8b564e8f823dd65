/*
 * Runs the on-screen dialpad. A key tap plays a DTMF tone and feeds a synthetic key press into the
 * digits field. The call button dials the typed number through CallHelper or, when the field is
 * empty, fills it with the newest call_logs number of call_type 0. A ToneGenerator guarded by
 * toneLock is created in onCreateView and released in onDestroyView. While the fragment is
 * resumed, a Handler rotates MainActivity.footerTexts in the footer every three seconds. Long
 * presses clear the digits, show the cursor, or call the number stored under pref_key_ivr.
 */
package com.app.homecall;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class DialpadFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener, TextWatcher,
        View.OnKeyListener {
    /**
     * Opened for each lookup in fillLastDialedNumber and closed there.
     */
    DatabaseHelper dbHelper;
    TextView footerText;
    /**
     * Number passed to newInstance; it is put into the field when the view is created.
     */
    private String numberToDial;
    private ImageButton deleteButton;
    /**
     * Key views in the order zero to nine, star, pound. keyNumberRes and keyLetterRes use the same
     * order, so index i labels the key keyIds[i].
     */
    private final int[] keyIds = {R.id.zero, R.id.one, R.id.two, R.id.three,
            R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    /**
     * Every read and write of toneGenerator happens inside this lock.
     */
    private final Object toneLock = new Object();
    // Dialpad digits
    private EditText digitsInput;
    /**
     * Null before onCreateView, after onDestroyView, or when construction failed; playTone then
     * plays nothing.
     */
    private ToneGenerator toneGenerator;
    // Volume of the dtmf tones.
    private static final int TONE_RELATIVE_VOLUME = 80;

    /**
     * Plays on the DTMF stream at TONE_RELATIVE_VOLUME. startTone with a duration stops the tone
     * by itself after durationMs.
     */
    private void playTone(int tone, int durationMs) {


        // Do nothing if the phone is in silent or vibrate mode.
        AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            return;
        }

        synchronized (toneLock) {
            if (toneGenerator == null) {
                return;
            }

            // Start the new tone (will stop any playing tone)
            toneGenerator.startTone(tone, durationMs);
        }
    }

    /**
     * Twelve label resources, parallel to keyIds; onCreateView reads both arrays by the same
     * index.
     */
    final int[] keyNumberRes = {R.string.dialpad_0_number,
            R.string.dialpad_1_number, R.string.dialpad_2_number,
            R.string.dialpad_3_number, R.string.dialpad_4_number, R.string.dialpad_5_number,
            R.string.dialpad_6_number, R.string.dialpad_7_number, R.string.dialpad_8_number,
            R.string.dialpad_9_number, R.string.dialpad_star_number, R.string.dialpad_pound_number};
    final int[] keyLetterRes = {R.string.dialpad_0_letters,
            R.string.dialpad_1_letters, R.string.dialpad_2_letters,
            R.string.dialpad_3_letters, R.string.dialpad_4_letters,
            R.string.dialpad_5_letters, R.string.dialpad_6_letters,
            R.string.dialpad_7_letters, R.string.dialpad_8_letters,
            R.string.dialpad_9_letters, R.string.dialpad_star_letters,
            R.string.dialpad_pound_letters};

    /**
     * Bound to the looper of the thread that constructs the fragment, so footerRunnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    // Shows the next footer text every three seconds
    private Runnable footerRunnable = new Runnable() {
        @Override
        public void run() {
            // footerIndex is static on MainActivity, so the position carries over between fragment
            // instances. With three texts and a start at 0, the index goes 1, 2, 0, 1.
            MainActivity.footerIndex++;
            if (MainActivity.footerIndex >= MainActivity.footerTexts.length)
                MainActivity.footerIndex = 0;
            try {
                footerText.setText(MainActivity.footerTexts[MainActivity.footerIndex]);
            } catch (Exception e) {
            } finally {
                // Reposting in finally keeps the rotation going even when setText throws, for
                // example while footerText is null; only removeCallbacks stops it.
                handler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * The number travels in the arguments and is read back in onCreate.
     */
    public static DialpadFragment newInstance(String number) {
        DialpadFragment fragment = new DialpadFragment();
        Bundle args = new Bundle();
        args.putString("numberToDial", number);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only the twelve dialpad keys get a 150 ms tone; other codes such as KEYCODE_DEL play
     * nothing. Every code is then passed to the EditText as a key-down event, which inserts the
     * character or, for DEL, removes one at the cursor.
     */
    private void handleKeyPress(int keyCode) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
                playTone(ToneGenerator.TONE_DTMF_0, 150);
                break;
            case KeyEvent.KEYCODE_1:
                playTone(ToneGenerator.TONE_DTMF_1, 150);
                break;
            case KeyEvent.KEYCODE_2:
                playTone(ToneGenerator.TONE_DTMF_2, 150);
                break;
            case KeyEvent.KEYCODE_3:
                playTone(ToneGenerator.TONE_DTMF_3, 150);
                break;
            case KeyEvent.KEYCODE_4:
                playTone(ToneGenerator.TONE_DTMF_4, 150);
                break;
            case KeyEvent.KEYCODE_5:
                playTone(ToneGenerator.TONE_DTMF_5, 150);
                break;
            case KeyEvent.KEYCODE_6:
                playTone(ToneGenerator.TONE_DTMF_6, 150);
                break;
            case KeyEvent.KEYCODE_7:
                playTone(ToneGenerator.TONE_DTMF_7, 150);
                break;
            case KeyEvent.KEYCODE_8:
                playTone(ToneGenerator.TONE_DTMF_8, 150);
                break;
            case KeyEvent.KEYCODE_9:
                playTone(ToneGenerator.TONE_DTMF_9, 150);
                break;
            case KeyEvent.KEYCODE_POUND:
                playTone(ToneGenerator.TONE_DTMF_P, 150);
                break;
            case KeyEvent.KEYCODE_STAR:
                playTone(ToneGenerator.TONE_DTMF_S, 150);
                break;
        }
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        digitsInput.onKeyDown(keyCode, event);
    }

    /**
     * Every key gets the click handler; only zero also gets the long-click handler, which
     * onLongClick uses for the IVR call.
     */
    private void setupKeyListeners(View view) {
        for (int id : keyIds) {
            ((FrameLayout) view.findViewById(id)).setOnClickListener(this);
        }
        ((FrameLayout) view.findViewById(R.id.zero)).setOnLongClickListener(this);
    }

    /**
     * Rows with call_type 0 are ordered newest first by date_time, and only the first row's number
     * is used. With no such row the field stays unchanged.
     */
    private void fillLastDialedNumber() {
        dbHelper = new DatabaseHelper(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[] columns = {"number"};
        String whereClause = "call_type LIKE ?";
        String[] whereArgs = {String.valueOf(0)};
        String orderClause = "date_time DESC";
        Cursor cursor = db.query("call_logs", columns, whereClause, whereArgs, null, null, orderClause);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int numberID = cursor.getColumnIndex("number");
            String number = cursor.getString(numberID);
            setDigits(number);
        }
        cursor.close();
        dbHelper.close();
    }

    /**
     * An empty field turns the call button into a fill step: the first press loads the last number
     * and a second press calls it.
     */
    private void dialOrCall() {
        if (digitsInput != null && digitsInput.length() == 0) {
            fillLastDialedNumber();
        } else {
            CallHelper.checkAndCall(digitsInput.getText().toString(), getActivity());
        }
    }

    /**
     * Returns early once the fragment has no activity. Otherwise the button is enabled only while
     * there are digits to delete.
     */
    private void updateDeleteButton() {
        if (getActivity() == null) {
            return;
        }
        deleteButton.setEnabled(digitsInput.length() != 0);
    }

    @Override
    public void onPause() {

        // Stops the footer rotation; onResume restarts it.
        handler.removeCallbacks(footerRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startFooterRotation();
    }

    /**
     * The tone generator is created with the view and released with it.
     */
    @Override
    public void onDestroyView() {
        // Releasing under the lock means a playTone call sees either a live generator or null,
        // never a released one.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, container, false);
        footerText = (TextView) view.findViewById(R.id.dialpad_footer);
        // Starts the rotation before onResume. startFooterRotation removes any pending run first,
        // so the later call from onResume does not run a second chain.
        startFooterRotation();

        ImageButton addContact = (ImageButton) view.findViewById(R.id.dialpad_add_contact);

        // Fills each key's number and letters from resources and uses the number as its
        // accessibility description. Keys without a letters view get only the number.
        Resources r = getActivity().getResources();
        for (int i = 0; i < keyIds.length; i++) {
            FrameLayout dialPadKey = (FrameLayout) view.findViewById(keyIds[i]);
            TextView numberView = (TextView) dialPadKey.findViewById(R.id.dialpad_key_number);
            TextView lettersView = (TextView) dialPadKey.findViewById(R.id.dialpad_key_letters);

            String numberString = r.getString(keyNumberRes[i]);

            numberView.setText(numberString);
            dialPadKey.setContentDescription(numberString);
            if (lettersView != null) {
                lettersView.setText(r.getString(keyLetterRes[i]));
            }
        }
        // ToneGenerator construction can throw RuntimeException when the audio system cannot
        // provide one; the dialpad then works silently.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF,
                            TONE_RELATIVE_VOLUME);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }
        digitsInput = ((EditText) view.findViewById(R.id.digits));
        digitsInput.setClickable(true);
        digitsInput.setLongClickable(true);
        // The cursor stays hidden until the field is tapped while it holds digits, or is
        // long-pressed.
        digitsInput.setCursorVisible(false);
        // setDigits ignores null or empty values as well; this check applies the same rule.
        if (numberToDial != null && numberToDial.length() != 0) {
            setDigits(numberToDial);

        }

        digitsInput.setOnClickListener(this);
        digitsInput.setOnKeyListener(this);
        digitsInput.setOnLongClickListener(this);
        digitsInput.addTextChangedListener(this);

        // Key listeners are attached only when the layout contains the keys.
        if (view.findViewById(R.id.one) != null) {
            setupKeyListeners(view);
        }

        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        if (deleteButton != null) {

            deleteButton.setOnClickListener(this);
            deleteButton.setOnLongClickListener(this);
        }
        if (addContact != null) {
            addContact.setOnClickListener(this);
        }

        ((ImageButton)view.findViewById(R.id.dialpad_floating_action_button)).setOnClickListener(this);

        // setDigits above ran before the text watcher was added, so the delete button's first
        // state has to be set here.
        updateDeleteButton();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Lets MainActivity refresh its menu state whenever this fragment's options menu is built.
        MainActivity.updateMenuStatus();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void afterTextChanged(Editable input) {
        // Hides the cursor once the field is emptied, matching its initial hidden state.
        if (digitsInput.length() == 0) {
            digitsInput.setCursorVisible(false);
        }
        updateDeleteButton();
    }

    /**
     * Ignores null or empty numbers, and any call made before onCreateView sets digitsInput. The
     * selection moves to the end so that later key presses append.
     */
    public void setDigits(String number) {
        if (digitsInput != null && number != null && number.length() != 0) {
            digitsInput.setText(number);
            digitsInput.setSelection(digitsInput.getText().length());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            numberToDial = getArguments().getString("numberToDial");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onClick(View view) {
        // Digit keys go through handleKeyPress. The delete button sends KEYCODE_DEL the same way,
        // so deletion happens at the cursor.
        switch (view.getId()) {

            case R.id.one:
                handleKeyPress(KeyEvent.KEYCODE_1);
                break;

            case R.id.two:
                handleKeyPress(KeyEvent.KEYCODE_2);
                break;
            case R.id.three:
                handleKeyPress(KeyEvent.KEYCODE_3);
                break;
            case R.id.four:
                handleKeyPress(KeyEvent.KEYCODE_4);
                break;
            case R.id.five:
                handleKeyPress(KeyEvent.KEYCODE_5);
                break;
            case R.id.six:
                handleKeyPress(KeyEvent.KEYCODE_6);
                break;
            case R.id.seven:
                handleKeyPress(KeyEvent.KEYCODE_7);
                break;
            case R.id.eight:
                handleKeyPress(KeyEvent.KEYCODE_8);
                break;
            case R.id.nine:
                handleKeyPress(KeyEvent.KEYCODE_9);
                break;
            case R.id.star:
                handleKeyPress(KeyEvent.KEYCODE_STAR);
                break;
            case R.id.zero:
                handleKeyPress(KeyEvent.KEYCODE_0);
                break;
            case R.id.pound:
                handleKeyPress(KeyEvent.KEYCODE_POUND);
                break;
            case R.id.deleteButton:
                handleKeyPress(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.dialpad_floating_action_button:
                dialOrCall();

                break;
            // Tapping the field shows the cursor only when it holds digits.
            case R.id.digits:
                if (digitsInput.length() != 0) {
                    digitsInput.setCursorVisible(true);
                }
                break;
            case R.id.dialpad_add_contact:
                // Opens the system's new-contact screen with the typed digits as the phone number,
                // passed as the Editable itself.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                if (digitsInput != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, digitsInput.getText());
                }
                startActivity(intent);
                break;
            default:
        }
    }

    /**
     * A press of Enter dials once. Other keys return false so the EditText handles them normally.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.digits:
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        dialOrCall();
                    // Consume the press and the release so neither is handled further.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true when the long press is fully handled. For the digits field it returns
        // false, so the EditText still runs its own long-press handling.
        final Editable digits = digitsInput.getText();
        final int id = view.getId();
        switch (id) {
            case R.id.deleteButton: {
                digits.clear();
                return true;
            }
            case R.id.digits: {
                digitsInput.setCursorVisible(true);
                return false;
            }
            case R.id.zero: {
                // Calls the number saved under pref_key_ivr; an unset preference passes an empty
                // string to CallHelper.
                CallHelper.checkAndCall(MainActivity.prefs.getString("pref_key_ivr", ""), getActivity());
                return true;

            }

        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * With more than one text, the runnable is rescheduled to run at once; with exactly one, that
     * text is shown without rotation. The else branch expects footerTexts to hold at least one
     * entry.
     */
    public void startFooterRotation() {
        if (MainActivity.footerTexts.length > 1) {
            handler.removeCallbacks(footerRunnable);
            handler.postDelayed(footerRunnable, 0);
        } else if (!TextUtils.isEmpty(MainActivity.footerTexts[0])) {
            if (footerText != null)
                footerText.setText(MainActivity.footerTexts[0]);
        }
    }

}
