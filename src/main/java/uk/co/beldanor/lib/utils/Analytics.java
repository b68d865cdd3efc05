/*
 * Sends app analytics to Flurry, Appsee and Crashlytics Answers through static helpers. Named
 * event strings go to Flurry. When the appsee_active string resource reads true, they also go to
 * Appsee under a readable title made by turning underscores into spaces and capitalising each
 * word. Booking, location, place and favourite events go to Answers as custom events tagged with
 * the UUID from settings, and any exception from those calls is only logged through Timber. The
 * context-taking logEvent wraps its event in its own Flurry session start and end.
 */
package uk.co.beldanor.lib.utils;

import android.content.Context;
import android.view.View;

import com.appsee.Appsee;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.flurry.android.FlurryAgent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.entities.Booking;

/**
 * Manages Flurry, Appsee and Answers: logging events with parameters, tracking user's screens.
 */
public class Analytics {
    private static final String TAG = "Analytics";


    /**
     * Event names sent unchanged to Flurry; Appsee receives them in title case, e.g.
     * CALL_DRIVER_TAPPED becomes "Call Driver Tapped".
     */
    public static final String STARTED_ADDING_CARD = "STARTED_ADDING_CARD";
    public static final String CARD_ADDED_SUCCESSFULLY = "CARD_ADDED_SUCCESSFULLY";
    public static final String ABORTED_ADDING_CARD = "ABORTED_ADDING_CARD";
    public static final String INBOX_VIEWED = "INBOX_VIEWED";

    public static final String REGISTRATION_SUCCESSFUL = "REGISTRATION_SUCCESSFUL";
    public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
    public static final String PUSH_REGISTRATION_FAIL = "PUSH_REGISTRATION_FAIL";
    public static final String ERROR_UPDATING_API_DEVICE_TOKEN = "ERROR_UPDATING_API_DEVICE_TOKEN";
    public static final String VIEWING_MAP_ERROR = "VIEWING_MAP_ERROR";
    public static final String VIEWING_MAP_SUCCESS = "VIEWING_MAP_SUCCESS";
    public static final String VIEWING_MAP_NO_ACTIVE_BOOKINGS = "VIEWING_MAP_NO_ACTIVE_BOOKINGS";
    public static final String VIEWING_MAP_NOT_DISPATCHED = "VIEWING_MAP_NOT_DISPATCHED";
    public static final String CALL_DRIVER_TAPPED = "CALL_DRIVER_TAPPED";
    public static final String NO_SEARCH_RESULTS_FOUND = "NO_SEARCH_RESULTS_FOUND";
    public static final String OPPS_ERROR_MESSAGE = "OPPS_ERROR_MESSAGE";
    public static final String CHOSE_TO_PAY_ACCOUNT = "CHOSE_TO_PAY_ACCOUNT";
    public static final String CHOSE_TO_PAY_CARD = "CHOSE_TO_PAY_CARD";
    public static final String CHOSE_TO_PAY_CASH = "CHOSE_TO_PAY_CASH";

    public static final String FULLY_BOOKED_ALERT = "FULLY_BOOKED_ALERT";
    public static final String BOOKING_CANCELLED = "BOOKING_CANCELLED";

    public static final String BOOKING_SUCCESSFUL = "BOOKING_SUCCESSFUL";

    public static final String PASSCODE_CANCELLED = "PASSCODE_CANCELLED";
    public static final String BOOKING_DETAILS_REG_API_FAILED = "BOOKING_DETAILS_REG_API_FAILED";
    public static final String SUBMIT_FEEDBACK_BUTTON = "SUBMIT_FEEDBACK_BUTTON";
    public static final String RECENT_BOOKINGS_VIEWED = "RECENT_BOOKINGS_VIEWED";

    public static final String BOOKING_VIEWED = "BOOKING_VIEWED";
    public static final String SEARCH_FOR_ADDRESS = "SEARCH_FOR_ADDRESS";
    public static final String PUSH_OPENED = "PUSH_OPENED";
    public static final String REGISTRATION_CARD_FAILED = "REGISTRATION_CARD_FAILED";

