/*
 * Drives the message history list, the message screen and the receipt screen through Robolectric.
 * Messages are inserted with AmberDataHelper and the list activity is opened. Rows are found by
 * their title text and clicked or long-pressed, and each intent the list starts is opened by hand
 * as the next screen. A message counts as unread when its row title is drawn bold, so being read
 * shows as the row turning plain after its detail screen has opened. The other cases open both
 * detail screens for an id with nothing stored, and check the receipt amount under a comma-decimal
 * locale. The row helpers search only the ListView's attached children.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.fcm.enums.PushNotificationType;
import uk.co.beldanor.lib.fcm.utils.NotificationUtilities;

public class MessageHistoryListActivityTest extends AppTest {

    @Test
    public void listOpensMessageAndReceiptMarksReadAndDeletes() {
        // Both messages share reference 100001; the receipt one carries the amount string 12.5
        // that the receipt screen later shows formatted.
        AmberDataHelper.insertMessage(new NotificationMessage(PushNotificationType.CAR_DISPATCHED, "Taxi on its way",
                "Your taxi is on its way", "Black Skoda", "AB12 CDE", null, null, "100001"));
        AmberDataHelper.insertMessage(new NotificationMessage(PushNotificationType.BOOKING_COMPLETE, "Your receipt",
                "Thank you for travelling", null, null, "12.5", "visa", "100001"));
        MessageHistoryListActivity list = openList();
        // Rows appear only once loading finishes, so both titles are waited for before any row is
        // touched; the new receipt starts unread and so bold.
        await(() -> row(list, "Your receipt") != null && row(list, "Taxi on its way") != null);
        assertTrue(bold(row(list, "Your receipt")));

        click(list, "Taxi on its way");
        // The click only starts an intent; it is taken from the shadow and opened here, so the
        // message screen is built from exactly what the list sent.
        Intent messageIntent = shadowOf(list).getNextStartedActivity();
        MessageActivity message = open(MessageActivity.class, messageIntent);
        assertEquals("Taxi on its way", text(message, R.id.header));
        assertEquals("AB12 CDE", text(message, R.id.txt_reg));

        // The receipt row must route to ReceiptActivity rather than MessageActivity, which the
        // component check below proves.
        click(list, "Your receipt");
        Intent receiptIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), receiptIntent.getComponent().getClassName());
        ReceiptActivity receipt = open(ReceiptActivity.class, receiptIntent);
        // The stored string 12.5 comes out with a pound sign and two decimals: £12.50.
        assertEquals("£12.50", text(receipt, R.id.amount));
        assertEquals("100001", text(receipt, R.id.txt_receipt_reference));
        // A fresh list is opened on every try of the condition, so the read state comes from a new
        // load; both rows must now be plain, each after its own detail screen was shown.
        await(() -> {
            MessageHistoryListActivity reopened = openList();
            return row(reopened, "Your receipt") != null && !bold(row(reopened, "Your receipt"))
                    && !bold(row(reopened, "Taxi on its way"));
        });

        // Deleting goes through the contextual action mode: the long-press listener is called with
        // the row's real adapter position and id, and the mode's first menu item is performed as
        // delete.
        ListView view = list.findViewById(android.R.id.list);
        View taxiRow = row(list, "Taxi on its way");
        int position = view.getPositionForView(taxiRow);
        view.getOnItemLongClickListener().onItemLongClick(view, taxiRow, position, view.getItemIdAtPosition(position));
        list.mMode.getMenu().performIdentifierAction(list.mMode.getMenu().getItem(0).getItemId(), 0);
        // Idling the main looper lets the delete and its toast finish before they are checked; one
        // row removed leaves the count at 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 message deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(1, view.getCount());

        // A third message arrives and the received-notification hook is called; the open list must
        // reload on its own, going from 1 row to 2.
        AmberDataHelper.insertMessage(new NotificationMessage(PushNotificationType.DRIVER_ARRIVED, "Your driver is here",
                "Your taxi is outside", null, null, null, null, "100001"));
        NotificationUtilities.INSTANCE.notifyNotificationReceived(RuntimeEnvironment.getApplication());
        await(() -> view.getCount() == 2);
    }

    @Test
    public void messageAndReceiptOfARemovedMessageOpenWithoutCrashing() {
        // No message is inserted in this case before id 404 is opened; the screen must finish
        // loading and still be running rather than finishing.
        MessageActivity message = open(MessageActivity.class, MessageActivity.getIntent(404));
        await(() -> !message.getSupportLoaderManager().hasRunningLoaders());
        assertFalse(message.isFinishing());

        ReceiptActivity receipt = open(ReceiptActivity.class, ReceiptActivity.getIntent(404));
        await(() -> !receipt.getSupportLoaderManager().hasRunningLoaders());
        assertFalse(receipt.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void receiptAmountKeepsItsValueOnACommaDecimalDevice() {
        // Under the de-DE qualifier the expected text is built with the same pattern in the
        // default locale, so the stored 12.5 must keep its value through parsing and be written
        // with that locale's decimal separator.
        NotificationMessage stored = AmberDataHelper.insertMessage(new NotificationMessage(PushNotificationType.BOOKING_COMPLETE,
                "Your receipt", "Thank you for travelling", null, null, "12.5", "visa", "100001"));
        ReceiptActivity receipt = open(ReceiptActivity.class, ReceiptActivity.getIntent(stored.getDbId()));
        await(() -> !receipt.getSupportLoaderManager().hasRunningLoaders());
        assertEquals("£" + new DecimalFormat("#.00").format(12.5), text(receipt, R.id.amount));
    }

    private static MessageHistoryListActivity openList() {
        return open(MessageHistoryListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MessageHistoryListActivity.class));
    }

    /** The shown row with this title, or null. */
    static View row(MessageHistoryListActivity list, String title) {
        // Only attached children are searched, so a row not laid out or scrolled off screen yields
        // null rather than a match.
        ListView view = list.findViewById(android.R.id.list);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (title.equals(title(view.getChildAt(i)).getText().toString())) {
                return view.getChildAt(i);
            }
        }
        return null;
    }

    /** Unread rows show their title in bold. */
    private static boolean bold(View row) {
        Typeface typeface = title(row).getTypeface();
        // && binds before ||, so a null typeface skips the style check and falls to the paint;
        // either a BOLD style bit or fake-bold paint counts as bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0 || title(row).getPaint().isFakeBoldText();
    }

    private static TextView title(View row) {
        return row.findViewById(R.id.message_text);
    }

    private static void click(MessageHistoryListActivity list, String title) {
        ListView view = list.findViewById(android.R.id.list);
        View row = row(list, title);
        // getPositionForView maps the child back to its adapter position, so the click carries the
        // same position and id a real tap would.
        int position = view.getPositionForView(row);
        view.performItemClick(row, position, view.getItemIdAtPosition(position));
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
