/*
 * Keeps user and app state in one private SharedPreferences file, handed out as a lazily created
 * singleton through get(). Getters read with fixed fallbacks, such as an empty string, false, 15
 * for the tip percent or 0 for the wait time. Setters write with apply(), so the disk write is
 * asynchronous, but the next read from the same SharedPreferences sees the new value. The
 * constructor gets the application context from AmberApp, so no instance can be made before
 * AmberApp.onCreate has stored itself. Beyond plain values it derives a stable device UUID, an
 * Appsee user id of phone/uuid, a default taxi company id from resources, and a random car wait
 * time redrawn at most once a minute.
 */
package uk.co.beldanor.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsee.Appsee;

import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;

import uk.co.beldanor.lib.R;
import java.util.concurrent.TimeUnit;

public class Settings {
    private static final String TAG                          = "Settings";
    private static final int    DEFAULT_TIP_PERCENT          = 15;
    private static final String JWT_ID                       = "jwt_id";
    private static final String PREF_NAME                    = "Personal Details";
    private static final String IS_SIGNED_IN                 = "is_signedIn";
    private static final String IS_REGISTERED                = "is_registered";
    private static final String PREF_DEFAULT_TIP_ENABLED     = "default_tip_enabled";
    private static final String PREF_DEFAULT_TIP             = "default_tip";
    private final        SharedPreferences mPreferences;
    private static final int GENERATION_PERIOD_MIN = 1;
    private static final String IS_COMPLETED_DISCOUNT_OFFERS = "is_completed_discount_offers";
    private static final String IS_COMPLETED_REFERRAL_CODE = "is_completed_referral_code";
    private static final String IS_COMPLETED_PRIVACY_POLICY = "is_completed_privacy_policy";

    private static final int MAX_WAIT_TIME = 8;
    private static final int MIN_WAIT_TIME = 6;
    private static Settings sInstance;

