// Stand-in for the booking server's dispatch desk: answers every call the app makes, from what it
// has been sent (kept in memory) and from the data file stubs/localserver/data.json. No drivers
// are simulated.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One store per server. Users come from the bearer token (and are tied to the device uuids their
 * calls carry, which is how the calls without a token are placed); bookings get references from
 * here; each booking gets a vehicle of its type placed a little way from the pickup, dispatched
 * the zone's wait time before pickup and approaching it until then.
 * <p>
 * The data file is read from the system property "localserver.data", else from
 * stubs/localserver/data.json under the working directory, else from the class path resource
 * /localserver/data.json.
 */
final class BookingDesk {

    /** Coordinates in some replies are whole numbers of degrees x 3 600 000. */
    private static final double DEGREE_UNITS = 3600000d;
    private static final double EARTH_KM = 6371d;
    /** Approach speed of a dispatched vehicle, which places it this far from the pickup. */
    private static final double APPROACH_KMH = 20d;
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;
    private static final String PLATE_LETTERS = "ABCDEFGHJKLMNOPRSTUVWXY";

    static final class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class User {
        final String uid;
        String name = "";
        String email = "";
        String phone = "";
        boolean nameGiven;
        final Set<String> uuids = new LinkedHashSet<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, Boolean> permissions = new LinkedHashMap<>();
        String referralCode;
        boolean referred;
        final Map<String, Voucher> vouchers = new LinkedHashMap<>();
        final Map<String, Favourite> favourites = new LinkedHashMap<>();
        final List<String> payTokens = new ArrayList<>();

        User(String uid) {
            this.uid = uid;
        }
    }

    private static final class Voucher {
        JsonObject campaign;
        Date redemption;
        String bookReference;
    }

    private static final class Favourite {
        String description;
        double latitude;
        double longitude;
        int count;
        long lastUsed;
    }

    private static final class Booking {
        String reference;
        String customerReference;
        String uid;
        String zoneId;
        String vehicleKey;
        String registration;
        int vehicleId;
        int passengers;
        double pickupLatitude;
        double pickupLongitude;
        double startLatitude;
        double startLongitude;
        long time;
        long dispatchAt;
        long arriveAt;
        double total;
        boolean cancelled;
        Map<String, String> fields;
    }

    private static final class Card {
        String cardId;
        String uuid;
        String uid;
        String cardToken;
        String cardLastFour;
        String cardType;
        String endDate;
        String nickname;
        String provider;
    }

    private final JsonObject mData;
    private final String mBaseUrl;
    private final Map<String, User> mUsers = new LinkedHashMap<>();
    private final Map<String, String> mUuidOwners = new LinkedHashMap<>();
    private final Map<String, String> mReferralCodes = new LinkedHashMap<>();
    private final Map<String, Booking> mBookings = new LinkedHashMap<>();
    private final Map<String, Card> mCards = new LinkedHashMap<>();
    private final List<JsonObject> mFeedback = new ArrayList<>();
    private int mNextBooking = 1;
    private int mNextCard = 1;

    BookingDesk(String baseUrl) throws IOException {
        mBaseUrl = baseUrl;
        mData = loadData();
    }

