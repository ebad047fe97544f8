package com.samsung.audiosuite.fxbase.presets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Named presets of an effect, stored in the effect's database and served by its
 * {@link PresetsContentProvider} under the authority "&lt;package&gt;.presets".
 */
public class Presets {
    public static final String TABLE = "presets";
    public static final String NAME = "name";
    public static final String PRESET = "preset";
    /**
     * Name of the preset loaded when an instance has no stored one
     */
    public static final String DEFAULT_NAME = "default";

    private final String packageName;
    private final String label;

    public Presets(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public Uri getUri() {
        return Uri.parse("content://" + packageName + ".presets/" + TABLE);
    }

    SQLiteOpenHelper createOpenHelper(Context context) {
        // Schema version 1, with one database file per label, such as "synth_presets.db" for label
        // "synth".
        return new SQLiteOpenHelper(context, label + "_presets.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Because NAME is UNIQUE, inserting a name that already exists fails, and the
                // provider's insert returns null.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + NAME + " TEXT NOT NULL UNIQUE, " + PRESET + " TEXT NOT NULL)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * @return the preset stored under {@link #DEFAULT_NAME}, or null
     */
    public String getDefaultPreset(Context context) {
        // Queries through the content resolver, so the lookup goes through the provider.
        // Try-with-resources closes the cursor, and a null cursor is allowed.
        try (Cursor cursor = context.getContentResolver().query(getUri(), new String[] {PRESET},
                NAME + " = ?", new String[] {DEFAULT_NAME}, null)) {
            // Reads the first row only; UNIQUE names mean there is at most one.
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
