package uk.co.beldanor.lib.db;

import android.database.Cursor;

/**
 * Reads a column of the cursor's current row by name.
 */
public final class DbUtils {

    private DbUtils() {
        throw new AssertionError("Instantiating utility class.");
    }

    public static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * True for any non-zero value of an integer column.
     */
    public static boolean getBoolean(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column)) != 0;
    }
}
