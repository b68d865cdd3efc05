/*
 * Static SQLite access for the app's local store: saved pickup locations, the booking history with
 * its short-lived active_booking index, push message history, payment cards and vehicle types.
 * Every method fetches the database from DataBaseHelper.getDB() and reads or writes it directly,
 * with no caching between calls. Locations carry a usage count that drives ranking and pruning:
 * addOrUpdateLocation bumps or inserts rows, and both getNewCounter and tryCleanDB derive their
 * values from getMinCounter. A booking should be inserted only after its location has an _id. Each
 * change to active bookings is announced with a local broadcast so listeners can query again.
 */
package uk.co.beldanor.lib.db;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.db.entities.VehicleType;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.fcm.enums.PushAction;
import uk.co.beldanor.lib.registration.userprofile.api.model.Address;

/**
 * Holds no state of its own; all shared state is the database returned by DataBaseHelper.getDB().
 */
public final class AmberDataHelper {

    /**
     * Public so callers can log under the same tag; every Timber call here uses it.
     */
    public static final String TAG = "AmberDataHelper";
    /**
     * Number of highest-count locations that getMinCounter treats as protected; the count of the
     * next row down sets the pruning threshold.
     */
    private static final int MAX_ROWS = 5;

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get it,
     * after each insert into or delete from active_booking.
     */
    public static final String ACTION_ACTIVE_BOOKING_CHANGED = "uk.co.beldanor.lib.active_booking_changed";

    /**
     * Throwing here also blocks creation through reflection, not just through a normal call.
     */
    private AmberDataHelper() {
        throw new AssertionError("Initializing utility class");
    }

    /**
     * Leaves place._id set in both branches: tryUpdateLocation copies the matched row id, and
     * insertNewLocation copies the new one. insertBookingItem depends on this.
     */
    public static void addOrUpdateLocation(LocationDetails place) {
        if (!tryUpdateLocation(place)) {
            insertNewLocation(place);
        }
    }

    /**
     * Returns null when no row has this id; the cursor is closed on both paths.
     */
    @Nullable
    public static LocationDetails getPlaceFromDatabase(long id) {
        LocationDetails place = new LocationDetails();

        SQLiteDatabase db = DataBaseHelper.getDB();

        Cursor cursor = db.query("location", null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);

        if (cursor.moveToFirst()) {
            place._id = cursor.getLong(cursor.getColumnIndex("_id"));
            place.bookPickupId = cursor.getLong(cursor.getColumnIndex("bookPickupId"));
            place.bookPostCodeTaxiCompanyId = cursor.getLong(cursor.getColumnIndex("bookPostCodeTaxiCompanyId"));
            place.teleAtlasId = cursor.getLong(cursor.getColumnIndex("teleAtlasId"));
            place.house = cursor.getString(cursor.getColumnIndex("house"));
            place.description = cursor.getString(cursor.getColumnIndex("description"));
            place.count = cursor.getInt(cursor.getColumnIndex("count"));
            place.lastUsed = cursor.getString(cursor.getColumnIndex("lastUsed"));
            place.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            place.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            // The flag is read as a SQLite integer, so only the value 1 counts as true.
            place.houseRequired = cursor.getInt(cursor.getColumnIndex("houseRequired")) == 1;
        } else {
            cursor.close();
            return null;
        }

        cursor.close();
        return place;
    }

    /**
     * The coordinates are bound as the strings "0", so a row matches only when its stored values
     * compare equal to those strings; the caller owns the returned cursor and must close it.
     */
    public static Cursor getOldLocations() {
        SQLiteDatabase db = DataBaseHelper.getDB();

        return db.query("location", null, "latitude = ? AND longitude = ?",
                new String[]{"0", "0"}, null, null, null);
    }

