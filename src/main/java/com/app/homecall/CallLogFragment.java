/*
 * Shows the call_logs table as a list, newest first, with relative-date section headers,
 * multi-select deletion and an ad banner. Each onResume runs LoadCallLogsTask, which queries the
 * database on a background thread. On the UI thread it then builds a SimpleCursorAdapter, computes
 * sectionHeaders and wires the list back to this fragment as view binder and click listener.
 * Tapping a row asks the host LogSink to call the number unless selection mode is on. Long-press
 * toggles selection and starts or ends a contextual action mode that can delete or select all
 * rows. The ad loads either once at view creation or on each adStatusAction broadcast, depending
 * on MainActivity.receiverDisabled.
 */
package com.app.homecall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import lib.base.util.Logger;

public class CallLogFragment extends Fragment
        implements AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder, AdapterView.OnItemLongClickListener {

    /**
     * Returns null only if construction throws; the exception is logged first.
     */
    public static CallLogFragment newInstance() {
        try {
            return new CallLogFragment();
        } catch (Exception e) {
            Logger.logError("ng : TP:: EXCEPTION : " + Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Pairs by index with toViewIds: number goes to call_log_number, date_time to
     * call_log_datetime, and so on, through call_type to call_log_call_type.
     */
    private static final String[] fromColumns = {
            "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"

    };

    private static final int[] toViewIds = {
            R.id.call_log_number,
            R.id.call_log_datetime,
            R.id.call_log_duration,
            R.id.call_log_name,
            R.id.call_log_thumbnail,
            R.id.call_log_call_type
    };
    /**
     * Non-null only while the contextual action mode is open. onDestroyActionMode clears it.
     * onItemClick uses it to choose between changing the selection and placing a call.
     */
    public ActionMode actionMode;

    /**
     * The column order matters because setViewValue and onItemClick read columns by position: 1
     * number, 2 date_time, 3 duration, 4 name, 5 thumbnail_uri, 6 call_type. The adapter and
     * getCheckedItemIds need _id at 0.
     */
    private static final String[] projection = {
            "_id",
            "number",
            "date_time",
            "duration",
            "name",
            "thumbnail_uri",
            "call_type"

    };

    /**
     * Holds one entry per cursor row. An entry is non-empty only at the first row of each date
     * bucket, and the array is rebuilt on every load.
     */
    String[] sectionHeaders;
    private SimpleCursorAdapter adapter;
    LogSink listener;
    AdView adView;
    private String searchQuery = "";
    /**
     * doInBackground writes cursor, database and dbHelper on each reload, and onPostExecute reads
     * them.
     */
    private Cursor cursor;
    SQLiteDatabase database;
    DatabaseHelper dbHelper;
    private BroadcastReceiver callReceiver;
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.fragment_call_logs, container, false);
        initAdView(view);
        return view;
    }

    /**
     * Must run before loadAd, which uses adView without checking it.
     */
    public void initAdView(View view) {
        adView = (AdView) view.findViewById(R.id.adView1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroyView() {
        // Unregisters only if registerCallReceiver ran, which happens only when
        // MainActivity.receiverDisabled was false.
        if (callReceiver != null) getActivity().unregisterReceiver(callReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With the receiver enabled, the ad loads only when an adStatusAction broadcast arrives.
        // Otherwise it loads once here.
        if (!MainActivity.receiverDisabled) {
            registerCallReceiver();
        } else {
            loadAd();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are read each time the list shows, so calls made meanwhile appear.
        reloadCursor();
    }

    /**
     * Each call builds a fresh request, and the visibility check is made again every time.
     */
    public void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        // Ads stay hidden while a VPN is active or adMode is 0.
        if (!MainActivity.isVpnActive(getActivity()) && MainActivity.adMode != 0) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Registers on the activity and keeps the receiver in callReceiver so onDestroyView can remove
     * it. Every matching broadcast runs loadAd again.
     */
    public void registerCallReceiver() {
        IntentFilter callFilter = new IntentFilter(MainActivity.adStatusAction);
        callReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadAd();
            }
        };
        getActivity().registerReceiver(callReceiver, callFilter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement LogSink; otherwise attaching fails at once with a
            // ClassCastException.
            listener = (LogSink) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCallRequestListener");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = ((SimpleCursorAdapter) parent.getAdapter()).getCursor();
        // Moves the cursor to the tapped row so column 1, the number, is read from that row.
        cursor.moveToPosition(position);

        // In CHOICE_MODE_MULTIPLE the list has already toggled the tapped row's check before
        // calling this. If no row is still checked, the action mode is closed.
        if (actionMode != null) {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            boolean selected = false;

            // Stops at the first true value. The array can keep false entries for rows that were
            // unchecked, so its size alone does not show that a row is selected.
            for (int i = 0; i < checked.size() && !selected; i++) {
                selected = checked.valueAt(i);
            }

            if (!selected) {
                actionMode.finish();
            }

            // Redraws the rows so getView repaints the selected and unselected backgrounds.
            adapter.notifyDataSetChanged();
        } else {
            listener.onCallRequest(cursor.getString(1));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        MainActivity.updateMenuStatus();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public void reloadCursor() {

        // Each call starts a new task. The task replaces the cursor and adapter and rewires the
        // list.
        new LoadCallLogsTask(this).execute();
    }

    /**
     * columnIndex is the cursor column, using projection order. Returning true means this method
     * has filled the view. Returning false leaves the default SimpleCursorAdapter binding to fill
     * it.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        // A row with no thumbnail gets the placeholder image. Otherwise the default binding loads
        // thumbnail_uri into the view.
        if (columnIndex == 5) {
            if (cursor.getString(5) == null) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                return true;
            }

        }
        // When there is no name, the number is shown in the name view.
        if (columnIndex == 4) {
            if (cursor.getString(4) == null) {
                ((TextView) view).setText(cursor.getString(1));
                return true;
            }
        }
        // When the name is missing, the number view is hidden so the number appears only once. For
        // example, a row with a null name and number 1001 shows 1001 only in the name slot.
        if (columnIndex == 1) {
            if (cursor.getString(4) == null) {
                view.setVisibility(View.GONE);
                return true;
            }
            // A reused row view may have been hidden for a row without a name.
            view.setVisibility(View.VISIBLE);
        }

        // call_type 0 shows the outgoing icon, 1 incoming, 2 missed and 3 disconnected. Any other
        // value leaves the image unchanged, and the method still returns true.
        if (columnIndex == 6) {
            if (cursor.getInt(6) == 0) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_outgoing_holo_dark));
            }
            if (cursor.getInt(6) == 1) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_incoming_holo_dark));
            }
            if (cursor.getInt(6) == 2) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_missed_holo_dark));
            }
            if (cursor.getInt(6) == 3) {
                ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.ic_call_holo_disconnected_dark));
            }
            return true;
        }

        // Missed calls (type 2) show a blank duration.
        if (columnIndex == 3) {
            if (cursor.getInt(6) == 2) {
                ((TextView) view).setText(" ");
                return true;
            }
        }
        // Converts the stored "yyyy-MM-dd HH:mm:ss" text to "MMM dd yyyy, hh:mm:ss a". If parsing
        // fails, the error is logged and true is returned, so the view keeps whatever text it
        // already had.
        if (columnIndex == 2) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date date = inputFormat.parse(cursor.getString(2));
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd yyyy, hh:mm:ss a", Locale.getDefault());
                String newDate = outputFormat.format(date);
                ((TextView) view).setText(newDate);

                return true;
            } catch (Exception e) {
                Logger.log(e.toString());
                return true;
            }

        }

        return false;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Toggles the row's check by hand, because a long-press does not change the check state by
        // itself.
        listView.setItemChecked(position, !listView.isItemChecked(position));

        SparseBooleanArray checked = listView.getCheckedItemPositions();
        boolean selected = false;

        for (int i = 0; i < checked.size() && !selected; i++) {
            selected = checked.valueAt(i);
        }

        // Opens the action mode on the first selection and closes it when the last selection is
        // cleared.
        if (selected) {
            if (actionMode == null) {
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                actionMode = activity.startSupportActionMode(new ContextualActionCallback());
            }
        } else {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        adapter.notifyDataSetChanged();
        // Returning true consumes the long-press, so onItemClick does not also fire for it.
        return true;
    }

    private final class ContextualActionCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu never changes after it is created.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks every row whenever the mode ends, whether by the close button, after a
            // delete or when the last selection is cleared.
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                listView.setItemChecked(i, false);
            }
            // Clears the field only if this is the current mode, so an older mode ending cannot
            // null a newer one.
            if (mode == actionMode) {
                actionMode = null;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.contextual_menu, menu);
            return true;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.cab_action_delete) {
                // The checked ids are captured when the menu item is tapped. The dialog's listener
                // uses this captured array later.
                final long[] checkedIds = listView.getCheckedItemIds();
                final int count = checkedIds.length;

                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (checkedIds.length > 0) {
                                for (long id : checkedIds) {
                                    String[] whereArgs = new String[]{String.valueOf(id)};
                                    // Deletes one row for each checked _id, passed as a bound
                                    // argument.
                                    database.delete("call_logs", "_id LIKE ?", whereArgs);

                                }
                            }
                            // Reloads the list first. mode.finish then triggers
                            // onDestroyActionMode, which unchecks all rows.
                            CallLogFragment.this.reloadCursor();
                            // A count below 2 gives the singular form: 0 or 1 gives "1 record
                            // deleted", and 3 gives "3 records deleted".
                            String deletedCountString = (count < 2)
                                    ? count + " record deleted"
                                    : count + " records deleted";
                            mode.finish();
                            Toast.makeText(getActivity().getApplicationContext(), deletedCountString, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                String confirmation = (count < 2) ? "Delete " + count + " record?" : "Delete " + count + " records?";
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(confirmation)
                        .setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener)
                        .setTitle("Delete?").setIcon(R.drawable.ic_menu_delete);
                builder.show();
                return true;
            } else if (item.getItemId() == R.id.cab_action_select_all) {
                boolean selected;
                // The checkable item is toggled by hand, and its icon is swapped to match the new
                // state.
                item.setChecked(!item.isChecked());
                if (item.isChecked()) {
                    item.setIcon(getResources().getDrawable(R.drawable.checked_checkbox));
                    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                        listView.setItemChecked(i, true);
                    }
                    selected = true;
                } else {
                    item.setIcon(getResources().getDrawable(R.drawable.unchecked_checkbox));
                    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                        listView.setItemChecked(i, false);
                    }
                    selected = false;
                }
                // Checking all rows keeps the mode open or opens it. Unchecking all rows closes
                // it.
                if (selected) {
                    if (actionMode == null) {
                        AppCompatActivity activity = (AppCompatActivity) getActivity();
                        actionMode = activity.startSupportActionMode(new ContextualActionCallback());
                    }
                } else {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                }
                return true;
            }
            return false;
        }
    }
    /**
     * An inner class, so it writes the fragment's fields directly. fragment is this same fragment,
     * passed in to act as binder and listeners.
     */
    class LoadCallLogsTask extends AsyncTask<Void, Void, Void> {
        CallLogFragment fragment;

        LoadCallLogsTask(CallLogFragment fragmentCalllog) {
            fragment=fragmentCalllog;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and opens a new helper and database on each load.
            dbHelper = new DatabaseHelper(getActivity());
            database = dbHelper.getReadableDatabase();
            // Sorted newest first; the section-header scan depends on this order.
            cursor = database.query("call_logs", projection, null, null, null, null, "date_time DESC");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The list is found through the activity's views, so the fragment's layout must
            // already be attached.
            listView = (ListView) getActivity().findViewById(R.id.call_log_list);
            adapter = new SimpleCursorAdapter(getActivity(), R.layout.call_log_list_item, cursor, fromColumns, toViewIds, 0) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    // The background is set on every getView call because row views are reused,
                    // and a reused view could otherwise keep another row's selected look.
                    if (listView.isItemChecked(position)) {
                        view.setBackgroundDrawable(CallLogFragment.this.getActivity().getResources().getDrawable(R.drawable.contact_item_selected));
                    } else {
                        view.setBackgroundDrawable(CallLogFragment.this.getActivity().getResources().getDrawable(R.drawable.contact_item_background));
                    }

                    try {
                        // The header label is shown only at positions that have a section header.
                        TextView headerText = (TextView) view.findViewById(R.id.call_log_header);
                        if (!TextUtils.isEmpty(sectionHeaders[position])) {
                            headerText.setVisibility(View.VISIBLE);
                            headerText.setText(sectionHeaders[position]);
                        } else {
                            headerText.setVisibility(View.GONE);
                        }

                    } catch (Exception e) {
                        Logger.logError(e.getStackTrace().toString());
                    }

                    return view;
                }

            };
            try {
                // Parses only the date prefix of date_time, so rowDate is midnight of the call's
                // day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                Date now = new Date();
                boolean isToday = false;
                boolean isYesterday = false;
                boolean isThisWeek = false;
                boolean isThisMonth = false;
                cursor.moveToPosition(-1);
                sectionHeaders = new String[cursor.getCount()];
                // Only the first entry of each time bucket gets a section header
                while (cursor.moveToNext()) {
                    Date rowDate = dateFormat.parse(cursor.getString(2));
                    long difference = now.getTime() - rowDate.getTime();

                    // The day count is rounded down from elapsed milliseconds. At 15:00 a call
                    // made today gives 15 hours, which is 0 days ("Today"). A call made yesterday
                    // gives 39 hours, which is 1 day ("Yesterday").
                    long days = TimeUnit.DAYS.convert(difference, TimeUnit.MILLISECONDS);
                    // Each flag lets only the first, and therefore newest, row of its bucket get a
                    // label.
                    if (!isToday && days == 0) {
                        sectionHeaders[cursor.getPosition()] = "Today";
                        isToday = true;
                        continue;
                    }
                    if (!isYesterday && days == 1) {
                        sectionHeaders[cursor.getPosition()] = "Yesterday";
                        isYesterday = true;
                        continue;
                    }
                    if (!isThisWeek && days > 1 && days <= 7) {

                        sectionHeaders[cursor.getPosition()] = "Last Week";
                        isThisWeek = true;
                        continue;
                    }
                    // Rows 30 or more days old get no header.
                    if (!isThisMonth && days > 7 && days < 30) {
                        sectionHeaders[cursor.getPosition()] = "Last Month";
                        isThisMonth = true;
                    }

                }
                // Leaves the cursor on its first row before the adapter starts using it.
                cursor.moveToFirst();
                adapter.setViewBinder(fragment);
                // Multiple choice mode keeps track of the checked positions used by selection and
                // deletion.
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(fragment);
                listView.setOnItemLongClickListener(fragment);

            } catch (Exception e) {
                Logger.logError(e.getStackTrace().toString());
            }
        }

    }

}
