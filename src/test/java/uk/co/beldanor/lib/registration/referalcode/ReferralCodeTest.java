/*
 * Redeems referral codes for a registered user. A known code shows the success mark and turns the
 * skip button into next, which opens the privacy policy. An unknown code shows the fail mark and
 * the invalid-code error, and the success mark stays gone. Each code is typed in, then the test
 * waits for the add button and presses it.
 */
package uk.co.beldanor.lib.registration.referalcode;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity;

public class ReferralCodeTest extends AppTest {

    @Test
    public void knownCodeIsRedeemedAndNextGoesToPrivacyPolicy() {
        registeredUser("Ann Smith", "ann@example.org", "+447911123456");
        ReferralCodeActivity screen = openScreen();
        addCode(screen, "WELCOME10");
        await(() -> screen.findViewById(R.id.imageViewCodeSuccess).getVisibility() == View.VISIBLE);
        // The same button acts as skip and, after a code is redeemed, as next. Its label is
        // checked before it is clicked.
        Button next = screen.findViewById(R.id.buttonSkip);
        assertEquals(screen.getString(R.string.referral_code_next), next.getText().toString());
        next.performClick();
        Intent privacy = awaitNextActivity(screen);
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
    }

    @Test
    public void unknownCodeShowsTheError() {
        registeredUser("Ann Smith", "ann@example.org", "+447911123456");
        ReferralCodeActivity screen = openScreen();
        addCode(screen, "NOSUCHCODE");
        await(() -> screen.findViewById(R.id.imageViewCodeFail).getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.referral_code_invalid_code),
                ((TextInputLayout) screen.findViewById(R.id.textInputLayoutReferralCode)).getError().toString());
        // Both marks are checked, so a failed code cannot also show success.
        assertEquals(View.GONE, screen.findViewById(R.id.imageViewCodeSuccess).getVisibility());
    }

    private static ReferralCodeActivity openScreen() {
        return open(ReferralCodeActivity.class, new ReferralCodeActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
    }

    private static void addCode(ReferralCodeActivity screen, String code) {
        ((TextView) screen.findViewById(R.id.editTextReferralCode)).setText(code);
        // The code is typed first, and the click waits until the add button is visible.
        await(() -> screen.findViewById(R.id.buttonAddCode).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.buttonAddCode).performClick();
    }
}
