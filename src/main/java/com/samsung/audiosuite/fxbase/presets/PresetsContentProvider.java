/*
 * Content provider over the single presets table, whose database helper comes from
 * Presets.createOpenHelper in onCreate. Queries, inserts, updates and deletes all go to
 * Presets.TABLE whatever the URI path. Each write notifies the URI, so cursors returned by query,
 * which register on that URI, are told of the change.
 */
package com.samsung.audiosuite.fxbase.presets;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves an effect's named presets: rows of {@link Presets#NAME} and {@link Presets#PRESET}
 */
public class PresetsContentProvider extends ContentProvider {

    private final Presets presets;
    private SQLiteOpenHelper helper;

    public PresetsContentProvider(Presets presets) {
        this.presets = presets;
    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the database is opened, and the table
        // created, on the first query or write.
        helper = presets.createOpenHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final Cursor cursor = helper.getReadableDatabase().query(Presets.TABLE, projection, selection,
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * @return the new row's URI, or null when the name is taken
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, for example a second row with a name
        // already taken under the UNIQUE constraint.
        final long id = helper.getWritableDatabase().insert(Presets.TABLE, null, values);
        if (id == -1) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int count = helper.getWritableDatabase().delete(Presets.TABLE, selection, selectionArgs);
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int count = helper.getWritableDatabase().update(Presets.TABLE, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
