/*
 * Keeps one shared SQLite database for the app and builds or migrates its schema. Callers get the
 * database through getDB, which lazily creates a single helper bound to the application context.
 * Fresh installs run every statement in the DDL string array. Upgrades walk one version step at a
 * time, mostly running a per-version string array of SQL, with one step built in code. Any step
 * without a matching case drops all user tables and rebuilds from the DDL array.
 */
package uk.co.beldanor.lib.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Calendar;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.AmberLog;

public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DataBase";
    public static final String DATABASE_NAME = "amber.sqlite";
    /**
     * Lazily set by getDB; volatile so a thread outside the lock never sees a partly built helper.
     */
    private static volatile DataBaseHelper sInstance = null;
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade; the new number needs its own case there,
     * or the default branch wipes and rebuilds every table.
     */
    private static final int DATABASE_VERSION = 26;

    public static final String TABLE_CARDS = "cards";
    public static final String TABLE_LOCATIONS = "location";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_ACTIVE_BOOKING = "active_booking";

    public static final String TABLE_MESSAGE_HISTORY = "message_history";
    public static final String TABLE_VEHICLE_TYPE = "vehicleType";

    /**
     * Used only by the version 6 upgrade step; IF NOT EXISTS lets it run even if the table is
     * already there.
     */
    final static String CREATE_ACTIVE_BOOKING_SQL =
            "CREATE TABLE IF NOT EXISTS active_booking  (" +
                    "    " +
                    "\"_id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,\n" +
                    "    \"id_history\" INTEGER NOT NULL,\n" +
                    "    \"bookingTime\" TEXT" +
                    ");";

    /**
     * Ends in an open comparison, so the caller must append a cutoff time in epoch milliseconds
     * before executing it.
     */
    final static String FILL_ACTIVE_BOOKING_SQL = "INSERT INTO active_booking (id_history, bookingTime ) " +
            "SELECT _id, bookingTime " +
            "FROM history t " +
            "WHERE t.isCanceled=0 AND t.bookingTime >=";


    /**
     * Double-checked locking, so concurrent first calls still build only one helper. Each call
     * asks for the writable database, and SQLiteOpenHelper reuses the connection it already
     * opened.
     */
    public static SQLiteDatabase getDB() {
        if (sInstance == null) {
            synchronized (DataBaseHelper.class) {
                if (sInstance == null) {
                    sInstance = new DataBaseHelper();
                }
            }
        }
        return sInstance.getWritableDatabase();
    }

    private DataBaseHelper() {
        // Uses the application context, which the static singleton can hold without tying itself
        // to any activity.
        super(AmberApp.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Runs the statements in array order, so a table must come before anything in the array that
     * refers to it.
     */
    private void createTables(SQLiteDatabase db) {
        String[] DDL = AmberApp.getInstance().getResources().getStringArray(R.array.DDL);
        for (String sql : DDL) {
            db.execSQL(sql);
        }
    }

    /**
     * Lists every table in sqlite_master except SQLite's own sequence table and Android's metadata
     * table, then drops each one by name.
     */
    private void deleteTables(SQLiteDatabase db) {
        Cursor cur = db.query("sqlite_master", new String[]{"name"}, "type = ? AND NOT name = ? AND NOT name = ?", new String[]{"table", "sqlite_sequence", "android_metadata"}, null, null, null);
        while (cur.moveToNext()) {
            AmberLog.i(TAG, "Deleted Table: " + cur.getString(0));
            db.execSQL("DROP TABLE " + cur.getString(0));
        }
        cur.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from " + oldVersion + " to " + newVersion + " version");
        // Applies each step in turn, so going from 22 to 26 runs steps 23, 24, 25 and 26 in that
        // order.
        for (int ver = oldVersion + 1; ver <= newVersion; ver++) {
            switch (ver) {

                case 2: {
                    Log.i(TAG, "Executing script for upgrading DB to version 2");
                    runSqlScript(db, R.array.upgrade_2);
                    break;
                }
                case 3: {
                    Log.i(TAG, "Executing script for upgrading DB to version 3");
                    runSqlScript(db, R.array.upgrade_3);
                    break;
                }

                case 4: {
                    Log.i(TAG, "Executing script for upgrading DB to version 4");
                    runSqlScript(db, R.array.upgrade_4);
                    break;
                }

                case 5: {
                    Log.i(TAG, "Executing script for upgrading DB to version 5");
                    runSqlScript(db, R.array.upgrade_5);
                    break;
                }
                case 6: {
                    Log.i(TAG, "Executing script for upgrading DB to version 6");
                    db.execSQL(CREATE_ACTIVE_BOOKING_SQL);
                    // Cutoff is now minus 75 minutes in epoch milliseconds. For example, if now is
                    // 1,000,000,000 ms, the cutoff is 1,000,000,000 − 4,500,000 = 995,500,000.
                    // Only history rows that are not cancelled and have bookingTime at or after
                    // that value are copied into active_booking.
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.MINUTE, -75);
                    db.execSQL(FILL_ACTIVE_BOOKING_SQL + String.valueOf(cal.getTimeInMillis()));
                    break;
                }
                case 7: {
                    Log.i(TAG, "Executing script for upgrading DB to version 7");
                    runSqlScript(db, R.array.upgrade_7);
                    break;
                }

                case 8: {
                    Log.i(TAG, "Executing script for upgrading DB to version 8");
                    runSqlScript(db, R.array.upgrade_8);
                    break;
                }

                case 9: {
                    Log.i(TAG, "Executing script for upgrading DB to version 9");
                    runSqlScript(db, R.array.upgrade_9);
                    break;
                }

                case 10: {
                    Log.i(TAG, "Executing script for upgrading DB to version 10");
                    runSqlScript(db, R.array.upgrade_10);
                    break;
                }

                case 11: {
                    Log.i(TAG, "Executing script for upgrading DB to version 11");
                    runSqlScript(db, R.array.upgrade_11);
                    break;
                }

                case 12: {
                    Log.i(TAG, "Executing script for upgrading DB to version 12");
                    runSqlScript(db, R.array.upgrade_12);
                    break;
                }

                case 13: {
                    Log.i(TAG, "Executing script for upgrading DB to version 13");
                    runSqlScript(db, R.array.upgrade_13);
                    break;
                }

                case 14: {
                    Log.i(TAG, "Executing script for upgrading DB to version 14");
                    runSqlScript(db, R.array.upgrade_14);
                    break;
                }

                case 15: {
                    Log.i(TAG, "Executing script for upgrading DB to version 15");
                    runSqlScript(db, R.array.upgrade_15);
                    break;
                }

                case 16: {
                    Log.i(TAG, "Executing script for upgrading DB to version 16");
                    runSqlScript(db, R.array.upgrade_16);
                    break;
                }

                case 17: {
                    Log.i(TAG, "Executing script for upgrading DB to version 17");
                    runSqlScript(db, R.array.upgrade_17);
                    break;
                }
                case 18: {
                    Log.i(TAG, "Executing script for upgrading DB to version 18");
                    runSqlScript(db, R.array.upgrade_18);
                    break;
                }
                case 19: {
                    Log.i(TAG, "Executing script for upgrading DB to version 19");
                    runSqlScript(db, R.array.upgrade_19);
                    break;
                }
                case 20: {
                    Log.i(TAG, "Executing script for upgrading DB to version 20");
                    runSqlScript(db, R.array.upgrade_20);
                    break;
                }
                case 21: {
                    Log.i(TAG, "Executing script for upgrading DB to version 21");
                    runSqlScript(db, R.array.upgrade_21);
                    break;
                }
                case 22: {
                    Log.i(TAG, "Executing script for upgrading DB to version 22");
                    runSqlScript(db, R.array.upgrade_22);
                    break;
                }
                case 23: {
                    Log.i(TAG, "Executing script for upgrading DB to version 23");
                    break;
                }
                case 24: {
                    Log.i(TAG, "Executing script to create vehicle_type table");
                    runSqlScript(db, R.array.upgrade_24);
                    break;
                }
                case 25: {
                    Log.i(TAG, "Executing script to add vehicle_type to history table");
                    runSqlScript(db, R.array.upgrade_25);
                    break;
                }
                case 26: {
                    Log.i(TAG, "Executing script to add title and action to push_history");
                    runSqlScript(db, R.array.upgrade_26);
                    break;
                }

                // Reached for any step number without a case, such as 27 if DATABASE_VERSION were
                // raised alone. It wipes everything and returns, so no later step in the loop
                // runs.
                default: {
                    Log.i(TAG, "Upgrading DB to default state");
                    deleteTables(db);
                    createTables(db);
                    return;
                }

            }
        }
    }

    /**
     * Runs each entry of the string-array resource as a separate execSQL call, because execSQL
     * runs a single statement.
     */
    private void runSqlScript(SQLiteDatabase db, int resource) {
        String[] scriptLnes = AmberApp.getInstance().getResources().getStringArray(resource);
        for (String line : scriptLnes) {
            db.execSQL(line);
        }
    }

}
