/*
 * Static helpers shared by the booking screen tests, with no state of their own: everything they
 * set lives in the app database, the location manager shadow or the server. Setup grants
 * permissions and clears five tables, and a fake last known GPS fix positions the device. Places
 * are LocationDetails built from fixed descriptions and coordinates, and saving one writes it
 * through AmberDataHelper and reads back its row id. Server bookings are placed through the app's
 * booking repository, one at a time or until the server refuses, to change what it will accept
 * later. A depth-first view search finds what a screen shows.
 */
package uk.co.beldanor.lib.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.robolectric.RuntimeEnvironment;

import rx.schedulers.Schedulers;

import uk.co.beldanor.lib.activities.booking.BookingRepositoryImpl;
import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.icabbipay.api.BookingApi;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;

import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;

/**
 * The device side of the booking screens' tests: granted permissions, the device's location,
 * the app's saved places and a look-up of what a screen shows.
 */
public final class Scene {

    /**
     * saved() finds a place's row by its description, so these strings must stay distinct.
     */
    public static final String STATION = "Leeds Station, New Station Street, Leeds, LS1 4DY";
    public static final String ARMOURIES = "Royal Armouries, Armouries Drive, Leeds, LS10 1LT";
    public static final String AIRPORT = "Leeds Bradford Airport, Whitehouse Lane, Yeadon, LS19 7TU";
    public static final String YORK = "York Station, Station Road, York, YO24 1AB";

    private Scene() {
    }

    /** Grants the app's permissions and empties the tables the booking screens use. */
    public static void device() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Each table is cleared whole on every call, so a test starts with no saved places,
        // history, active bookings, cards or vehicle types.
        for (String table : new String[]{"location", "history", "active_booking", "cards", "vehicleType"}) {
            DataBaseHelper.getDB().delete(table, null, null);
        }
    }

    public static void locateDevice(double latitude, double longitude) {
        // The fix is stamped with the current time and set only as the GPS provider's last known
        // location.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    public static LocationDetails place(String description, double latitude, double longitude) {
        LocationDetails place = new LocationDetails();
        place.description = description;
        place.latitude = latitude;
        place.longitude = longitude;
        return place;
    }

    public static LocationDetails station() {
        return place(STATION, 53.7953, -1.5476);
    }

    public static LocationDetails armouries() {
        return place(ARMOURIES, 53.7918, -1.5323);
    }

    /** Saves the place as a booked address and returns it with its row id. */
    public static LocationDetails saved(LocationDetails place) {
        // The row id is read back by description after the write; with several matches the
        // cursor's first is used, and with none getLong on the empty cursor throws.
        AmberDataHelper.addOrUpdateLocation(place);
        Cursor cursor = DataBaseHelper.getDB().query("location", new String[]{"_id"}, "description = ?",
                new String[]{place.description}, null, null, null);
        cursor.moveToFirst();
        place._id = cursor.getLong(0);
        cursor.close();
        return place;
    }

    public static LocationDetails airport() {
        return place(AIRPORT, 53.8659, -1.6606);
    }

    public static Calendar tomorrowAt(int hour, int minute) {
        // Only the date, hour and minute change; seconds and milliseconds stay those of now, so
        // called late one evening with (9, 30) it gives 09:30 the next day with the current
        // seconds kept.
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DATE, 1);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, minute);
        return time;
    }

    /**
     * Books one passenger from the place at the time on the server, through the app's booking
     * repository, as another customer would; false once the server refuses.
     */
    public static boolean serverBooks(LocationDetails pickup, Calendar time) {
        BookingApi api = ICabbiServiceProvider.createService(BookingApi.class, RuntimeEnvironment.getApplication(), false);
        // The time is written as yyyy-MM-dd HH:mm:ss with Locale.UK, so the text does not follow
        // the device's locale.
        String bookTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(time.getTime());
        // Schedulers.immediate runs the request on the calling thread, and toBlocking().first()
        // waits for the first state that is not FetchingStart; only FetchingComplete counts as
        // booked, every other state gives false.
        State state = new BookingRepositoryImpl(api, Schedulers.immediate())
                .loadPostBook(new BookingRequest(pickup.description, pickup.latitude, pickup.longitude, bookTime, "1",
                        null, null, null, null, null, null, null, null, null, null, null, null, null))
                .filter(s -> !(s instanceof FetchingStart))
                .toBlocking().first();
        return state instanceof FetchingComplete;
    }

    /** Books from the place until its zone is full in the hour of the time. */
    public static void fillZone(LocationDetails pickup, Calendar time) {
        // The loop stops at the first refusal; if the server never refuses, it never returns.
        while (serverBooks(pickup, time)) {
            // one more booking
        }
    }

    /** The first view under root showing exactly this text. */
    public static View withText(View root, String text) {
        // contentEquals compares against the CharSequence the view holds, so styled text matches
        // by its characters alone.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first in child order, so a match inside an earlier child wins over a later
        // sibling.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