    /**
     * Flurry API key, read from resources on the first onStartSession and reused for later
     * sessions.
     */
    private static String sFlurryId;

    public static void onStartSession(Context context) {
        if (sFlurryId == null)
            sFlurryId = context.getString(R.string.flurry_api_key);

        FlurryAgent.onStartSession(context, sFlurryId);
        AmberLog.d(TAG, "onStartSession for " + context.getClass().getName());
    }

    public static void onEndSession(Context context) {
        AmberLog.d(TAG, "onEndSession for " + context.getClass().getName());
        FlurryAgent.onEndSession(context);
    }

    /**
     * Opens and closes a Flurry session on the given context around the single event. The Appsee
     * check reads resources from the application instance, not from the passed context.
     */
    public static void logEvent(Context context, String event) {
        onStartSession(context);

        FlurryAgent.logEvent(event);

        String format = event.replace('_', ' ');
        // Boolean.valueOf is true only for the text "true" in any letter case, so any other value
        // disables Appsee.
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(format.toLowerCase()));
        onEndSession(context);
    }

    /**
     * Opens no Flurry session of its own, and also writes the event to AmberLog at debug level.
     */
    public static void logEvent(String event) {
        AmberLog.d(TAG, event);

        FlurryAgent.logEvent(event);

        String format = event.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(format.toLowerCase()));
    }

    /**
     * A null or NaN dTotal is reported as price 0. The purchase event is sent first and the
     * booking event second; an exception here skips both and goes only to Timber.
     */
    public static void logPurchase(Booking booking) {
        try {
            BigDecimal price = BigDecimal.valueOf(0);
            if (booking.dTotal != null && !booking.dTotal.isNaN()) {
                price = BigDecimal.valueOf(booking.dTotal);
            }

            // The UUID from settings is the item id, while the booking reference becomes the item
            // name.
            Answers.getInstance().logPurchase(new PurchaseEvent()
                    .putItemPrice(price)
                    .putItemName(booking.reference)
                    .putItemType("Booking")
                    .putItemId(AmberApp.getSettings().obtainUuid())
                    .putSuccess(true));

            logBooking(booking);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * BigDecimal.valueOf is applied to dTotal without the purchase check, so a null or NaN total
     * throws here; the event is then not sent and the error goes only to Timber.
     */
    private static void logBooking(Booking booking) {
        try {
            Answers.getInstance().logCustom(new CustomEvent(Event.BOOKING.name())
                    .putCustomAttribute("uuid", AmberApp.getSettings().obtainUuid())
                    .putCustomAttribute("total", BigDecimal.valueOf(booking.dTotal))
                    .putCustomAttribute("reference", booking.reference));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static void logLocationTask() {
        try {
            Answers.getInstance().logCustom(new CustomEvent(Event.LOCATION.name())
                    .putCustomAttribute("uuid", AmberApp.getSettings().obtainUuid()));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static void logReverseGeo() {
        try {
            Answers.getInstance().logCustom(new CustomEvent(Event.REVERSE_GEO.name())
                    .putCustomAttribute("uuid", AmberApp.getSettings().obtainUuid()));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    public static void logPlaceLookup(String id) {
        try {
            Answers.getInstance().logCustom(new CustomEvent(Event.PLACE_SEARCH.name())
                    .putCustomAttribute("uuid", AmberApp.getSettings().obtainUuid())
                    .putCustomAttribute("placeId", id));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Sends both the length and the full text of the query; a null query throws at length() and is
     * caught, so nothing is sent.
     */
    public static void logKeystroke(String query) {
        try {
            Answers.getInstance().logCustom(new CustomEvent(Event.PLACE_AUTOCOMPLETE.name())
                    .putCustomAttribute("uuid", AmberApp.getSettings().obtainUuid())
                    .putCustomAttribute("length", query.length())
                    .putCustomAttribute("query", query));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * The caller picks the event, and its enum constant name becomes the Answers event name.
     */
    public static void logFavouriteClick(Event event) {
        try {
            Answers.getInstance().logCustom(new CustomEvent(event.name())
                    .putCustomAttribute("uuid", AmberApp.getSettings().obtainUuid()));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Sends the route as a decimal string under route_id, e.g. 42 becomes "42"; only Flurry
     * receives it.
     */
    public static void logRouteEvent(String eventId, long route) {
        Map<String, String> params = new HashMap<>();
        params.put("route_id", Long.toString(route));
        FlurryAgent.logEvent(eventId, params);
    }

    public static void onPageView() {
        FlurryAgent.onPageView();
    }

    /**
     * Flurry takes string values and Appsee takes object values, so the same pair goes into two
     * maps of different types. The Appsee title here is "Booking Viewed".
     */
    public static void logViewBooking(String bookingRef) {
        Map<String, String> booking = new HashMap<>();
        Map<String, Object> bookingAppsee = new HashMap<>();
        booking.put("BOOKING_REF", bookingRef);
        bookingAppsee.put("BOOKING_REF", bookingRef);
        FlurryAgent.logEvent(BOOKING_VIEWED, booking);

        String format = BOOKING_VIEWED.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(format.toLowerCase()), bookingAppsee);

    }

    /**
     * Same two-map pattern, with the raw search text stored under SEARCH_TEXT.
     */
    public static void logEventSearchAdress(String text) {
        Map<String, String> search_text = new HashMap<>();
        Map<String, Object> search_textAppsee = new HashMap<>();
        search_text.put("SEARCH_TEXT", text);
        search_textAppsee.put("SEARCH_TEXT", text);
        FlurryAgent.logEvent(SEARCH_FOR_ADDRESS, search_text);

        String format = SEARCH_FOR_ADDRESS.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(format.toLowerCase()), search_textAppsee);
    }

    public static void logEventNoSearchFound(String text) {
        Map<String, String> search = new HashMap<>();
        Map<String, Object> searchAppsee = new HashMap<>();
        search.put("SEARCH_TEXT", text);
        searchAppsee.put("SEARCH_TEXT", text);
        FlurryAgent.logEvent(NO_SEARCH_RESULTS_FOUND, search);

        String format = NO_SEARCH_RESULTS_FOUND.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(format.toLowerCase()), searchAppsee);
    }

    /**
     * The flag is sent as the text "true" or "false" under APP_ACTIVE.
     */
    public static void logPushOpened(boolean runningAppActive) {
        Map<String, String> appRunning = new HashMap<>();
        Map<String, Object> appRunningAppsee = new HashMap<>();
        appRunning.put("APP_ACTIVE", String.valueOf(runningAppActive));
        appRunningAppsee.put("APP_ACTIVE", String.valueOf(runningAppActive));
        FlurryAgent.logEvent(PUSH_OPENED, appRunning);

        String format = PUSH_OPENED.replace('_', ' ');
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.addEvent(uppercaseFirstLetters(format.toLowerCase()), appRunningAppsee);
    }

    /**
     * Marks the view as sensitive only when Appsee is enabled; otherwise the call does nothing.
     */
    public static void markSensitiveView(View view) {
        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.appsee_active)))
            Appsee.markViewAsSensitive(view);
    }

    /**
     * Upper-cases each letter that starts the string or follows whitespace. Example: "no search
     * results found" gives "No Search Results Found", and "a-b" gives "A-b".
     */
    public static String uppercaseFirstLetters(String str) {
        boolean prevWasWhiteSp = true;
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isLetter(chars[i])) {
                if (prevWasWhiteSp) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                prevWasWhiteSp = false;
            } else {
                // A non-letter sets the flag to whether it is whitespace, so in "1st" the s stays
                // lower case.
                prevWasWhiteSp = Character.isWhitespace(chars[i]);
            }
        }
        return new String(chars);
    }

    /**
     * The phone number from settings becomes the Crashlytics user identifier, along with the
     * stored email and name.
     */
    public static void logUserAtCrashlytics() {
        Settings mSettings = AmberApp.getSettings();

        CrashlyticsWrapper.logUser(
                mSettings.getPhoneNumber(),
                mSettings.getEmail(),
                mSettings.getUserName()
        );
    }
}