    private static JsonObject loadData() throws IOException {
        String path = System.getProperty("localserver.data");
        File file = new File(path != null ? path : "stubs/localserver/data.json");
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(reader).getAsJsonObject();
            }
        }
        InputStream in = BookingDesk.class.getResourceAsStream("/localserver/data.json");
        if (in == null) {
            throw new IOException("No data file: " + file.getAbsolutePath()
                    + " (set -Dlocalserver.data=...)");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }

    static JsonObject fail(String description) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "0");
        reply.addProperty("description", description);
        return reply;
    }

    /** A new object with these keys of {@code from}. */
    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject json = new JsonObject();
        for (String key : keys) {
            json.add(key, from.get(key));
        }
        return json;
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", "1");
        return reply;
    }

    /**
     * Answers one call. {@code name} is the path below the base ("mobileapp/quotev1"),
     * {@code params} the query and form fields, {@code body} a JSON body, {@code claims} the
     * bearer token's payload (null without a usable token).
     */
    synchronized JsonObject serve(String method, String name, Map<String, String> params, JsonObject body,
                                  JsonObject claims) throws Status {
        User caller = caller(claims, params.get("uuid"));
        // The pay service's two paths are known by their endings.
        if (name.startsWith("mobileapp/auth/v2/") && name.endsWith("payments")) {
            name = "payment methods";
        } else if (name.startsWith("mobileapp/auth/v2/") && name.endsWith("paytoken")) {
            name = "pay token";
        }
        switch (method + " " + name) {
            case "GET mobileapp/auth/v2/permission":
                return getPermissions(need(caller));
            case "POST mobileapp/auth/v2/permission":
                return postPermission(need(caller), body);
            case "POST mobileapp/auth/v2/register":
                return register(need(caller), params, false);
            case "POST mobileapp/auth/v2/update":
                return register(need(caller), params, true);
            case "GET mobileapp/auth/v2/favouriteAddresses":
                return favouriteAddresses(need(caller));
            case "POST mobileapp/updatenotificationdeviceid":
                storeDevice(need(caller), params);
                return ok();
            case "POST promo/redeem":
                return redeem(need(caller), params.get("referralCode"));
            case "GET promo/list":
                return promoList(need(caller));
            case "GET promo/referral":
                return referral(need(caller));
            case "GET promo/publish":
                return publish(need(caller), params.get("campaign"));
            case "GET mobileapp/zoneinfov1":
                return zoneInfo(params);
            case "GET mobileapp/multiquote":
                return multiQuote(params);
            case "POST mobileapp/vehicle":
                return vehicleTypes();
            case "GET payment methods":
                return paymentMethods(need(caller));
            case "POST mobileapp/auth/v2/bookV2":
                return book(need(caller), params);
            case "POST pay token":
                return payToken(need(caller));
            case "GET mobileapp/account":
                return account(params.get("account_identifier"));
            case "POST mobileapp/accountuser":
                return accountUser(params);
            case "POST mobileapp/quotev1":
                return quote(params);
            case "POST mobileapp/findv1":
                return find(params);
            case "GET mobileapp/locateallvehicles":
                return locateAllVehicles(params);
            case "GET mobileapp/pickupcoordinates":
                return pickupCoordinates(params);
            case "GET mobileapp/locatevehicle":
                return locateVehicle(params);
            case "GET mobileapp/retrievebookingreference":
                return retrieveBookingReference(params);
            case "POST mobileapp/cancelbooking":
                return cancel(params);
            case "POST mobileapp/feedback":
                return feedback(params);
            case "GET mobileapp/cardtypeinfov1":
                return cardTypeInfo(params.get("cardType"));
            case "GET mobileapp/registercardv1":
                return registerCard(params);
            case "POST mobileapp/deletecardv1":
                return deleteCard(params);
            default:
                throw new Status(404, "No such call: " + method + " " + name);
        }
    }

    /** The push token the device's current owner stored for it, or null. */
    synchronized String notificationDeviceId(String uuid) {
        User user = mUsers.get(mUuidOwners.get(uuid));
        JsonObject device = user == null ? null : user.devices.get(uuid);
        return device == null ? null : text(device, "notificationDeviceId");
    }

    /** A field the booking with this reference was sent with (bookV2), or null. */
    synchronized String bookingField(String reference, String name) {
        Booking booking = mBookings.get(reference);
        return booking == null ? null : booking.fields.get(name);
    }

    // ---- users -------------------------------------------------------------------------------

    /**
     * The user named by the token (user_id, else sub), made or refreshed from its claims and tied
     * to the device uuid the call carries; null without a usable token.
     */
    private User caller(JsonObject claims, String uuid) {
        String uid = claims == null ? null : text(claims, "user_id");
        if (isEmpty(uid) && claims != null) {
            uid = text(claims, "sub");
        }
        if (isEmpty(uid)) {
            return null;
        }
        User user = mUsers.get(uid);
        if (user == null) {
            user = new User(uid);
            mUsers.put(uid, user);
        }
        if (text(claims, "email") != null) {
            user.email = text(claims, "email");
        }
        if (text(claims, "phone_number") != null) {
            user.phone = text(claims, "phone_number");
        }
        if (text(claims, "name") != null && !user.nameGiven) {
            user.name = text(claims, "name");
        }
        if (!isEmpty(uuid)) {
            user.uuids.add(uuid);
            mUuidOwners.put(uuid, uid);
        }
        return user;
    }

    private static User need(User caller) throws Status {
        if (caller == null) {
            throw new Status(401, "Sign in needed");
        }
        return caller;
    }

    private JsonObject getPermissions(User user) {
        JsonArray logs = new JsonArray();
        for (Map.Entry<String, Boolean> entry : user.permissions.entrySet()) {
            JsonObject log = new JsonObject();
            log.addProperty("permission", entry.getKey());
            log.addProperty("enabled", entry.getValue());
            logs.add(log);
        }
        JsonObject reply = ok();
        reply.add("logs", logs);
        return reply;
    }

    private JsonObject postPermission(User user, JsonObject body) {
        String permission = body == null ? null : text(body, "permission");
        if (!"PROMOS".equals(permission) && !"GDPR".equals(permission)) {
            return fail("Unknown permission");
        }
        if (!body.has("enabled") || !body.get("enabled").isJsonPrimitive()) {
            return fail("Permission needs enabled");
        }
        user.permissions.remove(permission);
        user.permissions.put(permission, body.get("enabled").getAsBoolean());
        return ok();
    }

    private JsonObject register(User user, Map<String, String> params, boolean update) {
        if (update) {
            String name = params.get("name");
            if (isEmpty(name)) {
                return fail("Name needed");
            }
            user.name = name.trim();
            user.nameGiven = true;
        }
        JsonObject device = storeDevice(user, params);
        JsonObject json = new JsonObject();
        json.addProperty("userIx", user.uid);
        json.addProperty("uuid", params.get("uuid") == null ? "" : params.get("uuid"));
        json.addProperty("name", user.name);
        json.addProperty("email", user.email);
        json.addProperty("telephone", user.phone);
        json.addProperty("photoUrl", "");
        json.addProperty("emailVerified", false);
        json.addProperty("mobileOs", text(device, "os"));
        json.addProperty("mobileOsVersion", text(device, "osVersion"));
        json.addProperty("appVersion", text(device, "appVersion"));
        JsonObject reply = ok();
        reply.add("user", json);
        return reply;
    }

    /** Keeps the push id and OS of the device the call came from, one entry per device uuid. */
    private JsonObject storeDevice(User user, Map<String, String> params) {
        String uuid = params.get("uuid") == null ? "" : params.get("uuid");
        JsonObject device = user.devices.get(uuid);
        if (device == null) {
            device = new JsonObject();
            device.addProperty("uuid", uuid);
            user.devices.put(uuid, device);
        }
        for (String key : new String[]{"notificationDeviceId", "os", "osVersion", "appVersion"}) {
            if (params.get(key) != null) {
                device.addProperty(key, params.get(key));
            }
        }
        return device;
    }

    private JsonObject favouriteAddresses(User user) {
        List<Favourite> favourites = new ArrayList<>(user.favourites.values());
        Collections.sort(favourites, new Comparator<Favourite>() {
            @Override
            public int compare(Favourite a, Favourite b) {
                if (a.count != b.count) {
                    return b.count - a.count;
                }
                return Long.compare(b.lastUsed, a.lastUsed);
            }
        });
        JsonArray addresses = new JsonArray();
        for (Favourite favourite : favourites) {
            JsonObject address = new JsonObject();
            address.addProperty("description", favourite.description);
            address.addProperty("latitude", String.valueOf(favourite.latitude));
            address.addProperty("longitude", String.valueOf(favourite.longitude));
            addresses.add(address);
        }
        JsonObject reply = ok();
        reply.add("addresses", addresses);
        return reply;
    }

    private static void addFavourite(User user, String description, double latitude, double longitude, long now) {
        if (isEmpty(description)) {
            return;
        }
        String key = description.trim().toLowerCase(Locale.UK);
        Favourite favourite = user.favourites.get(key);
        if (favourite == null) {
            favourite = new Favourite();
            favourite.description = description.trim();
            user.favourites.put(key, favourite);
        }
        favourite.latitude = latitude;
        favourite.longitude = longitude;
        favourite.count++;
        favourite.lastUsed = now;
    }

    // ---- promotions --------------------------------------------------------------------------

    private JsonObject campaign(String code) {
        if (isEmpty(code)) {
            return null;
        }
        for (JsonElement element : mData.getAsJsonArray("campaigns")) {
            JsonObject campaign = element.getAsJsonObject();
            if (code.trim().equalsIgnoreCase(text(campaign, "code"))) {
                return campaign;
            }
        }
        return null;
    }

    private static boolean isCurrent(JsonObject campaign, long now) {
        Date start = isoDate(text(campaign, "startDate"));
        Date end = isoDate(text(campaign, "expiration"));
        return (start == null || start.getTime() <= now) && (end == null || now <= end.getTime());
    }

    private static Voucher addVoucher(User user, JsonObject campaign) {
        String code = text(campaign, "code").toUpperCase(Locale.UK);
        Voucher voucher = user.vouchers.get(code);
        if (voucher == null) {
            voucher = new Voucher();
            voucher.campaign = campaign;
            user.vouchers.put(code, voucher);
        }
        return voucher;
    }

    private static JsonObject voucherJson(Voucher voucher, long now) {
        JsonObject json = voucher.campaign.deepCopy();
        json.addProperty("enabled", true);
        json.addProperty("valid", voucher.redemption == null && isCurrent(voucher.campaign, now));
        if (voucher.redemption != null) {
            json.addProperty("redemption", isoFormat().format(voucher.redemption));
        }
        return json;
    }

    private JsonObject promoList(User user) {
        long now = System.currentTimeMillis();
        JsonArray vouchers = new JsonArray();
        for (Voucher voucher : user.vouchers.values()) {
            vouchers.add(voucherJson(voucher, now));
        }
        JsonObject reply = ok();
        reply.add("vouchers", vouchers);
        return reply;
    }

    private JsonObject publish(User user, String code) {
        long now = System.currentTimeMillis();
        JsonObject campaign = campaign(code);
        if (campaign == null || bool(campaign, "referralProgram") || !isCurrent(campaign, now)) {
            return fail("Invalid promo code");
        }
        JsonObject reply = ok();
        reply.add("voucher", voucherJson(addVoucher(user, campaign), now));
        return reply;
    }

    private JsonObject referral(User user) {
        if (user.referralCode == null) {
            String letters = user.name.toUpperCase(Locale.UK).replaceAll("[^A-Z]", "");
            String prefix = letters.length() >= 4 ? letters.substring(0, 4) : (letters + "RIDE").substring(0, 4);
            String code;
            int n = 1000 + mReferralCodes.size();
            do {
                code = prefix + n++;
            } while (mReferralCodes.containsKey(code) || campaign(code) != null);
            user.referralCode = code;
            mReferralCodes.put(code, user.uid);
        }
        JsonObject code = new JsonObject();
        code.addProperty("code", user.referralCode);
        JsonObject reply = ok();
        reply.add("referral", code);
        return reply;
    }

    /** A friend's referral code gives the referral campaign's voucher, once; a campaign code its own. */
    private JsonObject redeem(User user, String code) {
        long now = System.currentTimeMillis();
        if (isEmpty(code)) {
            return fail("Enter a code");
        }
        String referrer = mReferralCodes.get(code.trim().toUpperCase(Locale.UK));
        if (referrer != null) {
            if (referrer.equals(user.uid)) {
                return fail("That is your own code");
            }
            if (user.referred) {
                return fail("A referral code has already been used");
            }
            JsonObject campaign = campaign(text(mData, "referralCampaign"));
            if (campaign == null || !isCurrent(campaign, now)) {
                return fail("The referral offer has ended");
            }
            user.referred = true;
            addVoucher(user, campaign);
            return ok();
        }
        JsonObject campaign = campaign(code);
        if (campaign == null || bool(campaign, "referralProgram") || !isCurrent(campaign, now)) {
            return fail("Invalid code");
        }
        if (user.vouchers.containsKey(text(campaign, "code").toUpperCase(Locale.UK))) {
            return fail("Code already used");
        }
        addVoucher(user, campaign);
        return ok();
    }

    private static double discounted(JsonObject campaign, double price) {
        JsonObject discount = campaign.getAsJsonObject("discount");
        double off = num(discount, "off");
        if (num(discount, "type") == 0) {
            return round2(price * (100 - off) / 100);
        }
        return round2(Math.max(0, price - off));
    }

    // ---- area, zones, tariffs ----------------------------------------------------------------

    /** The zone of a point, or null outside the area. */
    private JsonObject zoneAt(double latitude, double longitude) {
        JsonObject area = mData.getAsJsonObject("area");
        if (latitude < num(area, "south") || latitude > num(area, "north")
                || longitude < num(area, "west") || longitude > num(area, "east")) {
            return null;
        }
        JsonObject best = null;
        JsonObject rest = null;
        double bestKm = Double.MAX_VALUE;
        for (JsonElement element : mData.getAsJsonArray("zones")) {
            JsonObject zone = element.getAsJsonObject();
            if (!zone.has("latitude")) {
                if (rest == null) {
                    rest = zone;
                }
                continue;
            }
            double km = km(latitude, longitude, num(zone, "latitude"), num(zone, "longitude"));
            if (km <= num(zone, "radiusKm") && km < bestKm) {
                best = zone;
                bestKm = km;
            }
        }
        return best != null ? best : rest;
    }

    private JsonObject zoneInfo(Map<String, String> params) {
        Double latitude = dbl(params, "latitude");
        Double longitude = dbl(params, "longitude");
        JsonObject zone = latitude == null || longitude == null ? null : zoneAt(latitude, longitude);
        JsonObject reply = ok();
        if (zone == null) {
            reply.addProperty("zone", "-1");
            reply.addProperty("waitTime", "0");
            reply.addProperty("fullyBookedTimes", "");
            return reply;
        }
        reply.addProperty("zone", text(zone, "id"));
        reply.addProperty("waitTime", String.valueOf((int) num(zone, "waitTime")));
        reply.addProperty("fullyBookedTimes", fullyBookedTimes(zone, System.currentTimeMillis()));
        return reply;
    }

    private static long hourOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private int bookedInHour(String zoneId, long hour) {
        int count = 0;
        for (Booking booking : mBookings.values()) {
            if (!booking.cancelled && zoneId.equals(booking.zoneId) && hourOf(booking.time) == hour) {
                count++;
            }
        }
        return count;
    }

    /** The coming hours in which the zone's bookings reach its capacity, joined into intervals. */
    private String fullyBookedTimes(JsonObject zone, long now) {
        String zoneId = text(zone, "id");
        int capacity = (int) num(zone, "capacityPerHour");
        // Fullness counts only the uncancelled bookings made on this desk, measured against the
        // data file's capacityPerHour, and only for hours not yet over. For example, with a
        // capacity of 2 and bookings at 14:10 and 14:40 in one zone, the hour from 14:00 is full
        // and is written as the pair 14:00,15:00. An hour that starts where the previous full hour
        // ends extends that interval instead of starting a new one.
        TreeSet<Long> full = new TreeSet<>();
        for (Booking booking : mBookings.values()) {
            long hour = hourOf(booking.time);
            if (!booking.cancelled && zoneId.equals(booking.zoneId) && hour + HOUR > now
                    && bookedInHour(zoneId, hour) >= capacity) {
                full.add(hour);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
        StringBuilder times = new StringBuilder();
        Long start = null;
        Long end = null;
        for (Long hour : full) {
            if (end != null && hour.longValue() != end) {
                append(times, format, start, end);
                start = null;
            }
            if (start == null) {
                start = hour;
            }
            end = hour + HOUR;
        }
        if (start != null) {
            append(times, format, start, end);
        }
        return times.toString();
    }

    private static void append(StringBuilder times, SimpleDateFormat format, long start, long end) {
        if (times.length() > 0) {
            times.append(',');
        }
        times.append(format.format(new Date(start))).append(',').append(format.format(new Date(end)));
    }

    private JsonObject vehicleType(String key) {
        for (JsonElement element : mData.getAsJsonArray("vehicleTypes")) {
            if (element.getAsJsonObject().get("key").getAsString().equals(key)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private double fare(JsonObject type, double km) {
        return round2(Math.max(num(type, "minimum"), num(type, "base") + num(type, "perKm") * km));
    }

    private double maximumFare(JsonObject type, double fare) {
        return bool(type, "fixedFare") ? fare : round2(fare * (1 + num(mData, "quoteSpread")));
    }

    /** The cheapest vehicle type of each seat count that takes the passengers, fewest seats first. */
    private List<JsonObject> eligibleTypes(int passengers, double km) {
        Map<Integer, JsonObject> bySeats = new java.util.TreeMap<>();
        for (JsonElement element : mData.getAsJsonArray("vehicleTypes")) {
            JsonObject type = element.getAsJsonObject();
            int seats = (int) num(type, "seats");
            if (seats < passengers) {
                continue;
            }
            JsonObject cheapest = bySeats.get(seats);
            if (cheapest == null || fare(type, km) < fare(cheapest, km)) {
                bySeats.put(seats, type);
            }
        }
        return new ArrayList<>(bySeats.values());
    }

    private static int passengers(Map<String, String> params) {
        Double passengers = dbl(params, "numberOfPassengers");
        return passengers == null || passengers < 1 ? 1 : passengers.intValue();
    }

    private JsonObject quote(Map<String, String> params) {
        Double pickupLatitude = dbl(params, "pickupLatitude");
        Double pickupLongitude = dbl(params, "pickupLongitude");
        Double destLatitude = dbl(params, "destLatitude");
        Double destLongitude = dbl(params, "destLongitude");
        if (pickupLatitude == null || pickupLongitude == null || zoneAt(pickupLatitude, pickupLongitude) == null) {
            return fail("The pickup is outside our area");
        }
        if (destLatitude == null || destLongitude == null) {
            return fail("A quote needs a destination");
        }
        double km = km(pickupLatitude, pickupLongitude, destLatitude, destLongitude);
        int passengers = passengers(params);
        List<JsonObject> types;
        String key = params.get("vehicle_type");
        if (!isEmpty(key) && !"null".equals(key)) {
            JsonObject type = vehicleType(key);
            if (type == null) {
                return fail("Unknown vehicle type " + key);
            }
            if (num(type, "seats") < passengers) {
                return fail("A " + text(type, "title") + " seats " + (int) num(type, "seats"));
            }
            types = Collections.singletonList(type);
        } else {
            types = eligibleTypes(passengers, km);
            if (types.isEmpty()) {
                return fail("No vehicle takes " + passengers + " passengers");
            }
        }
        JsonObject campaign = campaign(params.get("voucherify_code"));
        if (campaign != null && !isCurrent(campaign, System.currentTimeMillis())) {
            campaign = null;
        }
        JsonArray prices = new JsonArray();
        for (JsonObject type : types) {
            double fare = fare(type, km);
            JsonObject price = new JsonObject();
            price.addProperty("description", (int) num(type, "seats") + " Seater");
            price.addProperty("minimumPrice", fare);
            price.addProperty("maximumPrice", maximumFare(type, fare));
            if (campaign != null) {
                price.addProperty("priceAfterDiscount", discounted(campaign, fare));
            }
            prices.add(price);
        }
        JsonObject reply = ok();
        reply.add("prices", prices);
        return reply;
    }

    private JsonObject multiQuote(Map<String, String> params) {
        Double pickupLatitude = dbl(params, "pickupLatitude");
        Double pickupLongitude = dbl(params, "pickupLongitude");
        Double destLatitude = dbl(params, "destLatitude");
        Double destLongitude = dbl(params, "destLongitude");
        if (pickupLatitude == null || pickupLongitude == null || zoneAt(pickupLatitude, pickupLongitude) == null) {
            return fail("The pickup is outside our area");
        }
        JsonArray vehicles = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("vehicleTypes")) {
            JsonObject type = element.getAsJsonObject();
            JsonObject vehicle = pick(type, "id", "title", "key", "seats", "wheelchair", "executive", "saloon");
            if (destLatitude != null && destLongitude != null) {
                double fare = fare(type, km(pickupLatitude, pickupLongitude, destLatitude, destLongitude));
                JsonObject quote = new JsonObject();
                quote.addProperty("fixedFare", bool(type, "fixedFare"));
                quote.addProperty("minimumPrice", fare);
                quote.addProperty("maximumPrice", maximumFare(type, fare));
                vehicle.add("quote", quote);
            }
            vehicles.add(vehicle);
        }
        JsonObject reply = ok();
        reply.add("vehicles", vehicles);
        return reply;
    }

    private JsonObject vehicleTypes() {
        JsonArray vehicles = new JsonArray();
        for (JsonElement element : mData.getAsJsonArray("vehicleTypes")) {
            vehicles.add(pick(element.getAsJsonObject(), "id", "key", "title", "description"));
        }
        JsonObject reply = ok();
        reply.add("vehicles", vehicles);
        return reply;
    }

    // ---- addresses ---------------------------------------------------------------------------

    private JsonObject find(Map<String, String> params) {
        String text = params.get("findPickup") == null ? "" : params.get("findPickup").toLowerCase(Locale.UK);
        List<String> words = new ArrayList<>();
        for (String word : text.split("[^a-z0-9]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        if (words.isEmpty()) {
            return fail("Type an address to search for");
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : mData.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            String description = text(address, "description").toLowerCase(Locale.UK);
            boolean all = true;
            for (String word : words) {
                all &= description.contains(word);
            }
            if (all) {
                found.add(address);
            }
        }
        if (found.isEmpty()) {
            JsonObject reply = new JsonObject();
            reply.addProperty("success", "0");
            return reply;
        }
        final Double latitude = dbl(params, "latitude");
        final Double longitude = dbl(params, "longitude");
        if ("0".equals(params.get("type")) && latitude != null && longitude != null) {
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(km(latitude, longitude, num(a, "latitude"), num(a, "longitude")),
                            km(latitude, longitude, num(b, "latitude"), num(b, "longitude")));
                }
            });
        }
        JsonArray addresses = new JsonArray();
        for (JsonObject address : found) {
            addresses.add(pick(address, "latitude", "longitude", "description", "houseRequired"));
        }
        JsonObject reply = ok();
        reply.add("findAddresses", addresses);
        return reply;
    }

    private JsonObject pickupCoordinates(Map<String, String> params) {
        String id = params.get("bookPickupId");
        for (JsonElement element : mData.getAsJsonArray("addresses")) {
            JsonObject address = element.getAsJsonObject();
            if (address.get("id").getAsString().equals(id)) {
                JsonObject reply = ok();
                // Pickups kept on the Ordnance Survey grid are answered with their grid reference.
                if (address.has("easting")) {
                    reply.addProperty("easting", num(address, "easting"));
                    reply.addProperty("northing", num(address, "northing"));
                    return reply;
                }
                reply.addProperty("latitude", units(num(address, "latitude")));
                reply.addProperty("longitude", units(num(address, "longitude")));
                return reply;
            }
        }
        return fail("Unknown pickup " + id);
    }

    // ---- bookings ----------------------------------------------------------------------------

    private JsonObject book(User user, Map<String, String> params) {
        long now = System.currentTimeMillis();
        Double pickupLatitude = dbl(params, "pickupLatitude");
        Double pickupLongitude = dbl(params, "pickupLongitude");
        Double destLatitude = dbl(params, "destLatitude");
        Double destLongitude = dbl(params, "destLongitude");
        if (pickupLatitude == null || pickupLongitude == null) {
            return fail("The booking needs a pickup");
        }
        JsonObject zone = zoneAt(pickupLatitude, pickupLongitude);
        if (zone == null) {
            return fail("Sorry, the pickup is outside our area");
        }
        long time = now;
        try {
            if (!isEmpty(params.get("bookTime"))) {
                time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).parse(params.get("bookTime")).getTime();
            }
        } catch (ParseException e) {
            return fail("Bad booking time " + params.get("bookTime"));
        }
        time = Math.max(time, now);
        String zoneId = text(zone, "id");
        if (bookedInHour(zoneId, hourOf(time)) >= (int) num(zone, "capacityPerHour")) {
            SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.UK);
            return fail("Sorry, we are fully booked between " + hhmm.format(new Date(hourOf(time)))
                    + " and " + hhmm.format(new Date(hourOf(time) + HOUR)));
        }
        int passengers = passengers(params);
        Double km = destLatitude == null || destLongitude == null ? null
                : km(pickupLatitude, pickupLongitude, destLatitude, destLongitude);
        JsonObject type;
        String key = params.get("vehicle_type");
        if (!isEmpty(key)) {
            type = vehicleType(key);
            if (type == null) {
                return fail("Unknown vehicle type " + key);
            }
            if (num(type, "seats") < passengers) {
                return fail("A " + text(type, "title") + " seats " + (int) num(type, "seats"));
            }
        } else {
            List<JsonObject> types = eligibleTypes(passengers, km == null ? 0 : km);
            if (types.isEmpty()) {
                return fail("No vehicle takes " + passengers + " passengers");
            }
            type = types.get(0);
        }
        String accountProblem = checkAccount(params.get("account_id"), params.get("account_fields"));
        if (accountProblem != null) {
            return fail(accountProblem);
        }
        for (String cardKey : new String[]{"cardId", "payment_ix"}) {
            if (!isEmpty(params.get(cardKey)) && !mCards.containsKey(params.get(cardKey))) {
                return fail("Unknown card " + params.get(cardKey));
            }
        }
        Voucher voucher = null;
        String code = params.get("voucherify_code");
        if (!isEmpty(code)) {
            voucher = user.vouchers.get(code.trim().toUpperCase(Locale.UK));
            if (voucher == null || voucher.redemption != null || !isCurrent(voucher.campaign, now)) {
                return fail("Invalid promo code " + code);
            }
        }

        // References are counted on this desk alone and live only in memory. The first booking
        // gets 100001, C100001 and vehicle id 1, and each new desk starts counting from 1 again.
        int n = mNextBooking++;
        Booking booking = new Booking();
        booking.reference = String.valueOf(100000 + n);
        booking.customerReference = "C" + (100000 + n);
        booking.uid = user.uid;
        booking.zoneId = zoneId;
        booking.vehicleKey = text(type, "key");
        booking.vehicleId = n;
        booking.passengers = passengers;
        booking.pickupLatitude = pickupLatitude;
        booking.pickupLongitude = pickupLongitude;
        booking.time = time;
        // The arrival is the later of the booked time and now plus the zone's wait, and dispatch
        // comes one wait earlier. With a 10-minute wait, a booking for now arrives in 10 minutes
        // and is dispatched at once, while a booking for three hours ahead is dispatched 2 h 50
        // min from now.
        long wait = (long) num(zone, "waitTime") * MINUTE;
        booking.arriveAt = Math.max(time, now + wait);
        booking.dispatchAt = booking.arriveAt - wait;
        // The Random is seeded from the reference, so for a given reference the bearing and
        // registration come out the same on every run; both are made up here rather than taken
        // from any real vehicle.
        Random random = new Random(booking.reference.hashCode());
        double bearing = random.nextDouble() * 2 * Math.PI;
        // The start distance is what 20 km/h covers during the wait: a 10-minute wait gives 20 ×
        // 10/60 ≈ 3.33 km. A zero wait still places the vehicle 0.5 km off, but then dispatchAt
        // equals arriveAt, so position reports it at the pickup from the start.
        double startKm = Math.max(0.5, APPROACH_KMH * wait / HOUR);
        booking.startLatitude = pickupLatitude + Math.toDegrees(startKm / EARTH_KM) * Math.cos(bearing);
        booking.startLongitude = pickupLongitude + Math.toDegrees(startKm / EARTH_KM) * Math.sin(bearing)
                / Math.cos(Math.toRadians(pickupLatitude));
        // A registration is two letters, two digits, a space and three letters, all drawn from
        // PLATE_LETTERS by the seeded Random; no vehicle record stands behind it.
        booking.registration = "" + letter(random) + letter(random) + String.format(Locale.UK, "%02d", random.nextInt(100))
                + " " + letter(random) + letter(random) + letter(random);
        booking.total = km == null ? 0 : fare(type, km);
        if (voucher != null) {
            booking.total = discounted(voucher.campaign, booking.total);
            voucher.redemption = new Date(now);
            voucher.bookReference = booking.reference;
        }
        booking.fields = new LinkedHashMap<>(params);
        mBookings.put(booking.reference, booking);
        addFavourite(user, params.get("pickupDescription"), pickupLatitude, pickupLongitude, now);
        if (km != null) {
            addFavourite(user, params.get("destDescription"), destLatitude, destLongitude, now);
        }

        JsonObject reply = ok();
        reply.addProperty("bookReference", booking.reference);
        reply.addProperty("bookCustomerReference", booking.customerReference);
        reply.addProperty("bookTime", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK).format(new Date(booking.arriveAt)));
        reply.addProperty("bookingTotal", booking.total);
        return reply;
    }

    private static char letter(Random random) {
        return PLATE_LETTERS.charAt(random.nextInt(PLATE_LETTERS.length()));
    }

    /** Null when no account is named or the account and its required answers are in order. */
    private String checkAccount(String accountId, String answersText) {
        if (isEmpty(accountId)) {
            return null;
        }
        JsonObject account = accountBy("id", accountId);
        if (account == null) {
            return "Unknown account " + accountId;
        }
        JsonObject answers = new JsonObject();
        if (!isEmpty(answersText)) {
            try {
                answers = new JsonParser().parse(answersText).getAsJsonObject();
            } catch (RuntimeException e) {
                return "Bad account details";
            }
        }
        for (JsonElement element : account.getAsJsonArray("account_fields")) {
            JsonObject field = element.getAsJsonObject();
            if (num(field, "active") != 1) {
                continue;
            }
            String answer = text(answers, text(field, "id"));
            if (isEmpty(answer)) {
                if (num(field, "required") == 1) {
                    return text(field, "title") + " is required";
                }
            } else if (!isEmpty(text(field, "regex")) && !answer.matches(text(field, "regex"))) {
                return text(field, "title") + " is not valid";
            }
        }
        return null;
    }

    /** The booking named by "reference", unless the calling device belongs to someone else. */
    private Booking booking(Map<String, String> params) {
        Booking booking = mBookings.get(params.get("reference"));
        String owner = mUuidOwners.get(params.get("uuid"));
        if (booking != null && owner != null && !owner.equals(booking.uid)) {
            return null;
        }
        return booking;
    }

    /**
     * The vehicle moves along a straight line in degrees from its start to the pickup, in
     * proportion to the time elapsed since dispatch. Halfway through the wait it is halfway there;
     * before dispatch done is 0 and after arrival it is 1.
     */
    private static double[] position(Booking booking, long now) {
        double done = booking.arriveAt <= booking.dispatchAt ? 1
                : Math.min(1, Math.max(0, (now - booking.dispatchAt) / (double) (booking.arriveAt - booking.dispatchAt)));
        return new double[]{
                booking.startLatitude + (booking.pickupLatitude - booking.startLatitude) * done,
                booking.startLongitude + (booking.pickupLongitude - booking.startLongitude) * done};
    }

    private JsonObject locateVehicle(Map<String, String> params) {
        long now = System.currentTimeMillis();
        Booking booking = booking(params);
        if (booking == null) {
            return fail("Unknown booking " + params.get("reference"));
        }
        if (booking.cancelled) {
            return fail("Booking " + booking.reference + " was cancelled");
        }
        if (now < booking.dispatchAt) {
            return fail("No vehicle has been dispatched yet");
        }
        double[] position = position(booking, now);
        JsonObject reply = ok();
        reply.addProperty("latitude", units(position[0]));
        reply.addProperty("longitude", units(position[1]));
        return reply;
    }

    private JsonObject retrieveBookingReference(Map<String, String> params) {
        Booking booking = booking(params);
        if (booking == null) {
            return fail("Unknown booking " + params.get("reference"));
        }
        if (booking.cancelled) {
            return fail("Booking " + booking.reference + " was cancelled");
        }
        JsonObject reply = ok();
        reply.addProperty("vehicleRegistration",
                System.currentTimeMillis() < booking.dispatchAt ? "-1" : booking.registration);
        return reply;
    }

    /** Vehicles of dispatched bookings within 10 km, until a quarter of an hour after pickup. */
    private JsonObject locateAllVehicles(Map<String, String> params) {
        long now = System.currentTimeMillis();
        Double latitude = dbl(params, "latitude");
        Double longitude = dbl(params, "longitude");
        JsonArray vehicles = new JsonArray();
        for (Booking booking : mBookings.values()) {
            // Only vehicles made up for this desk's own bookings are listed, so the list stays
            // empty until some booking has been dispatched, and each vehicle drops off a quarter
            // of an hour after its arrival.
            if (booking.cancelled || now < booking.dispatchAt || now > booking.arriveAt + 15 * MINUTE) {
                continue;
            }
            double[] position = position(booking, now);
            if (latitude != null && longitude != null && km(latitude, longitude, position[0], position[1]) > 10) {
                continue;
            }
            JsonObject vehicle = new JsonObject();
            vehicle.addProperty("id", booking.vehicleId);
            vehicle.addProperty("latitude", position[0]);
            vehicle.addProperty("longitude", position[1]);
            vehicles.add(vehicle);
        }
        JsonObject reply = ok();
        reply.addProperty("disabled", 0);
        reply.add("mobileAppLocateVehicles", vehicles);
        return reply;
    }

    private JsonObject cancel(Map<String, String> params) {
        Booking booking = booking(params);
        if (booking == null) {
            return fail("Unknown booking " + params.get("reference"));
        }
        if (booking.cancelled) {
            return fail("Booking " + booking.reference + " is already cancelled");
        }
        booking.cancelled = true;
        return ok();
    }

    private JsonObject feedback(Map<String, String> params) {
        String reference = params.get("reference");
        Integer rating = null;
        try {
            rating = Integer.valueOf(params.get("rating"));
        } catch (NumberFormatException e) {
            // left null
        }
        JsonObject reply;
        if (rating == null || rating < 0 || rating > 5) {
            reply = fail("Please rate from 0 to 5");
            reply.addProperty("reply", "Please rate your journey from 0 to 5.");
            return reply;
        }
        if (!isEmpty(reference) && booking(params) == null) {
            reply = fail("Unknown booking " + reference);
            reply.addProperty("reply", "We could not find booking " + reference + ".");
            return reply;
        }
        JsonObject entry = new JsonObject();
        for (String key : new String[]{"reference", "feedback", "rating", "uuid"}) {
            if (params.get(key) != null) {
                entry.addProperty(key, params.get(key));
            }
        }
        entry.addProperty("at", System.currentTimeMillis());
        mFeedback.add(entry);
        reply = ok();
        reply.addProperty("reply", rating >= 4
                ? "Thank you for your feedback. We are glad you enjoyed your journey."
                : "Thank you for your feedback. We are sorry it was not better, and will look into it.");
        return reply;
    }

    // ---- payment -----------------------------------------------------------------------------

    private JsonObject cardTypeInfo(String cardType) {
        JsonObject charges = mData.getAsJsonObject("cardTypes");
        JsonObject charge = cardType != null && charges.has(cardType) ? charges.getAsJsonObject(cardType) : null;
        JsonObject reply = ok();
        reply.addProperty("serviceChargeType", charge == null ? "" : text(charge, "serviceChargeType"));
        reply.addProperty("serviceCharge", charge == null ? "0" : text(charge, "serviceCharge"));
        return reply;
    }

    private JsonObject registerCard(Map<String, String> params) {
        String lastFour = params.get("cardLastFour");
        String endDate = params.get("endDate") == null ? "" : params.get("endDate").replaceAll("[^0-9]", "");
        if (isEmpty(params.get("cardToken")) || lastFour == null || !lastFour.matches("[0-9]{4}")) {
            return fail("Card details are incomplete");
        }
        if (!endDate.matches("[0-9]{4}")) {
            return fail("Bad card end date");
        }
        Calendar end = Calendar.getInstance();
        end.clear();
        end.set(2000 + Integer.parseInt(endDate.substring(2)), Integer.parseInt(endDate.substring(0, 2)), 1);
        if (end.getTimeInMillis() <= System.currentTimeMillis()) {
            return fail("The card has expired");
        }
        Card card = new Card();
        card.cardId = String.valueOf(5000 + mNextCard++);
        card.uuid = params.get("uuid");
        card.uid = mUuidOwners.get(card.uuid);
        card.cardToken = params.get("cardToken");
        card.cardLastFour = lastFour;
        card.cardType = params.get("cardType");
        card.endDate = endDate;
        card.nickname = params.get("nickname");
        card.provider = params.get("provider");
        mCards.put(card.cardId, card);
        JsonObject reply = ok();
        reply.addProperty("cardId", card.cardId);
        return reply;
    }

    private JsonObject deleteCard(Map<String, String> params) {
        Card card = mCards.get(params.get("cardId"));
        String owner = mUuidOwners.get(params.get("uuid"));
        if (card == null || !(card.uuid != null && card.uuid.equals(params.get("uuid"))
                || owner != null && owner.equals(card.uid))) {
            return fail("Unknown card " + params.get("cardId"));
        }
        mCards.remove(card.cardId);
        return ok();
    }

    /** The user's registered cards; the first is the default. */
    private JsonObject paymentMethods(User user) {
        JsonArray methods = new JsonArray();
        for (Card card : mCards.values()) {
            if (!user.uid.equals(card.uid) && !user.uuids.contains(card.uuid)) {
                continue;
            }
            JsonObject method = new JsonObject();
            method.addProperty("userPaymentMethodIx", card.cardId);
            method.addProperty("default", methods.size() == 0 ? 1 : 0);
            method.addProperty("paymentMethodLabel", isEmpty(card.nickname) ? "Card ending " + card.cardLastFour : card.nickname);
            method.addProperty("paymentMethodRef", "**** " + card.cardLastFour);
            method.addProperty("paymentMethodBrandRef", brand(card.cardType));
            methods.add(method);
        }
        JsonObject reply = ok();
        reply.add("paymentMethodsList", methods);
        return reply;
    }

    private static String brand(String cardType) {
        if ("1".equals(cardType) || "11".equals(cardType) || "13".equals(cardType)) {
            return "VISA";
        } else if ("2".equals(cardType) || "12".equals(cardType)) {
            return "MASTERCARD";
        } else if ("8".equals(cardType)) {
            return "AMEX";
        } else if ("10".equals(cardType)) {
            return "MAESTRO";
        }
        return "UNKNOWN";
    }

    private JsonObject payToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        user.payTokens.add(token);
        JsonObject json = new JsonObject();
        json.addProperty("paymentServiceToken", token);
        json.addProperty("url", mBaseUrl.substring("https://".length()) + "pay");
        JsonObject reply = ok();
        reply.add("token", json);
        return reply;
    }

    /** Whether {@link #payToken} issued this token to a user. */
    synchronized boolean issuedPayToken(String token) {
        for (User user : mUsers.values()) {
            if (user.payTokens.contains(token)) {
                return true;
            }
        }
        return false;
    }

    // ---- business accounts -------------------------------------------------------------------

    private JsonObject accountBy(String key, String value) {
        if (isEmpty(value)) {
            return null;
        }
        for (JsonElement element : mData.getAsJsonArray("accounts")) {
            if (value.trim().equalsIgnoreCase(text(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject withoutPassword(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private JsonObject account(String identifier) {
        JsonObject account = accountBy("account_identifier", identifier);
        if (account == null) {
            return fail("Invalid account " + identifier);
        }
        JsonObject copy = account.deepCopy();
        JsonArray users = new JsonArray();
        for (JsonElement user : account.getAsJsonArray("users")) {
            users.add(withoutPassword(user.getAsJsonObject()));
        }
        copy.add("users", users);
        JsonObject reply = ok();
        reply.add("account", copy);
        return reply;
    }

    private JsonObject accountUser(Map<String, String> params) {
        JsonObject account = accountBy("id", params.get("account_id"));
        if (account != null) {
            for (JsonElement element : account.getAsJsonArray("users")) {
                JsonObject user = element.getAsJsonObject();
                if (text(user, "user_id").equals(params.get("user_id"))
                        && text(user, "password").equals(params.get("password"))) {
                    JsonObject reply = ok();
                    reply.add("accountUser", withoutPassword(user));
                    return reply;
                }
            }
        }
        return fail("Wrong user or password");
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String text(JsonObject json, String key) {
        JsonElement element = json == null ? null : json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static double num(JsonObject json, String key) {
        return json.get(key).getAsDouble();
    }

    private static boolean bool(JsonObject json, String key) {
        return json.has(key) && json.get(key).getAsBoolean();
    }

    private static Double dbl(Map<String, String> params, String key) {
        try {
            return isEmpty(params.get(key)) ? null : Double.valueOf(params.get(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double round2(double value) {
        return Math.round(value * 100) / 100d;
    }

    private static String units(double degrees) {
        return String.valueOf(Math.round(degrees * DEGREE_UNITS));
    }

    private static double km(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLat = Math.toRadians(latitude2 - latitude1);
        double dLon = Math.toRadians(longitude2 - longitude1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_KM * Math.asin(Math.sqrt(a));
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Date isoDate(String text) {
        try {
            return text == null ? null : isoFormat().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