    /**
     * Returns the number of rows removed, 0 when the id is unknown.
     */
    public static int deleteLocationFromDataBase(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.delete("location", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Returns the number of rows removed, 0 when the id is unknown.
     */
    public static int deleteCardFromDataBase(long id) {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.delete("cards", "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * If there are less than 5 rows in db - no cleaning
     */
    public static int tryCleanDB() {
        // With five or fewer locations this is 0 and "count < 0" removes nothing. Example with
        // counts 9, 7, 7, 5, 4, 3, 1: the sixth row down has count 3, so only the row with count 1
        // is deleted, and rows tied at the threshold stay.
        long minCount = getMinCounter();

        SQLiteDatabase db = DataBaseHelper.getDB();

        return db.delete("location", "count < ?", new String[]{String.valueOf(minCount)});
    }

    /**
     * An empty array returns before the wipe, so the existing locations are kept rather than
     * cleared.
     */
    public static void updateLocationsFromJson(JSONArray locationList) {
        if (locationList.length() == 0)
            return;

        // All location rows are deleted before the import, so the table ends up holding only the
        // locations from this array.
        forceCleanDataBase();

        for (int i = 0; i < locationList.length(); i++) {

            // A malformed element is logged and skipped; the elements after it are still saved.
            try {
                saveLocation(locationList.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the same instance after setting its row id, which is -1 if SQLiteDatabase.insert
     * fails.
     */
    public static NotificationMessage insertMessage(NotificationMessage message) {

        ContentValues values = new ContentValues();

        values.put("car", message.getCar());
        values.put("number_plate_label", message.getNumberPlate());
        values.put("message", message.getMessage());
        values.put("amount", message.getAmount());
        values.put("cardId", message.getCardId());
        // Stored as milliseconds at the moment of insertion, not a time taken from the message.
        values.put("received_time", Calendar.getInstance().getTimeInMillis());
        values.put("title", message.getTitle());
        values.put("booking_reference", message.getBookingReference());
        int action;
        // getType() or getAction() may return null; the NullPointerException catch turns either
        // case into SHOW_MESSAGE.
        try {
            action = message.getType().getAction().ordinal();
        } catch (NullPointerException e) {
            action = PushAction.SHOW_MESSAGE.ordinal();
        }
        // The enum ordinal is stored, so reordering PushAction constants would change the meaning
        // of rows already saved.
        values.put("pushAction", action);

        SQLiteDatabase db = DataBaseHelper.getDB();
        message.setDbId(db.insert("message_history", null, values));

        Timber.tag(TAG).i("Inserted NotificationMessage: " + message);

        return message;
    }

    /**
     * Returns the number of rows changed, widened from int; 0 means no message had this id.
     */
    public static long updateMessageAsRead(long messageId) {

        ContentValues values = new ContentValues();
        values.put("is_read", true);

        SQLiteDatabase db = DataBaseHelper.getDB();
        int rowsUpdated = db.update("message_history", values, "_id = ?", new String[]{String.valueOf(messageId)});

        Timber.tag(TAG).i(rowsUpdated + " NotificationMessages were updated to read.");

        return rowsUpdated;
    }

    /**
     * Returns the number of rows removed, widened from int.
     */
    public static long deleteMessage(long messageId) {

        SQLiteDatabase db = DataBaseHelper.getDB();
        int rowsDeleted = db.delete("message_history", "_id = ?", new String[]{String.valueOf(messageId)});

        Timber.tag(TAG).i(rowsDeleted + " NotificationMessages were deleted.");

        return rowsDeleted;
    }

    /**
     * Saves a booking into the history and registers it as an active booking.
     *
     * @param booking {@link Booking} instance to be saved into the database.
     */
    public static void insertBookingItem(Booking booking, LocationDetails place) {

        ContentValues values = new ContentValues();

        values.put("address", booking.address);
        values.put("postCode", booking.postCode);
        values.put("reference", booking.reference);
        values.put("bookCustomerReference", booking.bookCustomerReference);
        values.put("vehicleRegistration", booking.vehicleRegistration);
        values.put("isCanceled", booking.isCanceled);
        values.put("numberOfPassengers", booking.numberOfPassengers);
        // Coordinates are stored as String.valueOf text so the LIKE join in getActiveBookings can
        // compare them with the location text written the same way in insertNewLocation.
        values.put("pickupLatitude", String.valueOf(booking.pickupLatitude));
        values.put("pickupLongitude", String.valueOf(booking.pickupLongitude));
        values.put("destinationLatitude", String.valueOf(booking.destinationLatitude));
        values.put("destinationLongitude", String.valueOf(booking.destinationLongitude));
        values.put("paymentType", booking.paymentType);
        values.put("cardId", booking.cardId);
        // place._id must already be set, which addOrUpdateLocation guarantees.
        values.put("id_location", place._id);
        values.put("destinationAddress", booking.destinationAddress);
        values.put("destinationPostcode", booking.destinationPostcode);
        values.put("fareEstimate", booking.total);
        values.put("vehicleTypeName", booking.vehicleTypeName);
        values.put("isComplete", booking.isComplete);
        values.put("bookingTime", booking.bookingTime);

        SQLiteDatabase db = DataBaseHelper.getDB();

        //save booking data in DB
        booking._id = db.insert("history", null, values);

        Timber.tag(TAG).i("Inserted Booking: " + booking.toString());

        // The active entry is keyed by the new history row id and reuses the booking time, which
        // the live-interval filters compare against.
        addActiveBooking(booking._id, booking.bookingTime);
    }

    /**
     * Delete booking from history using its id in the db
     *
     * @param bookingId db id
     */
    public static long deleteBookingFromHistory(long bookingId) {

        SQLiteDatabase db = DataBaseHelper.getDB();

        // Returns the number of history rows removed; the active_booking cleanup below runs
        // whether or not a row was found.
        long affected = db.delete("history", "_id = ?", new String[]{String.valueOf(bookingId)});

        // Also prunes expired active entries and sends the change broadcast.
        deleteActiveBooking(bookingId);

        return affected;
    }

    /**
     * @param bookingId  booking id in database
     * @return booking data
     */
    @Nullable
    public static Booking getBookingFromDataBase(long bookingId) {
        // Returns null when no row matches; the cursor is closed on both paths.
        Booking booking = new Booking();

        SQLiteDatabase db = DataBaseHelper.getDB();

        Cursor cursor = db.query("history", null, "_id = ?",
                new String[]{String.valueOf(bookingId)}, null, null, null);

        if (cursor.moveToFirst()) {

            booking._id = cursor.getLong(cursor.getColumnIndex("_id"));
            booking.address = cursor.getString(cursor.getColumnIndex("address"));
            booking.postCode = cursor.getString(cursor.getColumnIndex("postCode"));
            booking.bookCustomerReference = cursor.getString(cursor.getColumnIndex("bookCustomerReference"));
            booking.reference = cursor.getString(cursor.getColumnIndex("reference"));
            booking.bookingTime = cursor.getLong(cursor.getColumnIndex("bookingTime"));
            booking.vehicleRegistration = cursor.getString(cursor.getColumnIndex("vehicleRegistration"));
            booking.isCanceled = cursor.getInt(cursor.getColumnIndex("isCanceled")) == 1;
            booking.numberOfPassengers = cursor.getInt(cursor.getColumnIndex("numberOfPassengers"));
            // Stored as text by insertBookingItem; getDouble lets SQLite convert the value back to
            // a number.
            booking.pickupLatitude = cursor.getDouble(cursor.getColumnIndex("pickupLatitude"));
            booking.pickupLongitude = cursor.getDouble(cursor.getColumnIndex("pickupLongitude"));
            booking.destinationLatitude = cursor.getDouble(cursor.getColumnIndex("destinationLatitude"));
            booking.destinationLongitude = cursor.getDouble(cursor.getColumnIndex("destinationLongitude"));
            booking.paymentType = cursor.getInt(cursor.getColumnIndex("paymentType"));
            booking.cardId = cursor.getInt(cursor.getColumnIndex("cardId"));
            booking.destinationAddress = cursor.getString(cursor.getColumnIndex("destinationAddress"));
            booking.destinationPostcode = cursor.getString(cursor.getColumnIndex("destinationPostcode"));
            // The column name differs from the field: fareEstimate in the table maps to total on
            // Booking.
            booking.total = cursor.getString(cursor.getColumnIndex("fareEstimate"));
            booking.vehicleTypeName = cursor.getString(cursor.getColumnIndex("vehicleTypeName"));
            booking.isComplete = cursor.getInt(cursor.getColumnIndex("isComplete")) == 1;
        } else {
            cursor.close();
            return null;
        }

        cursor.close();
        return booking;
    }

    /**
     * Mark booking as canceled. Simply set canceled = true for a booking item in db.
     *
     * @param bookingRef Booking reference
     */
    public static void markBookingCanceled(String bookingRef) {

        // A null or whitespace-only reference returns before any query, so no rows are touched.
        if (bookingRef == null || bookingRef.trim().isEmpty())
            return;

        ContentValues values = new ContentValues();

        values.put("isCanceled", true);

        SQLiteDatabase db = DataBaseHelper.getDB();

        // Marks every history row with this reference as cancelled.
        db.update("history", values, "reference = ?", new String[]{bookingRef});

        String selection = String.format("%s = ?", "reference");

        Cursor bookingCursor = DataBaseHelper.getDB()
                .query("history", null, selection, new String[]{bookingRef}, null, null, null);

        // Only the first row with the reference has its active entry removed.
        if (bookingCursor.moveToFirst()) {
            long historyId = bookingCursor.getLong(bookingCursor.getColumnIndex(BaseColumns._ID));
            deleteActiveBooking(historyId);
        }
        bookingCursor.close();
    }

    /**
     * Mark booking as complete. Simply set complete = true for a booking item in db.
     *
     * @param bookingRef Booking reference
     */
    public static void markBookingComplete(String bookingRef) {

        // A null or whitespace-only reference returns before any query, so no rows are touched.
        if (bookingRef == null || bookingRef.trim().isEmpty())
            return;

        ContentValues values = new ContentValues();

        values.put("isComplete", true);

        SQLiteDatabase db = DataBaseHelper.getDB();

        // Marks every history row with this reference as complete.
        db.update("history", values, "reference = ?", new String[]{bookingRef});

        String selection = String.format("%s = ?", "reference");

        Cursor bookingCursor = DataBaseHelper.getDB()
                .query("history", null, selection, new String[]{bookingRef}, null, null, null);

        // As in markBookingCanceled, only the first row with the reference loses its active entry.
        if (bookingCursor.moveToFirst()) {
            long historyId = bookingCursor.getLong(bookingCursor.getColumnIndex(BaseColumns._ID));
            deleteActiveBooking(historyId);
        }
        bookingCursor.close();
    }

    /**
     * Mark booking as canceled. Simply set canceled = true for a booking item in db.
     *
     * @param rowId currently booking row id
     */
    public static void markBookingCanceled(long rowId) {

        // Takes the history row id instead of the reference, so exactly one booking is marked.
        ContentValues values = new ContentValues();

        values.put("isCanceled", true);

        SQLiteDatabase db = DataBaseHelper.getDB();

        db.update("history", values, "_id = ?", new String[]{String.valueOf(rowId)});

        // The active entry is removed even if no history row had this id.
        deleteActiveBooking(rowId);
    }

    /**
     * Updates vehicle reg for a booking with given id
     */
    public static void updateBookingVehicleReg(long id, String vehicleRegistration) {

        // Only vehicleRegistration changes; the active_booking table is not touched.
        ContentValues values = new ContentValues();

        values.put("vehicleRegistration", vehicleRegistration);

        SQLiteDatabase db = DataBaseHelper.getDB();

        db.update("history", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Counts the active bookings whose booking time is within the last 75 minutes
     *
     * @return number of active bookings
     */
    public static int getActiveBookingAmount() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);//75 mins ago

        // Booking times are compared as epoch milliseconds, the same unit written by
        // insertBookingItem.
        String[] whereArgs = {
                String.valueOf(calendar.getTimeInMillis())};

        String selection = String.format("%s >= ?", "bookingTime");
        // Logs the selection template, not the bound cutoff value.
        Timber.i(selection);

        Cursor activeBookingsCursor = DataBaseHelper.getDB()
                .query("active_booking", null, selection, whereArgs, null, null, null);
        // a count of rows (i.e. active bookings)
        int count = activeBookingsCursor.getCount();
        activeBookingsCursor.close();
        return count;
    }

    /**
     * Does not check for an existing row with the same id_history, so repeated calls add repeated
     * rows.
     */
    public static void addActiveBooking(long idHistory, long bookingTime) {

        ContentValues values = new ContentValues();

        values.put("id_history", idHistory);
        values.put("bookingTime", bookingTime);

        SQLiteDatabase db = DataBaseHelper.getDB();

        db.insert("active_booking", null, values);

        // Listeners are told after the insert, so a query made in response already sees the new
        // row.
        LocalBroadcastManager.getInstance(AmberApp.getInstance())
                .sendBroadcast(new Intent(ACTION_ACTIVE_BOOKING_CHANGED));
    }

    /**
     * Delete from Active booking table
     * <br/> Also delete all previous bookings (booking time is more than 75 minutes ago)
     *
     * @param idHistory id_history field in table
     */
    public static void deleteActiveBooking(long idHistory) {

        // The cutoff is computed in the same way as in getActiveBookingAmount, so entries this
        // method keeps are the ones counted there.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);//75 mins ago

        // Expired entries are pruned first, whichever booking is being removed.
        DataBaseHelper.getDB().delete("active_booking", "bookingTime < ?", new String[]{String.valueOf(calendar.getTimeInMillis())});

        DataBaseHelper.getDB().delete("active_booking", "id_history = ?", new String[]{String.valueOf(idHistory)});

        // Sent even when neither delete removed a row.
        LocalBroadcastManager.getInstance(AmberApp.getInstance())
                .sendBroadcast(new Intent(ACTION_ACTIVE_BOOKING_CHANGED));
    }

    /**
     * Not canceled bookings from the last 75 minutes, joined with their pickup locations
     *
     * @return cursor ordered by booking time
     */
    public static Cursor getActiveBookings() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, -Booking.AFTER_BOOKING_LIVE_TIME_INTERVAL_MIN);//75 mins ago

        // The first argument binds isCanceled = 0, the second is the oldest allowed booking time
        // in milliseconds.
        String[] selectionArgs = {"0", String.valueOf(calendar.getTimeInMillis())};

        SQLiteDatabase db = DataBaseHelper.getDB();

        // The join pairs each booking with location rows whose coordinate text matches its pickup
        // coordinates; with no wildcards, LIKE matches only when the text forms agree. The caller
        // owns the cursor and must close it.
        return db.rawQuery("SELECT t2.bookPickupId, t1.reference, t1.vehicleRegistration,  t1.bookCustomerReference, t1.address, t1.postCode, t2.bookPostCodeTaxiCompanyId, t2.teleAtlasId, t1.numberOfPassengers, t1.pickupLatitude, t1.pickupLongitude, t1.destinationLatitude, t1.destinationLongitude, t1.destinationAddress, t1.destinationPostcode, t1.fareEstimate FROM history t1 ,location t2 WHERE t1.pickupLatitude LIKE t2.latitude AND t1.pickupLongitude LIKE t2.longitude AND isCanceled = ? AND bookingTime >= ? ORDER BY t1.bookingTime",
                selectionArgs);
    }

    private static void insertNewLocation(LocationDetails place) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues values = new ContentValues();

        values.put("bookPickupId", place.bookPickupId);
        values.put("bookPostCodeTaxiCompanyId", place.bookPostCodeTaxiCompanyId);
        values.put("teleAtlasId", place.teleAtlasId);
        values.put("house", place.house);
        values.put("description", place.description);
        // New rows get one more than the pruning threshold, so they survive the next tryCleanDB.
        // With five or fewer rows the threshold is 0 and the count is 1.
        values.put("count", getNewCounter());
        values.put("lastUsed", place.lastUsed);
        values.put("latitude", String.valueOf(place.latitude));
        values.put("longitude", String.valueOf(place.longitude));

        // The new row id is copied back so callers such as insertBookingItem can link to it.
        place._id = db.insert("location", null, values);
    }

    /**
     * Unlike insertNewLocation, lastUsed is written as Date.toString() text and the new row id is
     * not returned.
     */
    public static void insertFavouriteAddress(Address fav) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues values = new ContentValues();

        values.put("description", fav.getDescription());
        values.put("count", getNewCounter());
        values.put("lastUsed", new Date().toString());
        values.put("latitude", fav.getLatitude());
        values.put("longitude", fav.getLongitude());

        db.insert("location", null, values);
    }

    /**
     * Example: if the sixth-highest count is 3, a new location starts at 4 and ranks above every
     * row that tryCleanDB would delete.
     */
    private static long getNewCounter() {

        return getMinCounter() + 1;
    }

    /**
     * Returns true and copies the row id into place when a matching row exists; returns false,
     * leaving place unchanged, so the caller inserts instead.
     */
    private static boolean tryUpdateLocation(LocationDetails place) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        Cursor cursor;

        //search for an existing row
        if (place.bookPickupId < 0) {
            cursor = db.query(
                    "location",
                    new String[]{"_id", "count"},    //SELECT
                    "bookPostCodeTaxiCompanyId = ? AND house = ?",    //WHERE
                    new String[]{String.valueOf(place.bookPostCodeTaxiCompanyId), place.house},
                    null, null, null);
        } else if (place.bookPickupId == 0) {
            cursor = db.query(
                    "location",
                    new String[]{"_id", "count"},    //SELECT
                    "description = ?",    //WHERE
                    new String[]{place.description},
                    null, null, null);
        } else {
            cursor = db.query(
                    "location",
                    new String[]{"_id", "count"},    //SELECT
                    "bookPickupId = ?",    //WHERE
                    new String[]{String.valueOf(place.bookPickupId)},
                    null, null, null);
        }

        try {
            //update location in DB
            if (cursor.moveToFirst()) {
                long _id = cursor.getLong(0);
                int count = cursor.getInt(1);

                place._id = _id;

                ContentValues newValues = new ContentValues();
                newValues.put("lastUsed", place.lastUsed);
                // Pre-increment stores the raised count, so a row read at 4 is saved as 5.
                newValues.put("count", ++count);

                //update in database
                db.update("location", newValues, "_id = ?", new String[]{String.valueOf(place._id)});

                return true;
            }
        } finally {
            // The finally block closes the cursor on both the update and the no-match paths.
            cursor.close();
        }
        return false;
    }

    /**
     * Unlike insertNewLocation, the coordinates are put as doubles rather than text.
     */
    public static void updateLocationCoordinates(long locationId, double lat, double lon) {

        ContentValues values = new ContentValues();

        values.put("latitude", lat);
        values.put("longitude", lon);

        SQLiteDatabase db = DataBaseHelper.getDB();

        db.update("location", values, "_id = ?",
                new String[]{String.valueOf(locationId)});
    }

    /**
     * Sorts by count, highest first, and reads the count of row MAX_ROWS + 1; when there are
     * MAX_ROWS rows or fewer the loop ends without a match and 0 is returned.
     */
    private static long getMinCounter() {
        Cursor cursor = DataBaseHelper.getDB().query("location", null, null, null, null, null, "count DESC");

        long min = 0;
        int i = 0;

        while (cursor.moveToNext()) {
            //select minimal counter
            if (++i > MAX_ROWS) {
                min = cursor.getLong(cursor.getColumnIndex("count"));
                break;
            }
        }
        cursor.close();

        return min;
    }

    /**
     * Deletes every location row and returns how many were removed; used only before a full JSON
     * import.
     */
    private static int forceCleanDataBase() {

        SQLiteDatabase db = DataBaseHelper.getDB();

        return db.delete("location", null, null);
    }

    /**
     * getDouble and getString throw JSONException when a key is missing or has the wrong type, and
     * updateLocationsFromJson catches it per element.
     */
    private static void saveLocation(JSONObject jsonObject) throws JSONException {
        LocationDetails place = new LocationDetails();

        place.latitude = jsonObject.getDouble("latitude");
        place.longitude = jsonObject.getDouble("longitude");
        place.description = jsonObject.getString("description");

        // The imported row gets a fresh count from getNewCounter, so later imports in the same
        // batch can receive different counts as the table grows.
        insertNewLocation(place);
    }

    /**
     * @param cardId  card pk from the db
     * @return card data
     */
    public static Card getCardFromDataBase(long cardId) {
        Card cardData = new Card();

        SQLiteDatabase db = DataBaseHelper.getDB();

        Cursor cursor = db.query("cards", null, "_id = ?",
                new String[]{String.valueOf(cardId)}, null, null, null);

        if (cursor.moveToFirst()) {

            cardData._id = cursor.getLong(cursor.getColumnIndex("_id"));
            cardData.cardLastfour = cursor.getString(cursor.getColumnIndex("cardLastfour"));
            cardData.cardToken = cursor.getString(cursor.getColumnIndex("cardToken"));
            cardData.endDate = cursor.getString(cursor.getColumnIndex("endDate"));
            cardData.cardType = cursor.getInt(cursor.getColumnIndex("cardType"));
            cardData.cardName = cursor.getString(cursor.getColumnIndex("cardName"));
            cardData.cardId = cursor.getString(cursor.getColumnIndex("cardId"));
            cardData.email = cursor.getString(cursor.getColumnIndex("email"));
            // The column-to-field mapping for these two values matches the one used by
            // insertNewCard and updateCard.
            cardData.serviceCharge = cursor.getString(cursor.getColumnIndex("serviceChargeType"));
            cardData.serviceChargeType = cursor.getString(cursor.getColumnIndex("serviceCharge"));
        } else {
            cursor.close();
            return null;
        }

        cursor.close();
        return cardData;
    }

    /**
     * Returns the new row id and also stores it in card._id, -1 if the insert fails.
     */
    public static long insertNewCard(Card card) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues values = new ContentValues();

        values.put("cardLastfour", card.cardLastfour);
        values.put("cardToken", card.cardToken);
        values.put("endDate", card.endDate);
        values.put("cardType", card.cardType);
        values.put("cardName", card.cardName);
        values.put("cardId", card.cardId);
        values.put("email", card.email);
        values.put("serviceChargeType", card.serviceCharge);
        values.put("serviceCharge", card.serviceChargeType);

        card._id = db.insert("cards", null, values);
        return card._id;
    }

    /**
     * Writes every column for card._id and stamps lastUsedAt with the current time; returns the id
     * passed in, not the number of rows updated.
     */
    public static long updateCard(Card card) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues values = new ContentValues();

        values.put("cardLastfour", card.cardLastfour);
        values.put("cardToken", card.cardToken);
        values.put("endDate", card.endDate);
        values.put("cardType", card.cardType);
        values.put("cardName", card.cardName);
        values.put("cardId", card.cardId);
        values.put("email", card.email);
        values.put("serviceChargeType", card.serviceCharge);
        values.put("serviceCharge", card.serviceChargeType);
        // This is the only place lastUsedAt is written, so cards that have never been updated keep
        // it null.
        values.put("lastUsedAt", getDateTime());

        db.update("cards", values, "_id = ?", new String[]{String.valueOf(card._id)});
        return card._id;
    }

    /**
     * The caller owns the cursor and must close it.
     */
    public static Cursor getCards() {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("cards", null, null, null, null, null, null);
    }

    public static Cursor getCardsLastUsed() {
        SQLiteDatabase db = DataBaseHelper.getDB();
        // In SQLite, NULL sorts lowest, so a descending order lists cards that have never been
        // updated last; the CASE term then only breaks ties between rows with equal lastUsedAt.
        return db.query("cards", null, null, null, null, null, "lastUsedAt desc, (CASE WHEN lastUsedAt IS NULL THEN 1 ELSE 0 END) desc");
    }

    /**
     * Fixed-width fields from year down to second make the text sort in time order, which
     * getCardsLastUsed relies on; the pattern uses the default time zone.
     */
    private static String getDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return dateFormat.format(date);
    }

