/*
 * Shows a searchable list of phone numbers from the contacts provider and hands the number of a
 * tapped row to the hosting activity's LogSink. The filter text comes from the newInstance
 * argument, from a search intent on the activity, or from the action-bar SearchView. Each change
 * restarts loader 0, whose onCreateLoader turns searchString into a LIKE pattern. onLoadFinished
 * copies the result into a MatrixCursor without adjacent repeated numbers and swaps it into the
 * SimpleCursorAdapter, and setViewValue supplies a placeholder photo. The AdView loads at once, or
 * when the adStatusAction broadcast arrives, depending on MainActivity.receiverDisabled.
 */
package com.app.homecall;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Objects;

/**
 * Lists phone numbers from the contacts provider, filtered by searchString, and passes the number
 * of a tapped row to callRequestListener.onCallRequest. The hosting activity must implement LogSink, or
 * onAttach throws.
 */
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder {
    /**
     * Column names the adapter reads for each row, matched by position to toViewIds: name, number
     * and photo. The photo column is the thumbnail URI from Honeycomb on and the photo id before
     * it, the same choice as the last projection column.
     */
    @SuppressLint("InlinedApi")
    private static final String[] fromColumns = {
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            (Build.VERSION.SDK_INT
                    >= Build.VERSION_CODES.HONEYCOMB) ?
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI :
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID
    };
    /*
     * Defines an array that contains resource ids for the layout views
     * that get the Cursor column contents.
     */
    private static final int[] toViewIds = {
            R.id.contact_name,
            R.id.contact_number,
            R.id.contact_thumbnail};
    /**
     * Columns queried, and also the column names of the MatrixCursor built in onLoadFinished, so
     * the indexes used there, in onItemClick and in setViewValue depend on this order: 0 _ID, 1
     * LOOKUP_KEY, 2 display name, 3 number, 4 photo.
     */
    @SuppressLint("InlinedApi")
    private static final String[] projection = {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
            (Build.VERSION.SDK_INT
                    < Build.VERSION_CODES.HONEYCOMB) ?
                    ContactsContract.CommonDataKinds.Phone.PHOTO_ID :
                    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI};
    /**
     * Matches contacts by display name through a single placeholder, filled from selectionArgs in
     * onCreateLoader.
     */
    @SuppressLint("InlinedApi")
    private static final String selection =
            (Build.VERSION.SDK_INT >=
                    Build.VERSION_CODES.HONEYCOMB) ?
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " LIKE ?" :
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
    /**
     * Current filter text: set from the arguments in onCreate, replaced by a search intent in
     * onCreateView, and updated by each SearchView edit.
     */
    private String searchString = "";
    /**
     * One-element array reused for the selection placeholder; onCreateLoader overwrites element 0
     * on every query.
     */
    private String[] selectionArgs = {""};
    private SimpleCursorAdapter adapter;
    ListView listView;
    /**
     * Row id and lookup key of the last tapped row, stored by onItemClick.
     */
    long contactId;
    String lookupKey;
    private BroadcastReceiver contactsReceiver;
    /**
     * The hosting activity, cast in onAttach; it receives the tapped number.
     */
    LogSink callRequestListener;
    AdView adView;

    SearchView searchView;

    /**
     * Stores searchString in the arguments so that onCreate can read it back, including after the
     * system recreates the fragment.
     */
    public static ContactsFragment newInstance(String searchString) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString("searchString", searchString);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * restartLoader, unlike initLoader, discards the current loader so that onCreateLoader runs
     * again and picks up the new searchString.
     */
    private void reloadContacts() {
        // Without the contacts permission there is nothing to query.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        // contactsReceiver is set only by registerAdReceiver; when the ad was loaded directly it
        // stays null and nothing is unregistered.
        if (contactsReceiver != null) {
            getActivity().unregisterReceiver(contactsReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_contacts, container, false);

        // onCreate has already taken searchString from the arguments; a search intent on the
        // activity overrides it.
        Intent currentIntent = getActivity().getIntent();
        if (Intent.ACTION_SEARCH.equals(currentIntent.getAction())) {
            searchString = currentIntent.getStringExtra(SearchManager.QUERY);

        }

        // The extra or the argument may be null. The empty string becomes the pattern %% in
        // onCreateLoader, which matches every entry with a non-null name.
        if (searchString == null) {
            searchString = "";
        }

        // Request code 0 is the code onRequestPermissionsResult handles. The loader starts only
        // once the permission is present, either here or in that callback.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
        } else {

            getLoaderManager().initLoader(0, null, this);

        }
        // Gets ListView from the fragment layout
        listView = (ListView) view.findViewById(R.id.contact_list);
        // Created without a cursor; rows appear when onLoadFinished swaps one in.
        adapter = new SimpleCursorAdapter(

                getActivity(), // context
                R.layout.contact_list_item, // row layout
                null, // no Cursor
                fromColumns,
                toViewIds,
                0 // flags
        );
        // Lets setViewValue handle the photo column before the adapter's default binding.
        adapter.setViewBinder(this);
        // Sets the adapter for the view
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);


        setupAdView(view);
        return view;

    }

    /**
     * The loader id and bundle are unused; every query input comes from fields. Example:
     * searchString ann makes selectionArgs[0] %ann%, so the selection reads DISPLAY_NAME_PRIMARY
     * LIKE '%ann%'.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {


        // Queries the phone numbers whose contact name contains the search string,
        // sorted by name without regard to case.
        selectionArgs[0] = "%" + searchString + "%";
        // Starts the query
        return new CursorLoader(
                getActivity(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                ((Build.VERSION.SDK_INT
                        >= Build.VERSION_CODES.HONEYCOMB) ?
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY :
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) + " COLLATE NOCASE"
        );

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // An empty grantResults means the request was interrupted; it is treated like a
                // denial and the list is hidden.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLoaderManager().initLoader(0, null, this);
                } else
                    listView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a LogSink fails here, at attach time, instead of at the first tap.
        try {
            callRequestListener = (LogSink) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnCallRequestListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Binds the activity's searchable configuration to the SearchView. The listener below
        // returns true for both callbacks, so each typed or submitted text is handled here by
        // reloading the list.
        final SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);


        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getActivity().getComponentName()));

        searchView.setIconifiedByDefault(false); // Do not iconify the widget
        searchItem.setVisible(true);
        searchView.setQueryHint(getActivity().getResources().getString(R.string.contact_search_hint));
        // search_src_text is the SearchView's inner text field; its hint is made white.
        TextView searchEditText = (TextView) searchView.findViewById(R.id.search_src_text);
        searchEditText.setHintTextColor(Color.WHITE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchString = query;
                reloadContacts();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchString = newText;
                reloadContacts();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When receiverDisabled is false, the ad waits for the adStatusAction broadcast; otherwise
        // it loads immediately.
        if (!MainActivity.receiverDisabled) {
            // The receiver registered here is unregistered in onDestroyView.
            registerAdReceiver();
        } else
            loadAd();


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        /*
         * Clears out the adapter's reference to the Cursor.
         */
        adapter.swapCursor(null);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        /*
         * Copies the query results into the adapter, skipping rows whose number
         * repeats the previous row, causing the ListView fronting this adapter to re-display
         */
        try {
            // The adapter gets this copy rather than the loader's cursor. The copy keeps the
            // projection's column names, so fromColumns still resolve against it.
            MatrixCursor matrixCursor = new MatrixCursor(projection);
            String previousNumber = "";
            if (cursor.moveToFirst()) {

                do {
                    // Index 3 is NUMBER. Since rows are sorted by name, only adjacent repeats are
                    // dropped: numbers A, A, B give A, B, but A, B, A keep all three. A null
                    // number counts as one more value.
                    String number = cursor.getString(3);
                    if (!Objects.equals(number, previousNumber)) {
                        matrixCursor.addRow(new Object[]{cursor.getString(
                                0),
                                cursor.getString(
                                        1),
                                cursor.getString(2), cursor.getString(3), cursor.getString(4)});
                    }
                    previousNumber = number;
                } while (cursor.moveToNext());
            }
            // swapCursor replaces the adapter's data and the list redraws. An exception anywhere
            // above leaves the old rows in place.
            adapter.swapCursor(matrixCursor);
        } catch (Exception e) {

        }
    }

    /**
     * Column 4 is the photo column. A null value shows the empty_contacts drawable and returns
     * true to skip default binding. Any other value or column returns false, so
     * SimpleCursorAdapter binds it itself; for an ImageView it treats the string as a resource id
     * or a URI.
     */
    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

        switch (columnIndex) {
            case 4:
                String photoStr = cursor.getString(4);
                if (photoStr == null) {

                    ((ImageView) view).setImageDrawable(getResources().getDrawable(R.drawable.empty_contacts));
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments from newInstance supply the initial filter. setHasOptionsMenu makes
        // onCreateOptionsMenu run for this fragment.
        if (getArguments() != null) {
            searchString = getArguments().getString("searchString");
        }
        setHasOptionsMenu(true);
    }

    /**
     * Only looks up the AdView; nothing loads until loadAd runs.
     */
    public void setupAdView(View view) {


        adView = (AdView) view.findViewById(R.id.adView1);

    }

    /**
     * The list's adapter holds the MatrixCursor copy, so itemPos indexes its deduplicated rows.
     * Its column 0 is stored as a string and read back here as a long.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int itemPos, long itemId) {
        SimpleCursorAdapter simpleCursor = (SimpleCursorAdapter) adapter.getAdapter();
        Cursor cursor = simpleCursor.getCursor();
        cursor.moveToPosition(itemPos);
        contactId = cursor.getLong(0);
        lookupKey = cursor.getString(1);

        String number = cursor.getString(3);
        callRequestListener.onCallRequest(number);
    }

    /**
     * Shows the ad only when no VPN is active and adMode is non-zero, and hides it otherwise.
     */
    public void loadAd() {
        // A new request is built on each call, but it is loaded only when adView is made visible.
        AdRequest adRequest = new AdRequest.Builder().build();
        if (!MainActivity.isVpnActive(getActivity()) && MainActivity.adMode != 0) {
            adView.setVisibility(View.VISIBLE);
            adView.loadAd(adRequest);

        } else
            adView.setVisibility(View.GONE);
    }

    /**
     * Each adStatusAction broadcast runs loadAd again, so the ad appears or hides as the VPN state
     * or adMode changes.
     */
    public void registerAdReceiver() {
        IntentFilter adStatusIntentFilter = new IntentFilter(MainActivity.adStatusAction);
        contactsReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                loadAd();

            }
        };
        getActivity().registerReceiver(contactsReceiver, adStatusIntentFilter);

    }

}
