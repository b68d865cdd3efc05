/*
 * Checks that the booking confirmation screen shows a stored booking's pickup, time, passengers,
 * payment, total and destination, and where its two buttons lead. Before each test a user is
 * registered and the device scene is set up. booking() builds one fixed cash booking, and a test
 * may change it before opening the screen. openCompletion goes through CompletionActivity.show
 * from a bare activity, so the screen gets exactly the extras that show puts in.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CompletionTest extends AppTest {

    @Before
    public void signedIn() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    /** The booking as the booking screen stores it after the server's answer. */
    private static Booking booking() {
        // Fixed values are used so that each assertion can name its expected text, for example 5
        // passengers giving "5 passengers" and dTotal 12.0 giving "£12.00".
        Booking booking = new Booking();
        booking.reference = "100001";
        booking.bookCustomerReference = "C100001";
        booking.address = "Leeds Station, New Station Street";
        booking.postCode = "LEEDS, LS1 4DY";
        booking.destinationAddress = "Royal Armouries, Armouries Drive";
        booking.destinationPostcode = "LEEDS, LS10 1LT";
        booking.bookingTime = Scene.tomorrowAt(10, 30).getTimeInMillis();
        booking.numberOfPassengers = 5;
        // A paymentType and cardId of -1 are what the first test expects to be shown as "Cash".
        booking.paymentType = -1;
        booking.cardId = -1;
        booking.dTotal = 12.0;
        booking.waitTime = 4;
        return booking;
    }

    /** The confirmation as Booking opens it with CompletionActivity.show. */
    private static CompletionActivity openCompletion(Booking booking) {
        // A plain host activity exists only to receive the intent that show starts.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CompletionActivity.show(from, booking);
        return open(CompletionActivity.class, shadowOf(from).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCashBookingAndDoneGoesHome() {
        Booking booking = booking();
        CompletionActivity completion = openCompletion(booking);

        assertEquals("Leeds Station, New Station Street", text(completion, R.id.txt_address));
        // The expected time is built with the same UiUtils.convertDate call, so the check does not
        // depend on the date format or the locale.
        assertEquals(UiUtils.convertDate(booking.bookingTime, completion), text(completion, R.id.txt_booking_time));
        assertEquals("5 passengers", text(completion, R.id.txt_passengers));
        assertEquals("Cash", text(completion, R.id.numberCard));
        assertEquals("£12.00", text(completion, R.id.tv_total));
        assertEquals("Royal Armouries, Armouries Drive", text(completion, R.id.txt_address_dest));

        // The button is found by its visible text. Done must start HomeActivity and also finish
        // the confirmation.
        Scene.withText(completion.getWindow().getDecorView(), "Done").performClick();
        Intent next = shadowOf(completion).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(completion.isFinishing());
    }

    @Test
    public void showsTheStoredCardPaidWithAndFeedbackOpensLeaveFeedback() {
        Card card = new Card();
        card.cardLastfour = "4242";
        card.cardName = "Work";
        card.cardType = 1;
        card.endDate = "1230";
        card.cardId = "5001";
        Booking booking = booking();
        // The stored card's id becomes the booking's cardId. Setting paymentType to the card's
        // type (1) replaces the -1 cash marker, so the screen shows the card instead of "Cash".
        booking.cardId = AmberDataHelper.insertNewCard(card);
        booking.paymentType = card.cardType;
        CompletionActivity completion = openCompletion(booking);

        // The card's name "Work" and its last four digits "4242" appear in two separate views.
        assertEquals("Paid with Work card", text(completion, R.id.nameCard));
        assertEquals("Card ending 4242", text(completion, R.id.numberCard));

        Scene.withText(completion.getWindow().getDecorView(), "Leave feedback").performClick();
        Intent next = shadowOf(completion).getNextStartedActivity();
        assertEquals(LeaveFeedbackActivity.class.getName(), next.getComponent().getClassName());
    }
}
