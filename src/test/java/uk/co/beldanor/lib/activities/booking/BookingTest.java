/*
 * Tests for the booking screen, run under Robolectric against the test server that AppTest and
 * Scene provide. Each test builds the screen from an intent shaped like Destination's and waits
 * until the pickup zone has loaded. It then drives the screen by clicking views, idling the main
 * looper and answering dialogs or started activities. Finally it checks the next activity's
 * extras, local tables or the booking the server recorded. A device setting changed by a test is
 * reset after every test, and the switch shadow is cleared in a finally block.
 */
package uk.co.beldanor.lib.activities.booking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.Call;
import retrofit2.Response;

import rx.observers.TestSubscriber;
import rx.schedulers.Schedulers;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.CompletionActivity;
import uk.co.beldanor.lib.activities.ErrorActivity;
import uk.co.beldanor.lib.activities.FullyBookedActivity;
import uk.co.beldanor.lib.activities.Scene;
import uk.co.beldanor.lib.activities.Switches;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorViewModel;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.icabbipay.api.BookingApi;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;

public class BookingTest extends AppTest {

    @Before
    public void signedIn() {
        // Every test starts signed in with this user and with the device Scene sets up, so booking
        // never stops at registration.
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    /** Settings outlive a test: the default tip one test turns on is turned off again. */
    @After
    public void noDefaultTip() {
        // Without this reset, a later test would open the booking screen with a default tip
        // already on.
        AmberApp.getSettings().setDefaultTipsEnabled(false);
    }

    /** The booking screen as Destination opens it: the pickup, the destination and its quote. */
    static Intent bookingFrom(LocationDetails pickup, LocationDetails destination, double min, double max) {
        // The keys must match what the booking screen reads. The discounted price is zero, so a
        // quote starts without a discount.
        Intent intent = new Intent();
        intent.putExtra("location_item", pickup);
        intent.putExtra("destination", destination);
        intent.putExtra("extraMinPrice", min);
        intent.putExtra("extraMaxPrice", max);
        intent.putExtra("extraPriceAfterDiscount", 0d);
        return intent;
    }

    static BookingActivity openBooking(Intent intent) {
        // The screen's zone field is private, so it is read by reflection. Clicking book before it
        // is set would act on a screen with no zone.
        BookingActivity booking = open(BookingActivity.class, intent);
        // the pickup's zone has been loaded
        await(() -> ReflectionHelpers.getField(booking, "mZoneInfo") != null);
        return booking;
    }

    /**
     * The minutes wheel steps in fives, so the minute is divided to get its index. For example, 30
     * gives item 6 and 32 would also give item 6. Day 1 is tomorrow, as the later fare assertions
     * on tomorrowAt show.
     */
    static void chooseTime(BookingActivity booking, int day, int hour, int minute) {
        ((WheelView) booking.findViewById(R.id.day)).setCurrentItem(day);
        ((WheelView) booking.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) booking.findViewById(R.id.mins)).setCurrentItem(minute / 5);
    }

