/*
 * Serves contact rows from a static list. install fills the list and registers the provider for
 * the contacts authority. Each query checks READ_CONTACTS, picks rows by exact number on a
 * phone_lookup path or otherwise by name substring, and fills only the requested columns. A
 * refused query sets deniedQuery, which tests read to prove the app never asked.
 */
package com.app.homecall;

import android.Manifest;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts provider for tests: phone rows {name, number}, answered by number lookup and by
 * name filter, sorted by name. As the real one, it refuses a caller without READ_CONTACTS.
 */
public class FakeContacts extends ContentProvider {
    /**
     * Static, so install and every provider instance see the same rows; install clears it first.
     */
    static final List<String[]> rows = new ArrayList<>();
    /**
     * Volatile because a query may run on a thread other than the test's.
     */
    static volatile boolean deniedQuery;

    static void install(String[]... contacts) {
        rows.clear();
        deniedQuery = false;
        for (String[] contact : contacts)
            rows.add(contact);
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            deniedQuery = true;
            throw new SecurityException("READ_CONTACTS");
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        boolean lookup = uri.getPath().startsWith("/phone_lookup");
        // The name filter is the first selection argument with % removed and lowercased: "%ann%"
        // becomes "ann", which matches both Ann and Joanna.
        String filter = lookup ? uri.getLastPathSegment() : args[0].replace("%", "").toLowerCase();
        // Sorted by name ignoring case; the sort is stable, so equal names keep install order.
        rows.stream().sorted((a, b) -> a[0].compareToIgnoreCase(b[0])).forEach(row -> {
            if (!(lookup ? row[1].equals(filter) : row[0].toLowerCase().contains(filter)))
                return;
            MatrixCursor.RowBuilder builder = cursor.newRow();
            // _id is the row's 1-based install position; indexOf compares arrays by identity, so
            // two equal Ann rows still get different ids. Columns not handled here come back null.
            for (String column : projection)
                builder.add(column.equals("_id") ? rows.indexOf(row) + 1 : column.equals("lookup") ? "key" + row[1]
                        : column.equals("display_name") ? row[0] : column.equals("data1") || column.equals("number") ? row[1] : null);
        });
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
