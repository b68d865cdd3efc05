/*
 * Exercises the promotions screen. A code is entered through the add button's dialog and must be
 * listed, both on that screen and on a freshly opened one. An unknown code must raise an error
 * dialog and add no row. The invite menu item must share text that contains the stored referral
 * code. Each test waits for `errorLayout` to become visible before acting, which is its sign that
 * the screen's first state has been drawn. `enterCode` returns the entry dialog so that a later
 * dialog can be told apart from it.
 */
package uk.co.beldanor.lib.activities.promos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;

public class PromoActivityTest extends AppTest {

    @Test
    public void validCodeIsAddedAndListedByTheServer() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        PromoActivity promos = open(PromoActivity.class, new Intent());
        RecyclerView rows = promos.findViewById(R.id.rvPromos);
        await(() -> promos.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);

        enterCode(promos, "WELCOME10");
        // The adapter count reaching one shows the new code reached the list on the same screen
        // that entered it.
        await(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, rows.getVisibility());

        // A second, newly opened instance must show the code too, so the row does not depend on
        // state held by the first instance.
        PromoActivity reopened = open(PromoActivity.class, new Intent());
        RecyclerView listed = reopened.findViewById(R.id.rvPromos);
        // Both counts are awaited: the adapter can hold the item before the RecyclerView has laid
        // out a child, and `getChildAt(0)` below needs that child.
        await(() -> listed.getAdapter().getItemCount() == 1 && listed.getChildCount() == 1);
        assertEquals("WELCOME10", ((TextView) listed.getChildAt(0).findViewById(R.id.tvCode)).getText().toString());
        assertEquals("10% off", ((TextView) listed.getChildAt(0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void invalidCodeShowsTheError() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        PromoActivity promos = open(PromoActivity.class, new Intent());
        await(() -> promos.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);

        AlertDialog entry = enterCode(promos, "NOSUCHCODE");
        // The entry dialog stays the latest dialog until another one appears, so waiting for it to
        // change is how the error dialog is caught.
        await(() -> ShadowDialog.getLatestDialog() != entry);
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(promos.getString(R.string.invalid_promo_code), titleOf(error));
        // No row is added for the rejected code.
        assertEquals(0, ((RecyclerView) promos.findViewById(R.id.rvPromos)).getAdapter().getItemCount());
    }

    @Test
    public void inviteSharesTheReferralCodeAndKeepsIt() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        PromoActivity promos = open(PromoActivity.class, new Intent());
        // Waits until a Referral is stored in Realm. Idling the looper then runs any main-thread
        // work that is still pending before the code is read and the menu is clicked.
        await(() -> Realm.getDefaultInstance().where(Referral.class).findFirst() != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String code = Realm.getDefaultInstance().where(Referral.class).findFirst().getReferralCode();

        // `clickMenuItem` must return true, which requires the activity to handle the invite item.
        assertTrue(shadowOf(promos).clickMenuItem(R.id.action_invite));
        Intent chooser = shadowOf(promos).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser; the ACTION_SEND intent is carried inside it
        // under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is passed as the failure message, so a failing run shows what was
        // actually sent.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(code));
        // The invite text opens with the registered user's name.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ann Smith has invited you"));
    }

    /** Taps the add button, types the code into the dialog and confirms it. */
    private static AlertDialog enterCode(PromoActivity promos, String code) {
        // The dialog the add button shows is taken as the latest dialog; if some other dialog
        // appeared after it, the cast or the field lookup would fail.
        promos.findViewById(R.id.fab).performClick();
        AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextInputLayout) entry.findViewById(R.id.promo_code_wrapper)).getEditText().setText(code);
        entry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return entry;
    }

    /**
     * The title view comes from the appcompat ids because the dialog is a support AlertDialog.
     */
    private static String titleOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
