/*
 * Static helpers with no shared state. They time a task and toast the result, compute bearings
 * between coordinates, report the screen size class and density bucket as text, check Google Play
 * services, read the default-tip flag, and show or hide the soft keyboard. bearingBetweenLatLngs
 * turns each coordinate pair into a LatLng and then a Location, asks the platform for the bearing
 * and folds it into 0 to 360 with normalizeDegree.
 */
package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.model.LatLng;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

public class DevUtils {
    /**
     * Runs the task on the calling thread, so the toast appears only after it returns and measures
     * only synchronous work; the elapsed count follows the message directly, so "Load: " with a 42
     * ms run shows "Load: 42 ms".
     */
    public static final void executingTimeToast(Runnable runnable, Context ctx, String message) {
        long start = System.currentTimeMillis();
        runnable.run();
        long end = System.currentTimeMillis();
        Toast.makeText(ctx, message + (end - start) + " ms", Toast.LENGTH_SHORT).show();
    }


    /**
     * Applies the spherical azimuth formula to the raw arguments, which Math.sin and Math.cos read
     * as radians.
     */
    public static float calculateBearing(double startLng, double startLat, double endLng, double endLat){

        double diffLong = endLng - startLng;

        double y = Math.sin(diffLong) * Math.cos(endLat);
        double x = Math.cos(startLat) * Math.sin(endLat) -
                Math.sin(startLat) * Math.cos(endLat) * Math.cos(diffLong);

        // atan2 gives -180..180 degrees; adding 360 and taking % 360 maps it to 0..360, and
        // subtracting from 360 reverses the direction, so 90 becomes 270 and 0 becomes 360.
        float mapOrientation = (float) (360 - (Math.toDegrees(Math.atan2(y, x)) + 360) % 360);

        return mapOrientation;
    }

    private static Location convertLatLngToLocation (LatLng latLng) {
        // The provider string is only a label the Location constructor requires; only latitude and
        // longitude are set.
        Location loc = new Location("someLoc");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * Each pair is passed longitude first, while LatLng takes latitude first.
     */
    public static float bearingBetweenLatLngs(double startLng, double startLat, double endLng, double endLat) {
        LatLng beginLatLng = new LatLng(startLat, startLng);
        LatLng endLatLng = new LatLng(endLat, endLng);

        // Identical points have no direction, so -1 is returned as an out-of-range marker callers
        // must check for.
        if (beginLatLng.equals(endLatLng)) {
            return -1;
        }
        Location beginLocation = convertLatLngToLocation(beginLatLng);
        Location endLocation = convertLatLngToLocation(endLatLng);
        return normalizeDegree(beginLocation.bearingTo(endLocation));
    }

    /**
     * normalizing the degree between 0 to 360 for bearing use
     */
    public static float normalizeDegree(float value) {
        // Meant for the -180..180 output of bearingTo: 0..180 passes through and negatives get 360
        // added, so -90 becomes 270; a value above 180 would also get 360 added.
        if (value >= 0.0f && value <= 180.0f) {
            return value;
        } else {
            return 180 + (180 + value);
        }
    }

    public static String getSizeName(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Keeps only the size bits; the other bits of screenLayout hold unrelated flags and would
        // make every case miss.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

        switch (screenLayout) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public static String getDeviceResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Compares densityDpi exactly, so any density other than the seven listed constants gives
        // "Unknown".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "LDPI";
            case DisplayMetrics.DENSITY_MEDIUM:
                return "MDPI";
            case DisplayMetrics.DENSITY_TV:
                return "TV";
            case DisplayMetrics.DENSITY_HIGH:
                return "HDPI";
            case DisplayMetrics.DENSITY_XHIGH:
                return "XHDPI";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "XXHDPI";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "XXXHDPI";
            default:
                return "Unknown";
        }
    }

    /**
     * Request code given to the error dialog; the activity gets it back in onActivityResult after
     * the user's resolution attempt.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        // A user-fixable problem shows the platform dialog, anything else finishes the activity;
        // both return false so the caller stops its own setup.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public static boolean isDefaultTipEnabled() {
        // Boolean.valueOf is true only for the text "true" in any case, and the saved setting is
        // read only when the resource is true, since && short-circuits.
        return Boolean.valueOf(AmberApp.getInstance().getString(R.string.default_tips_enabled)) && AmberApp.getSettings().getDefaultTipEnabled();
    }

    public static void showKeyboard(int resId, Activity activity) {
        // The id must name an EditText in the activity's current layout.
        EditText editText = (EditText) activity.findViewById(resId);
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(editText, 0);
    }

    public static void hideKeyboard(int resId, Activity activity) {
        EditText editText = (EditText) activity.findViewById(resId);
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Any attached view works here, since only its window token is used.
     */
    public static void hideKeyboard(View editText, Context context) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