    public Settings() {
        mPreferences = AmberApp.getInstance().getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two threads calling this first at the same moment still share one instance.
     */
    static synchronized Settings get() {
        if (sInstance == null)
            sInstance = new Settings();
        return sInstance;
    }

    public void setJWTID(String jwtId) {
        mPreferences.edit().putString(JWT_ID, jwtId).apply();
    }

    public String getJWTID() {
        return mPreferences.getString(JWT_ID, "");
    }

    public boolean getCardFirstLaunch() {
        return mPreferences.getBoolean("card_first_launch", true);
    }

    public boolean getCardFirstPay() {
        return mPreferences.getBoolean("card_first_pay", true);
    }

    public String getUserName() {
        return mPreferences.getString("user_name", "");
    }

    public String getPhoneNumber() {
        return mPreferences.getString("user_phone", "");
    }

    public boolean getDefaultTipEnabled() {
        return mPreferences.getBoolean(PREF_DEFAULT_TIP_ENABLED, false);
    }

    public Integer getDefaultTipPercentage() {
        return mPreferences.getInt(PREF_DEFAULT_TIP, DEFAULT_TIP_PERCENT);
    }

    public String getEmail() {
        return mPreferences.getString("user_email", "");
    }

    /**
     * An empty stored id is replaced by the first entry of R.array.taxi_company_id, which is
     * stored and read back, so later calls return the stored value.
     */
    public String getTaxiCompanyId() {
        String id = mPreferences.getString("taxi_company_id", "");
        if (id.isEmpty()) {
            String[] ids = AmberApp.getInstance().getApplicationContext().getResources().getStringArray(R.array.taxi_company_id);
            AmberApp.getSettings().setTaxiCompanyId(ids[0]);
            id = mPreferences.getString("taxi_company_id", "");
        }
        return id;
    }

    public String getAppseeUserId() {
        return mPreferences.getString("appsee_user_id", "");
    }

    public void setUserName(String userName) {
        mPreferences.edit().putString("user_name", userName).apply();
    }

    public void setCardFirstLaunch(boolean launch) {
        mPreferences.edit().putBoolean("card_first_launch", launch).apply();
    }

    public void setCardFirstPay(boolean firstPay) {
        mPreferences.edit().putBoolean("card_first_pay", firstPay).apply();
    }

    public void setPhoneNumber(String phone) {
        mPreferences.edit().putString("user_phone", phone).apply();
    }

    public void setDefaultTipsEnabled(boolean isEnabled) {
        mPreferences.edit().putBoolean(PREF_DEFAULT_TIP_ENABLED, isEnabled).apply();
    }

    public void setDefaultTipPercentage(Integer pref) {
        mPreferences.edit().putInt(PREF_DEFAULT_TIP, pref).apply();
    }

    public void setUserMail(String email) {
        mPreferences.edit().putString("user_email", email).apply();
    }

    public void setTaxiCompanyId(final String id) {
        mPreferences.edit().putString("taxi_company_id", id).apply();
        Log.i(TAG, "setted taxi comp. ID: " + id);
    }

    /**
     * constructAppseeUserId runs twice here, and each run calls obtainUuid. Both return the same
     * text as long as the phone number and stored uuid do not change in between.
     */
    public void setAppseeUserId() {
        mPreferences.edit().putString("appsee_user_id", constructAppseeUserId()).apply();
        Appsee.setUserId(constructAppseeUserId());
        Log.i(TAG, "set appsee user id: " + getAppseeUserId());
    }

    /**
     * Pattern of appsee user id is : phone_number/uuid
     *
     * @return constructed appsee user id
     */
    public String constructAppseeUserId() {
        // For example, phone 555 and a stored uuid u with resource suffix s give "555/us", because
        // the uuid returned already carries the suffix.
        return getPhoneNumber() + "/" + obtainUuid();
    }

    public boolean isSignedIn() {
        return mPreferences.getBoolean(IS_SIGNED_IN, false);
    }

    public void setSignedIn(boolean isSignedIn) {
        mPreferences.edit().putBoolean(IS_SIGNED_IN, isSignedIn).apply();
    }

    public boolean isRegistered() {
        return mPreferences.getBoolean(IS_REGISTERED, false);
    }

    public void setRegistered(boolean isRegistered) {
        mPreferences.edit().putBoolean(IS_REGISTERED, isRegistered).apply();
    }

    /**
     * Returns the stored UUID plus the uuid_sufix resource. The suffix is never stored, so it is
     * added again on each call.
     */
    public String obtainUuid() {
        String uuid = null;
        String uuidKey = "uuid";
        uuid = mPreferences.getString(uuidKey, null);
        String sufix = AmberApp.getInstance().getString(R.string.uuid_sufix);
        Context context = AmberApp.getInstance();
        if (uuid != null) {
            // Parsing and re-printing the stored text normalises it, and throws
            // IllegalArgumentException if the text is not a UUID.
            uuid = UUID.fromString(uuid).toString();
        } else {
            final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

            try {
                // A null ANDROID_ID, or one equal to this fixed value, falls through to the
                // telephony device id. Any other id is hashed with nameUUIDFromBytes, so the same
                // id always gives the same UUID.
                if (!"9774d56d682e549c".equals(androidId) && androidId != null) {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                } else {
                    final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    // With no device id either, a random UUID is used; it stays the same
                    // afterwards only because it is stored below.
                    uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString() : UUID.randomUUID().toString();
                }
            } catch (UnsupportedEncodingException e) {
                // The "utf8" charset name is supported on every Java platform; this turns the
                // checked exception into an unchecked one.
                throw new RuntimeException(e);
            }
            mPreferences.edit().putString(uuidKey, uuid).apply();
        }
        uuid = uuid + sufix;
        Log.i(TAG, "obtained UUID: " + uuid);
        return uuid;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Stores whether the app is active.
     */
    public void setAppActive(boolean isActive) {
        mPreferences.edit().putBoolean("isAppActive", isActive).apply();
    }

    public boolean isAppActive() {
        return mPreferences.getBoolean("isAppActive", false);
    }

    /**
     * Returns a random whole number of minutes from 6 to 8, kept for one minute: nextInt(8 - 6 +
     * 1) gives 0 to 2, and 6 is added. Within a minute of the last draw, the stored value is
     * returned instead.
     */
    public int getAverageCarWaitTimeMin() {
        if (shouldRegenerateWaitTime()) {
            int averageWaitTime = new Random().nextInt(MAX_WAIT_TIME - MIN_WAIT_TIME + 1) + MIN_WAIT_TIME;
            setLastAverageWaitTime(averageWaitTime);
            setTimeOfAverageGeneration(System.currentTimeMillis());
            return averageWaitTime;
        } else {
            return getLastAverageWaitTime();
        }
    }

    private boolean shouldRegenerateWaitTime() {
        // The interval must be strictly greater than 60000 ms. On first use generatedAt defaults
        // to 0, so the difference is the whole epoch time and a new value is drawn.
        return System.currentTimeMillis() - getTimeOfAverageWaitGeneration() > TimeUnit.MILLISECONDS.convert(GENERATION_PERIOD_MIN, TimeUnit.MINUTES);
    }

    private int getLastAverageWaitTime() {
        return mPreferences.getInt("averageCarWaitTime", 0);
    }

    private void setLastAverageWaitTime(int averageCarWaitTime) {
        mPreferences.edit().putInt("averageCarWaitTime", averageCarWaitTime).apply();
    }

    private long getTimeOfAverageWaitGeneration() {
        return mPreferences.getLong("generatedAt", 0);
    }

    private void setTimeOfAverageGeneration(long time) {
        mPreferences.edit().putLong("generatedAt", time).apply();
    }

    public String getAccessToken() {
        return null;
    }
}