    private static int rows(String table) {
        // Queries every column and every row with no filter. The cursor is closed before returning
        // so no database handle is leaked between assertions.
        Cursor cursor = DataBaseHelper.getDB().query(table, null, null, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void cashBookingSendsWhatWasChosenAndOpensTheConfirmation() {
        BookingActivity booking = openBooking(bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32));
        // Tomorrow at 10:30, which the pickup time assertion below checks to within one minute.
        chooseTime(booking, 1, 10, 30);

        booking.findViewById(R.id.btn_note).performClick();
        ((EditText) booking.findViewById(R.id.etxt_notes)).setText("Blue door");
        // Saving the note changes the note button's label to the saved text. This is how the test
        // knows the note dialog was closed by its done button.
        booking.findViewById(R.id.ly_done).performClick();
        assertEquals(booking.getString(R.string.note_saved),
                ((TextView) booking.findViewById(R.id.textButtonNote)).getText().toString());

        // the vehicle selector answers five passengers in a minibus
        booking.findViewById(R.id.flVehicleSelectorButtonWrapper).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(booking).getNextStartedActivityForResult();
        // Starting for a result is also recorded as a plain start. Taking it off that queue too
        // means the next activity read later is the one opened after booking, not the vehicle
        // selector.
        shadowOf(booking).getNextStartedActivity();
        Intent chosen = new Intent();
        chosen.putExtra("PassengerNumber", 5);
        // The reply the selector would send: five passengers and a minibus model whose arguments
        // include the 12 fare.
        chosen.putExtra("VehicleModel", new VehicleSelectorViewModel("6", "Minibus", "MB8", 12f, 12f, 8, false, false, false));
        shadowOf(booking).receiveResult(selector.intent, Activity.RESULT_OK, chosen);

        booking.findViewById(R.id.btn_book).performClick();
        // Clicking book posts work to the main looper. Idling it lets the payment buttons appear
        // before one is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent next = awaitNextActivity(booking);

        assertEquals(CompletionActivity.class.getName(), next.getComponent().getClassName());
        // the server's fare for a minibus and its pickup time: tomorrow at 10:30
        assertEquals(12.0, next.getDoubleExtra("double_fare_estimate_amount", 0), 1e-9);
        // Compared to within 60000 ms, so seconds spent in the test do not matter.
        assertEquals(Scene.tomorrowAt(10, 30).getTimeInMillis(), next.getLongExtra("booking_time", 0), 60000);
        assertEquals(5, next.getIntExtra("passengers", 0));
        assertEquals(1, rows("history"));
        assertEquals(1, rows("active_booking"));
        // Two location rows: the pickup and the destination. One history row and one active
        // booking come from the single booking just made.
        assertEquals(2, rows("location"));
        assertTrue(booking.isFinishing());
    }

    @Test
    public void cardBookingSendsTheSavedCard() throws Exception {
        // a card saved as the card screens save it: registered on the server, then stored
        Card card = new Card();
        card.cardToken = "tok-1111";
        card.cardLastfour = "1111";
        card.endDate = "1230";
        card.cardType = 1;
        card.cardName = "Personal";
        // The server hands out the card id on registration. It is stored on the card so the
        // booking request can carry it.
        card.cardId = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/registercardv1",
                card.preparePostParams("consumer")).getString("cardId");
        AmberDataHelper.insertNewCard(card);
        BookingActivity booking = openBooking(bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32));

        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last four digits are shown, behind four asterisks.
        assertEquals("**** 1111", ((TextView) booking.findViewById(R.id.numberCard)).getText().toString());
        booking.findViewById(R.id.lyCard).performClick();
        // the first card payment explains card fares first
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Intent next = awaitNextActivity(booking);

