/*
 * Drives the discount offers screen for a registered user. Flipping the offers switch and pressing
 * next must open the referral code screen and leave PROMOS stored as true on the server.
 */
package uk.co.beldanor.lib.registration.discountoffers;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.registration.Permissions;
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType;
import uk.co.beldanor.lib.registration.referalcode.ReferralCodeActivity;

public class DiscountOffersTest extends AppTest {

    @Test
    public void choiceIsStoredOnTheServerAndReferralCodeComesNext() {
        registeredUser("Ann Smith", "ann@example.org", "+447911123456");
        DiscountOffersActivity screen = open(DiscountOffersActivity.class,
                new DiscountOffersActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
        // A single click changes the switch from its starting state, so the true asserted at the
        // end holds only if the switch starts off.
        screen.findViewById(R.id.switchOffers).performClick();
        screen.findViewById(R.id.buttonNext).performClick();
        Intent next = awaitNextActivity(screen);
        assertEquals(ReferralCodeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, Permissions.stored().get(PermissionType.PROMOS));
    }
}
