/*
 * Used by tests that need a booking the server knows about. The device registration must come
 * first, then the booking request. Each repository call runs on Schedulers.immediate and is read
 * with toBlocking, so the method returns only after both server answers. The Booking returned is
 * the one stored locally, with the server's references.
 */
package uk.co.beldanor.lib.activities;

import com.google.firebase.iid.FirebaseInstanceId;

import rx.schedulers.Schedulers;

import uk.co.beldanor.lib.activities.booking.BookingRepositoryImpl;
import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest;
import uk.co.beldanor.lib.activities.booking.api.model.BookingResponse;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.icabbipay.api.BookingApi;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.registration.userprofile.UserProfileRepositoryImpl;
import uk.co.beldanor.lib.registration.userprofile.api.UserApi;

/**
 * Registers the device to the signed-in user and books a journey from Leeds Station on the local
 * server through the app's repositories, and stores it with AmberDataHelper as the booking screen
 * does after a successful booking.
 */
public final class Journeys {

    /**
     * Only static helpers, so no instances.
     */
    private Journeys() {
    }

    public static Booking bookFromLeedsStation() {
        // The place doubles as the booking request's pickup and as the location stored with the
        // booking.
        LocationDetails place = new LocationDetails();
        place.description = "Leeds Station, New Station Street, Leeds, LS1 4DY";
        place.latitude = 53.7953;
        place.longitude = -1.5476;
        place.numberOfPassengers = 1;

        // The device is registered to the signed-in user as the phone number step does.
        new UserProfileRepositoryImpl(ICabbiServiceProvider.createService(UserApi.class, AmberApp.getInstance(), false),
                Schedulers.immediate())
                .loadRegister(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken())
                .filter(s -> !(s instanceof FetchingStart))
                .toBlocking().first();

        // This creates a second service, separate from the one used for registration, with the
        // same false flag.
        BookingApi api = ICabbiServiceProvider.createService(BookingApi.class, AmberApp.getInstance(), false);
        // The repository emits FetchingStart before its answer. Filtering it out makes first()
        // block until the next state, which this code expects to be a success.
        State state = new BookingRepositoryImpl(api, Schedulers.immediate())
                .loadPostBook(new BookingRequest(place.description, place.latitude, place.longitude, "", "1",
                        null, null, null, null, null, null, null, null, null, null, null, null, null))
                .filter(s -> !(s instanceof FetchingStart))
                .toBlocking().first();
        // Only a FetchingComplete is handled. Any other state makes this cast throw and fails the
        // calling test.
        BookingResponse response = (BookingResponse) ((FetchingComplete<?>) state).getContent();

        // The pickup place is stored as a location before the booking that refers to it.
        AmberDataHelper.addOrUpdateLocation(place);
        Booking booking = new Booking();
        booking.reference = response.getBookReference();
        booking.bookCustomerReference = response.getBookCustomerReference();
        // The stored address and postcode are short forms, unlike the full description sent to the
        // server.
        booking.address = "Leeds Station";
        booking.postCode = "LS1 4DY";
        booking.pickupLatitude = place.latitude;
        booking.pickupLongitude = place.longitude;
        booking.numberOfPassengers = 1;
        // The booking is stored as being for now.
        booking.bookingTime = System.currentTimeMillis();
        AmberDataHelper.insertBookingItem(booking, place);
        return booking;
    }
}