    /**
     * Saves a {@link uk.co.beldanor.lib.db.entities.VehicleType} into the database
     */
    public static void insertVehicleType(VehicleType vehicleType) {
        SQLiteDatabase db = DataBaseHelper.getDB();

        ContentValues values = new ContentValues();

        values.put("vehicleTypeId", vehicleType.getVehicleTypeId());
        values.put("key", vehicleType.getKey());
        values.put("title", vehicleType.getTitle());
        values.put("description", vehicleType.getDescription());

        db.insert("vehicleType", null, values);
    }

    public static void clearVehicleTypes() {
        SQLiteDatabase db = DataBaseHelper.getDB();

        // Removes every vehicle type row; nothing is returned.
        db.execSQL("delete from vehicleType");
    }

    public static void deleteVehicleType(String vehicleTypeId) {

        // a null id matches no row
        if (vehicleTypeId == null)
            return;

        SQLiteDatabase db = DataBaseHelper.getDB();

        db.delete("vehicleType", "vehicleTypeId = ?", new String[]{vehicleTypeId});
    }

    /**
     * Returns the first row with this vehicleTypeId, or null when none exists; the cursor is
     * closed on both paths.
     */
    @Nullable
    public static VehicleType getVehicleTypeFromDataBase(String vehicleTypeId) {
        VehicleType vehicleType = new VehicleType();

        SQLiteDatabase db = DataBaseHelper.getDB();

        Cursor cursor = db.query("vehicleType", null, "vehicleTypeId = ?",
                new String[]{vehicleTypeId}, null, null, null);

        if (cursor.moveToFirst()) {
            vehicleType.set_id(cursor.getLong(cursor.getColumnIndex("_id")));
            vehicleType.setVehicleTypeId(cursor.getString(cursor.getColumnIndex("vehicleTypeId")));
            vehicleType.setKey(cursor.getString(cursor.getColumnIndex("key")));
            vehicleType.setTitle(cursor.getString(cursor.getColumnIndex("title")));
            vehicleType.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        } else {
            cursor.close();
            return null;
        }

        cursor.close();
        return vehicleType;
    }

    /**
     * The caller owns the cursor and must close it.
     */
    public static Cursor getVehicleTypes() {
        SQLiteDatabase db = DataBaseHelper.getDB();
        return db.query("vehicleType", null, null, null, null, null, null);
    }
}
