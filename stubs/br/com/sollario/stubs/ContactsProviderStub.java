/*
 * Holds inserted phone rows in an in-memory SQLite table for queries; update and delete change
 * nothing and return 0, unlike the host's contacts provider.
 */
package br.com.sollario.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's contacts provider, part of the host, which Robolectric lacks. It keeps
 * phone rows (contact_id, display_name, number) that a test inserts through it, in an in-memory
 * SQLite table, and answers queries with the projection, selection and sort order asked for.
 * Tests register it under ContactsContract.AUTHORITY.
 */
public class ContactsProviderStub extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (contact_id TEXT, display_name TEXT, data1 TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(db.insert("phones", null, values)));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
