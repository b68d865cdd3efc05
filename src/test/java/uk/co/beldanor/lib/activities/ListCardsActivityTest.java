/*
 * Tests the stored cards list together with the card registration flow: the card form, the
 * extra-data screen and the saved screen. Results between screens are handed back by hand with
 * receiveResult, in the order the app chains them. JudoOutcomes sets whether the card provider
 * approves or declines. The declined test sets nothing, so decline is the default, and each test
 * is reset to it afterwards. Deletions go to the server, and the tests check the toast and what
 * stays in the local database.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.judopay.JudoOutcomes;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.payments.AddCardExtraDataActivity;
import uk.co.beldanor.lib.activities.payments.CardRegistrationActivity;
import uk.co.beldanor.lib.activities.payments.CardSavedActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.ServerFacade;

public class ListCardsActivityTest extends AppTest {

    @After
    public void declineAgain() {
        // Restores the default decline so that an approval does not carry over into the next test.
        JudoOutcomes.decline();
    }

    @Test
    public void addedCardIsSavedOnServerAndDeletedByLongPress() throws Exception {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        JudoOutcomes.approve();
        ListCardsActivity list = open(ListCardsActivity.class, new Intent());

        // The saved screen is started only after the server stores the card, so the test waits for
        // it.
        Intent saved = awaitNextActivity(registerCard(list));
        assertEquals(CardSavedActivity.class.getName(), saved.getComponent().getClassName());
        CardSavedActivity savedScreen = open(CardSavedActivity.class, saved);
        // The values come from the form: the last four of "4111 1111 1111 1111", and 12 and 30
        // from "12/30". "Personal" is the preset name that registerCard accepts.
        assertEquals("1111", text(savedScreen, R.id.lastFourCard));
        assertEquals("12", text(savedScreen, R.id.monthCard));
        assertEquals("30", text(savedScreen, R.id.yearCard));
        assertEquals("Personal", text(savedScreen, R.id.nameCard));
        Cursor stored = AmberDataHelper.getCards();
        assertTrue(stored.moveToFirst());
        // The stored cardId is all digits, the id the server gave the card.
        assertTrue(stored.getString(stored.getColumnIndex("cardId")).matches("\\d+"));
        assertEquals(1, stored.getCount());

        // Done does not use its view argument here, so null is passed.
        savedScreen.onClickDone(null);
        list = open(ListCardsActivity.class, shadowOf(savedScreen).getNextStartedActivity());
        // Coming back to the list shows a popup with the card service charge, which OK dismisses.
        android.app.Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("+ 50p service charge", ((TextView) popup.findViewById(R.id.exampleFareText)).getText().toString());
        popup.findViewById(R.id.btn_ok).performClick();
        ListView rows = list.getListView();
        assertEquals(1, rows.getCount());
        Card card = AmberDataHelper.getCardFromDataBase(rows.getItemIdAtPosition(0));
        // The listener is called directly because the row is not really touched. This opens the
        // action mode held in mMode.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        // Menu item id 0 is the action that deletes the selected card.
        list.mMode.getMenu().performIdentifierAction(0, 0);
        // A refusal by the server would be toasted after this one.
        await(() -> "1 card deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, AmberDataHelper.getCards().getCount());
        assertEquals(0, list.getListView().getCount());
        // A second delete request for the same card returns success 0, which shows that the server
        // no longer holds it.
        assertEquals(0, ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "mobileapp/deletecardv1",
                card.prepareDeleteParams()).getInt("success"));
    }

    @Test
    public void cardTheServerKeepsStaysOnTheDevice() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // a card the server doesn't hold, so it refuses the delete
        Card stored = new Card();
        stored.cardLastfour = "1111";
        stored.endDate = "1230";
        stored.cardName = "Personal";
        // The card has no cardId, so the server refuses to delete it.
        AmberDataHelper.insertNewCard(stored);
        ListCardsActivity list = open(ListCardsActivity.class, new Intent());

        ListView rows = list.getListView();
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        list.mMode.getMenu().performIdentifierAction(0, 0);
        // On refusal the error toast is shown and the local row is kept.
        await(() -> list.getString(R.string.error_deleting_card).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, AmberDataHelper.getCards().getCount());
    }

    @Test
    public void cardRegisteredAcrossARecreationIsSaved() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        JudoOutcomes.approve();
        ListCardsActivity list = open(ListCardsActivity.class, new Intent());
        // ly_done is the add button. It starts card registration for a result.
        list.findViewById(R.id.ly_done).performClick();
        ShadowActivity.IntentForResult registration = shadowOf(list).getNextStartedActivityForResult();
        ActivityController<CardRegistrationActivity> controller =
                Robolectric.buildActivity(CardRegistrationActivity.class, registration.intent).setup();
        fillCardForm(controller.get());
        ShadowActivity.IntentForResult extra = shadowOf(controller.get()).getNextStartedActivityForResult();

        // rotated while the extra-data screen is open
        CardRegistrationActivity card = controller.recreate().get();
        AddCardExtraDataActivity extraData = open(AddCardExtraDataActivity.class, extra.intent);
        extraData.findViewById(R.id.payButton).performClick();
        shadowOf(card).receiveResult(extra.intent, shadowOf(extraData).getResultCode(), shadowOf(extraData).getResultIntent());
        shadowOf(list).receiveResult(registration.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        // Drops intents already queued on the list, so the await below sees the saved screen
        // started after the result.
        shadowOf(list).clearNextStartedActivities();

        assertEquals(CardSavedActivity.class.getName(), awaitNextActivity(list).getComponent().getClassName());
        assertEquals(1, AmberDataHelper.getCards().getCount());
    }

    @Test
    public void declinedCardShowsTheDeclineAndSavesNothing() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        ListCardsActivity list = open(ListCardsActivity.class, new Intent());
        list.findViewById(R.id.ly_done).performClick();
        ShadowActivity.IntentForResult registration = shadowOf(list).getNextStartedActivityForResult();
        CardRegistrationActivity card = open(CardRegistrationActivity.class, registration.intent);
        // Cleared before the form is filled, so later checks see only what the decline starts.
        shadowOf(list).clearNextStartedActivities();
        fillCardForm(card);

        // A declined card opens no extra-data screen.
        assertNull(shadowOf(card).getNextStartedActivity());
        shadowOf(list).receiveResult(registration.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        assertEquals(list.getString(R.string.err_card_declined), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AmberDataHelper.getCards().getCount());
    }

    @Test
    public void thirdCardIsRefused() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // Two cards are stored, and opening with "payment" set to true is then refused.
        for (String lastFour : new String[]{"1111", "4444"}) {
            Card stored = new Card();
            stored.cardLastfour = lastFour;
            stored.endDate = "1230";
            stored.cardName = "Personal";
            AmberDataHelper.insertNewCard(stored);
        }
        Intent another = new Intent(AmberApp.getInstance(), ListCardsActivity.class).putExtra("payment", true);
        ListCardsActivity list = open(ListCardsActivity.class, another);

        assertEquals(list.getString(R.string.error_more_than_two_cards), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // The add button is hidden when the limit is reached.
        assertEquals(android.view.View.GONE, list.findViewById(R.id.ly_done).getVisibility());
    }

    /**
     * Taps add on the list, fills the card form, takes the preset name and the stored e-mail, and
     * hands each screen's result back to the screen that asked for it.
     */
    private static ListCardsActivity registerCard(ListCardsActivity list) {
        list.findViewById(R.id.ly_done).performClick();
        // The intent is taken from the for-result queue, which the manual result delivery below
        // needs.
        ShadowActivity.IntentForResult registration = shadowOf(list).getNextStartedActivityForResult();
        CardRegistrationActivity card = open(CardRegistrationActivity.class, registration.intent);
        fillCardForm(card);

        ShadowActivity.IntentForResult extra = shadowOf(card).getNextStartedActivityForResult();
        AddCardExtraDataActivity extraData = open(AddCardExtraDataActivity.class, extra.intent);
        assertEquals("ann@example.org", ((EditText) extraData.findViewById(R.id.etxt_email)).getText().toString());
        extraData.findViewById(R.id.payButton).performClick();
        // Each result goes to the screen that asked for it: the extra data goes to the card form,
        // then the form's result goes to the list.
        shadowOf(card).receiveResult(extra.intent, shadowOf(extraData).getResultCode(), shadowOf(extraData).getResultIntent());
        shadowOf(list).receiveResult(registration.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        // Drops the registration intent still queued on the list, so the caller waits only for
        // what the result starts.
        shadowOf(list).clearNextStartedActivities();
        return list;
    }

    /** Number, expiry, security code and billing postcode, then the form's add button. */
    private static void fillCardForm(CardRegistrationActivity card) {
        // The form is the first child of the container. Its first four children are the fields in
        // the order of the values below.
        ViewGroup form = (ViewGroup) ((ViewGroup) card.findViewById(R.id.container)).getChildAt(0);
        String[] values = {"4111 1111 1111 1111", "12/30", "123", "LS1 4DY"};
        for (int i = 0; i < values.length; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        // The child right after the last field is the add button, index 4.
        form.getChildAt(values.length).performClick();
    }

    /**
     * The cast fails with a ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
