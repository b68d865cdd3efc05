/*
 * Collects the server endpoint paths and the request and response key names, and decides whether a
 * JSON response reports success. Params names request fields. JsonResponse groups response field
 * names by the kind of response, and Common holds the success flag that isResponseSuccessful
 * reads. Every member is a compile-time string except VALUE_NOTIFICATION_DEV_ID, which is computed
 * at runtime.
 */
package uk.co.beldanor.lib.networking;

import com.google.android.gcm.GCMRegistrar;

import org.json.JSONObject;

import uk.co.beldanor.lib.app.AmberApp;

public class APIURL {

    /**
     * Each path is relative with no leading slash. Versioned variants such as BOOKING and
     * BOOKINGV1 are separate endpoints, not aliases.
     */
    public static final String ACCOUNT = "mobileapp/account";
    public static final String ACCOUNT_USER = "mobileapp/accountuser";
    public static final String FARE = "mobileapp/quotev1";
    public static final String BOOKING = "mobileapp/book";
    public static final String BOOKINGV1 = "mobileapp/bookv1";
    public static final String CANCEL_BOOKING = "mobileapp/cancelbooking";
    public static final String VEHICLE = "mobileapp/vehicle";
    public static final String ZONE_INFO = "mobileapp/zoneinfo";
    public static final String ZONE_INFOV1 = "mobileapp/zoneinfov1";
    public static final String SEARCH = "mobileapp/findv1";
    public static final String RETRIEVE_BOOKING = "mobileapp/retrievebooking";
    public static final String RETRIEVE_BOOKINGV1 = "mobileapp/retrievebookingv1";
    public static final String RETRIEVE_BOOKING_REFERENCE = "mobileapp/retrievebookingreference";
    public static final String DELETE_CARD = "mobileapp/deletecardv1";
    public static final String CARD_INFO = "mobileapp/cardtypeinfov1";
    public static final String REGISTER_CARD = "mobileapp/registercardv1";
    public static final String CONFIRMV1 = "mobileapp/registercodev1";
    public static final String SMS = "sendsms/send";
    public static final String FEEDBACK = "mobileapp/feedback";
    public static final String REGISTRATION = "mobileapp/register";
    public static final String DETAILS_USER = "mobileapp/updateUserDetails";
    public static final String PICKUP_COORDINATES = "mobileapp/pickupcoordinates";
    public static final String UPDATE_NOTIFICATION_ID = "mobileapp/updatenotificationdeviceid";
    public static final String LOCATE_VEHICLE = "mobileapp/locatevehicle";
    public static final String LOCATE_ALL_VEHICLES = "mobileapp/locateallvehicles";

    /**
     * Returns true only when the response holds success equal to 1. optInt yields 0 for a missing
     * key or a non-numeric value, so {"success":1} and {"success":"1"} pass, while
     * {"success":true}, {} and a null response fail.
     */
    public static boolean isResponseSuccessful(JSONObject response) {
        if (response == null) {
            return false;
        }

        final int SUCESS = 1;

        return response.optInt(JsonResponse.Common.KEY_SUCCESS) == SUCESS;
    }

    /**
     * Request field names, plus two ready values, VALUE_OS and VALUE_NOTIFICATION_DEV_ID.
     */
    public interface Params {

        String KEY_LATITUDE = "latitude";
        String KEY_LONGITUDE = "longitude";
        String KEY_FIND_PICK_UP = "findPickup";
        String KEY_USER_ID = "user_id";
        String KEY_VOUCHERIFY_CODE = "voucherify_code";
        String KEY_CONSUMER_TOKEN = "consumerToken";
        String KEY_ACCOUNT_IDENTIFIER = "account_identifier";
        String KEY_OS_VERSION = "osVersion";
        String KEY_CARD_ID = "cardId";
        String KEY_CARD_TOKEN = "cardToken";
        String KEY_CARD_LAST_FOUR = "cardLastFour";
        String KEY_CARD_TYPE = "cardType";
        String KEY_CARD_NICKNAME = "nickname";
        String VALUE_OS = "0";
        String KEY_OS = "os";
        /**
         * Not a compile-time constant, so the first read of it initializes Params. That calls
         * GCMRegistrar once and keeps the id for the life of the process, so an id registered
         * later is not seen. AmberApp.getInstance() must already return the application by that
         * first read.
         */
        String VALUE_NOTIFICATION_DEV_ID = GCMRegistrar.getRegistrationId(AmberApp.getInstance());
        String KEY_NOTIFICATION_DEV_ID = "notificationDeviceId";
        String KEY_REFERRAL_CODE = "referralCode";
        String KEY_PROVIDER = "provider";
        String KEY_SMS_TELEPHONE = "t";
        String KEY_MESSAGE = "m";
        String KEY_EMAIL = "email";
        String KEY_FEED_BACK = "feedback";
        String KEY_RATING = "rating";
        String KEY_NAME = "name";
        String KEY_PASSWORD = "password";
        String KEY_TELEPHONE = "telephone";
        String KEY_TAXI_COMPANY_ID = "taxiCompanyId";
        String KEY_PICKUP_LATITUDE = "pickupLatitude" ;
        String KEY_PICKUP_LONGITUDE = "pickupLongitude";
        String KEY_PICKUP_DESCRIPTION = "pickupDescription";
        String KEY_DESTINATION_LATITUDE = "destLatitude" ;
        String KEY_DESTINATION_LONGITUDE = "destLongitude";
        String KEY_DESTINATION_DESCRIPTION = "destDescription";
        String KEY_UUID = "uuid";
        String KEY_APP_VERSION = "appVersion";
        String KEY_NUM_PASSENGERS = "numberOfPassengers";
        String KEY_BOOK_TIME = "bookTime";
        String KEY_NOTE = "note";
        String KEY_VEHICLE_TYPE = "vehicle_type";
        String KEY_ACCOUNT_ID = "account_id";
        String KEY_P = "p";
        String KEY_U = "u";
        String KEY_CAMPAIGN = "campaign";
        String KEY_END_DATE = "endDate";


    }