        assertEquals(CompletionActivity.class.getName(), next.getComponent().getClassName());
        // The server's own card id is what the booking sends, while the extra below carries the
        // card's local row id.
        assertEquals(card.cardId, SERVER.bookingField(next.getStringExtra("bookingReference"), "cardId"));
        assertEquals(card._id, next.getLongExtra("cardId", 0));
        // The default passed is true, so this passes only when the extra is present and false.
        assertFalse(next.getBooleanExtra("isPaidByAccount", true));
    }

    /** A card saved as the card screens save it: registered on the server, then stored. */
    private static Card savedCard(String lastFour, String endDate) throws Exception {
        Card card = new Card();
        // The token and card name are fixed per card, and only the last four digits and end date
        // vary between callers.
        card.cardToken = "tok-" + lastFour;
        card.cardLastfour = lastFour;
        card.endDate = endDate;
        card.cardType = 1;
        card.cardName = "Personal";
        card.cardId = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/registercardv1",
                card.preparePostParams("consumer")).getString("cardId");
        AmberDataHelper.insertNewCard(card);
        return card;
    }

    @Test
    public void aCardInItsLastMonthStillPays() throws Exception {
        // The end date is this month in MMyy form: two-digit month, then two-digit year. The card
        // therefore expires within the current month and must still be accepted.
        savedCard("2222", new SimpleDateFormat("MMyy", Locale.getDefault()).format(new Date()));
        // Marking the first card payment as done skips the explanation dialog, so clicking the
        // card row books straight away.
        AmberApp.getSettings().setCardFirstPay(false);
        BookingActivity booking = openBooking(bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32));

        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        booking.findViewById(R.id.lyCard).performClick();

        assertEquals(CompletionActivity.class.getName(), awaitNextActivity(booking).getComponent().getClassName());
    }

    @Test
    public void droppingThePromotionToPayCashShowsAndSendsTheFullPrice() throws Exception {
        // Publishes the code for this company and device, blocking for the first result. The
        // promotion then exists before the screen loads its promotions list.
        ICabbiServiceProvider.createService(PromotionAPI.class, RuntimeEnvironment.getApplication(), false)
                .publishPromoCode("WELCOME10", AmberApp.getSettings().getTaxiCompanyId(), AmberApp.getSettings().obtainUuid())
                .toBlocking().first();
        // with a default tip the cash request carries both totals
        AmberApp.getSettings().setDefaultTipsEnabled(true);
        BookingActivity booking = openBooking(bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32));
        Spinner promos = booking.findViewById(R.id.promo_spinner);
        // Waits for the spinner to hold two entries, and picks the one at position 1, which is the
        // voucher.
        await(() -> promos.getCount() == 2);
        promos.setSelection(1);
        TextView fare = booking.findViewById(R.id.txt_fare);
        // the quote with the voucher: ten percent off
        await(() -> fare.getText().toString().equals("£5.50 £4.95"));

        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        booking.findViewById(R.id.btn_pay_cash).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = awaitNextActivity(booking);

        // With the promotion dropped, the fare view shows only the full price again.
        assertEquals("£5.50", fare.getText().toString());
        assertEquals(5.5, Double.parseDouble(SERVER.bookingField(next.getStringExtra("bookingReference"),
                "total_to_pay_post_discount")), 1e-9);
    }

    @Test
    public void vehicleTypesCompletedWithoutContentSaveNothing() {
        // The real booking service against the test server; no request is expected here anyway.
        BookingApi api = ICabbiServiceProvider.createService(BookingApi.class, RuntimeEnvironment.getApplication(), false);
        TestSubscriber<Void> saved = new TestSubscriber<>();

        // The immediate scheduler runs the save on the subscribing thread, so the subscriber's
        // state can be checked at once. The completed state carries null content.
        new BookingRepositoryImpl(api, Schedulers.immediate()).saveVehicleTypeList(new FetchingComplete<>(null)).subscribe(saved);

        saved.assertNoErrors();
        // A null list is simply finished: no values, no error, just completion.
        saved.assertNoValues();
        saved.assertCompleted();
    }

    /** The account as the accounts screen stored it, its user's password changed since. */
    private static void storedAccountWithAnOldPassword() {
        // Works on the default Realm instance, which is where the booking screen looks for the
        // stored account.
        BusinessAccountsRepository repository = new BusinessAccountsRepository(Realm.getDefaultInstance());
        // A one-element array lets the callback hand the account back, since the anonymous class
        // cannot assign a local variable.
        final Account[] found = new Account[1];
        repository.getAccountByIdentifier("NWIDGETS", new retrofit2.Callback<AccountResponse>() {
            @Override
            public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {
                found[0] = response.body().account;
            }

            @Override
            public void onFailure(Call<AccountResponse> call, Throwable t) {
            }
        });
        // The lookup answers asynchronously. Polling until the callback has set the account keeps
        // the stored copy from being saved empty.
        await(() -> found[0] != null);
        found[0].account_identifier = "NWIDGETS";
        found[0].currentUser = found[0].users.get(0);
        // Stores an outdated password. The booking must then ask again, and the test enters the
        // current one.
        found[0].currentUser.password = "widgets0";
        repository.saveAccount(found[0]);
    }

    @Test
    public void accountBookingSignsTheUserInAgainAndSendsTheAnswers() {
        storedAccountWithAnOldPassword();
        BookingActivity booking = openBooking(bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32));

        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        booking.findViewById(R.id.btn_pay_account).performClick();
        // Waits until the dialog fragment with this tag exists and has a view, then works inside
        // that view.
        View auth = awaitDialog(booking, "AuthDialog");
        ((TextInputLayout) auth.findViewById(R.id.account_password_wrapper)).getEditText().setText("widgets1");
        auth.findViewById(R.id.account_verify_btn).performClick();
        View details = awaitDialog(booking, "DetailsDialog");
        LinearLayout questions = details.findViewById(R.id.account_further_detail_container);
        ((Spinner) questions.getChildAt(0).findViewById(R.id.account_spinner)).setSelection(1);
        ((TextInputLayout) questions.getChildAt(1).findViewById(R.id.account_further_detail_wrapper))
                .getEditText().setText("4711");
        // The answers go with the booking as JSON keyed by question number, as the account_fields
        // assertion below shows.
        details.findViewById(R.id.account_further_verify_btn).performClick();
        Intent next = awaitNextActivity(booking);

        assertEquals(CompletionActivity.class.getName(), next.getComponent().getClassName());
        String reference = next.getStringExtra("bookingReference");
        // The account's server id, not the identifier typed on the accounts screen.
        assertEquals("301", SERVER.bookingField(reference, "account_id"));
        assertEquals("{\"1\":\"Engineering\",\"2\":\"4711\"}", SERVER.bookingField(reference, "account_fields"));
        assertTrue(next.getBooleanExtra("isPaidByAccount", false));
    }

    @Test
    public void accountCheckAnsweredAfterTheScreenIsGoneOpensNoForm() {
        storedAccountWithAnOldPassword();
        // Built through a controller rather than open, so the test can drive the screen's
        // lifecycle to its end itself.
        ActivityController<BookingActivity> controller = Robolectric.buildActivity(BookingActivity.class,
                bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32)).setup();
        BookingActivity booking = controller.get();
        // The same zone wait as openBooking, repeated because the screen was not opened through
        // it.
        await(() -> ReflectionHelpers.getField(booking, "mZoneInfo") != null);
        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        booking.findViewById(R.id.btn_pay_account).performClick();

        // rotated away while the check is on its way; its refusal then arrives
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; ) {
            // Idles for a wall-clock second. An answer from another thread can then land on the
            // main looper and be handled after the screen is gone.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // No password dialog fragment may have been added once the refusal arrived.
        assertNull(booking.getSupportFragmentManager().findFragmentByTag("AuthDialog"));
    }

    /** Waits for the booking screen's dialog fragment with the tag and returns its view. */
    private static View awaitDialog(BookingActivity booking, String tag) {
        // Both checks are needed: a fragment can be attached before its view is created, and
        // reading its view too early would give null.
        await(() -> booking.getSupportFragmentManager().findFragmentByTag(tag) != null
                && booking.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return booking.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void serverRefusalOpensTheErrorScreen() {
        BookingActivity booking = openBooking(bookingFrom(Scene.airport(), Scene.armouries(), 20, 23));
        chooseTime(booking, 1, 11, 30);
        // other customers fill the airport's 11 o'clock hour meanwhile
        Scene.fillZone(Scene.airport(), Scene.tomorrowAt(11, 30));

        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        booking.findViewById(R.id.btn_pay_cash).performClick();
        Intent next = awaitNextActivity(booking);

        assertEquals(ErrorActivity.class.getName(), next.getComponent().getClassName());
        // For a pickup at 11:30 the refusal names the whole hour, 11:00 to 12:00.
        assertEquals("Sorry, we are fully booked between 11:00 and 12:00", next.getStringExtra("message"));
        assertTrue(booking.isFinishing());
    }

    @Test
    public void fullyBookedTimeOpensTheFullyBookedScreenWithTheNextFreeTime() {
        // Filled before the screen opens. Clicking book therefore finds the hour full at once,
        // with no payment step.
        Scene.fillZone(Scene.airport(), Scene.tomorrowAt(9, 30));
        BookingActivity booking = openBooking(bookingFrom(Scene.airport(), Scene.armouries(), 20, 23));
        chooseTime(booking, 1, 9, 30);

        booking.findViewById(R.id.btn_book).performClick();
        Intent next = awaitNextActivity(booking);

        assertEquals(FullyBookedActivity.class.getName(), next.getComponent().getClassName());
        Calendar free = Calendar.getInstance();
        free.setTimeInMillis(next.getLongExtra("extraTime", 0));
        // With 9:30 full, the next free time offered is 10:00, the start of the following hour.
        assertEquals(10, free.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, free.get(Calendar.MINUTE));
    }

    @Test
    public void pickupOutsideTheAreaShowsTheOutOfAreaDialog() {
        LocationDetails york = Scene.place(Scene.YORK, 53.9580, -1.0930);
        // A pickup in York with prices of -1, so there is no quote.
        BookingActivity booking = openBooking(bookingFrom(york, Scene.station(), -1, -1));

        booking.findViewById(R.id.btn_book).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OutOfAreaDialog);
        assertTrue(dialog.isShowing());
        // The dialog is the only reaction: no activity is started.
        assertEquals(null, shadowOf(booking).getNextStartedActivity());
    }

    @Test
    @Config(shadows = Switches.class)
    public void withCashOffAndNoCardOrAccountTheNoPaymentMethodAlertShows() {
        // Turns cash payment off through the switch shadow. No card or account is stored in this
        // test.
        Switches.set(R.string.cash_payments_enabled, false);
        try {
            BookingActivity booking = openBooking(bookingFrom(Scene.station(), Scene.armouries(), 5.5, 6.32));
            booking.findViewById(R.id.btn_book).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(alert.isShowing());
            assertNotNull(Scene.withText(alert.getWindow().getDecorView(),
                    booking.getString(R.string.alert_message_no_payment_method)));
            assertEquals(null, shadowOf(booking).getNextStartedActivity());
        } finally {
            // Cleared in finally, so a failed assertion cannot leave cash off for later tests.
            Switches.clear();
        }
    }
}
