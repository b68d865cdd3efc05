/*
 * Opens the splash screen with an empty intent and checks where it routes. A new user goes to
 * welcome. A registered user with no stored permissions goes to discount offers. One with both
 * offers and privacy stored goes to the card prompt. A registered user whose account is disabled
 * goes to welcome.
 */
package uk.co.beldanor.lib.registration.splash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.registration.Permissions;
import uk.co.beldanor.lib.registration.discountoffers.DiscountOffersActivity;
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType;
import uk.co.beldanor.lib.registration.welcome.WelcomeActivity;

public class SplashTest extends AppTest {

    @Test
    public void newUserReachesWelcome() {
        SplashActivity splash = open(SplashActivity.class, new Intent());
        Intent next = awaitNextActivity(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registeredUserWithoutPermissionsGoesToDiscountOffers() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        SplashActivity splash = open(SplashActivity.class, new Intent());
        Intent next = awaitNextActivity(splash);
        assertEquals(DiscountOffersActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registeredUserWithOffersAndPrivacyDoneGetsPaymentPromptOnFirstLaunch() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // Storing false still counts as answered; what matters is that PROMOS and GDPR both have
        // entries.
        Permissions.store(PermissionType.PROMOS, false);
        Permissions.store(PermissionType.GDPR, true);
        SplashActivity splash = open(SplashActivity.class, new Intent());
        Intent next = awaitNextActivity(splash);
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void failedTokenGoesToWelcome() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // A disabled account makes the token step fail, so splash goes to welcome even though
        // registration is stored.
        FirebaseAuth.disableUser("ann@example.org");
        SplashActivity splash = open(SplashActivity.class, new Intent());
        Intent next = awaitNextActivity(splash);
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