    /**
     * The same string can appear in several groups, such as "reference" in Booking, History and
     * Cancelation. Each constant only fits the response its group names.
     */
    public interface JsonResponse {

        interface Common {
            String KEY_SUCCESS = "success";
        }

        /**
         * Repeats Common's "success" key and adds "registerAddresses" under the name KEY_PICKUPS.
         */
        interface ConfirmPasscode {
            String KEY_SUCCESS = "success";
            String KEY_PICKUPS = "registerAddresses";
        }

        /**
         * KEY_ID is "user_id", the same string as Params.KEY_USER_ID.
         */
        interface User {
            String KEY_SMS = "sms";
            String KEY_EMAIL = "email";
            String KEY_PHONE = "phone";
            String KEY_NAME = "name";
            String KEY_ID = "user_id";
            String KEY_BOOKING_RECEIPTS = "bookingreceipts";
        }

        /**
         * Card response keys differ in case from the request keys in Params, for example
         * "cardLastfour" here against "cardLastFour", so the two sets cannot be swapped.
         */
        interface Card {
            String KEY_TOKEN = "cardToken";
            String KEY_LAST_FOUR = "cardLastfour";
            String KEY_NAME = "cardName";
            String KEY_TYPE =  "cardType";
            String KEY_EMAIL = "email";
            String KEY_SERVICE_CHARGE_TYPE = "serviceCharge";
            String KEY_SERVICE_CHARGE = "serviceChargeType";
            String KEY_END_DATE = "endDate";
            String KEY_CARD_ID ="cardId";
        }

        interface Booking {
            String KEY_BOOKING_REF = "bookReference";
            String KEY_BOOKING_TIME = "bookTime";
            String KEY_HOUSE = "house";
            String KEY_BOOKING_TOTAL = "bookingTotal";
            String KEY_TELE_ATLAS_ID = "teleAtlasId";
            String KEY_ID =  "_id";
            String KEY_LATITUDE =  "latitude";
            String KEY_LONGITUDE =  "longitude";
            String KEY_DESCRIPTION =  "description";
            String KEY_HOUSE_REQUIRED =  "houseRequired";
            String KEY_LAST_USED =  "lastUsed";
            String KEY_NUM_OF_PASSENGERS = "numberOfPassengers";
            String KEY_REFERENCE = "reference";
            String kEY_VEHICLE_REG = "vehicleRegistration";
            String KEY_DATE = "date";
            String KEY_COUNT = "count";
            String KEY_BOOK_CUSTOMER_REF = "bookCustomerReference";
            String KEY_BOOK_PICKUP_ID = "bookPickupId";
            String KEY_BOOK_POST_CODE_TAXI_COMPANY_ID = "bookPostCodeTaxiCompanyId";


        }

        interface History {
            String KEY_REFERENCE = "reference";
            String KEY_ID = "_id";
        }

        interface Search {
            String KEY_FIND_PICKUPS = "findAddresses";
        }

        interface Cancelation {
            String KEY_REFERENCE = "reference";
        }

        /**
         * These keys, such as "_id" and "vehicleTypeId", differ from the "id" key that Gson maps
         * into the vehicleTypeId field of the VehicleType entity.
         */
        interface VehicleType {
            String KEY_VEHICLETYPE_PRIVATE_ID = "_id";
            String KEY_VEHICLETYPE_ID = "vehicleTypeId";
            String KEY_VEHICLETYPE_KEY = "key";
            String KEY_VEHICLETYPE_TITLE = "title";
            String KEY_VEHICLETYPE_DESCRIPTION = "description";
        }
    }
}
