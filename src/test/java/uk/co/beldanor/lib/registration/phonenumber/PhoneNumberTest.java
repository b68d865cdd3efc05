/*
 * Drives the phone verification screen under a UK locale. A number typed in national form is sent
 * in international form. The code that PhoneAuthProvider recorded for it is then typed in, or
 * delivered by an SMS Retriever broadcast, and the next screen depends on the user's stored
 * permissions. Other tests check refused numbers and codes, check that clearing the number after a
 * code went out sends no second code, and check that the PIN field draws extra digits in the
 * layout's text colour. The helpers sign up a user, make an earlier booking, open the screen and
 * send a number.
 */
package uk.co.beldanor.lib.registration.phonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import rx.schedulers.Schedulers;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.booking.BookingRepositoryImpl;
import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.icabbipay.api.BookingApi;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.registration.Permissions;
import uk.co.beldanor.lib.registration.discountoffers.DiscountOffersActivity;
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType;
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity;

/** A phone in the UK, so the number is typed as a UK number. */
@Config(qualifiers = "en-rGB")
public class PhoneNumberTest extends AppTest {

    /**
     * This is the international form of the typed 07911 123456: the leading 0 is dropped and +44
     * put in front. It is the key used to look up the sent code.
     */
    private static final String PHONE = "+447911123456";

    @Test
    public void codeLinksThePhoneRegistersAndLeadsANewUserToDiscountOffers() {
        FirebaseUser user = signedUp("Ann Smith", "ann@example.org");
        // Needed for the two location rows asserted at the end.
        bookedBefore(user);
        PhoneNumberActivity screen = openScreen();
        send(screen, "07911 123456");
        // Once the PIN group shows, a code has been sent and can be read back for this number.
        await(() -> screen.findViewById(R.id.groupPinEntry).getVisibility() == View.VISIBLE);
        ((TextView) screen.findViewById(R.id.editTextSmsCode)).setText(PhoneAuthProvider.getLastCodeSentTo(PHONE));

        Intent next = awaitNextActivity(screen);
        assertEquals(DiscountOffersActivity.class.getName(), next.getComponent().getClassName());
        // For one more second no other activity may start, so saving both addresses leads to the
        // single start asserted above.
        long quiet = System.currentTimeMillis() + 1000;
        await(() -> {
            assertNull("one route for all saved addresses", shadowOf(screen).getNextStartedActivity());
            return System.currentTimeMillis() > quiet;
        });
        assertEquals(PHONE, user.getPhoneNumber());
        Settings settings = AmberApp.getSettings();
        assertEquals("Ann Smith", settings.getUserName());
        assertEquals("ann@example.org", settings.getEmail());
        assertEquals(PHONE, settings.getPhoneNumber());
        assertTrue(settings.isRegistered());
        // Try-with-resources closes the cursor. The count of 2 matches the booking's pickup and
        // destination.
        try (Cursor saved = DataBaseHelper.getDB().query("location", new String[]{"description"}, null, null, null, null, null)) {
            assertEquals(2, saved.getCount());
        }
    }

    @Test
    public void invalidNumberAndWrongCodeAreRefused() {
        FirebaseUser user = signedUp("Ann Smith", "ann@example.org");
        PhoneNumberActivity screen = openScreen();
        // Eight digits are too short for a UK mobile number, so the number error shows and no code
        // is recorded for the full number.
        send(screen, "07911 12");
        await(() -> ((TextInputLayout) screen.findViewById(R.id.textInputLayoutPhoneNumber)).getError() != null);
        assertEquals(screen.getString(R.string.phone_number_error_invalid_phone_number),
                ((TextInputLayout) screen.findViewById(R.id.textInputLayoutPhoneNumber)).getError().toString());
        assertNull(PhoneAuthProvider.getLastCodeSentTo(PHONE));

        send(screen, "07911 123456");
        await(() -> screen.findViewById(R.id.groupPinEntry).getVisibility() == View.VISIBLE);
        String code = PhoneAuthProvider.getLastCodeSentTo(PHONE);
        // Only the first digit changes, to 2 if it was 1 and to 1 otherwise, so the code always
        // differs. For example, 123456 becomes 223456 and 654321 becomes 154321.
        String wrong = (code.charAt(0) == '1' ? "2" : "1") + code.substring(1);
        ((TextView) screen.findViewById(R.id.editTextSmsCode)).setText(wrong);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.phone_number_error_invalid_code),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the error the wrong code is cleared from the field, and the phone stays unlinked.
        assertEquals("", ((TextView) screen.findViewById(R.id.editTextSmsCode)).getText().toString());
        assertNull(user.getPhoneNumber());
    }

    @Test
    public void clearedNumberAfterACodeWasSentIsRefused() {
        signedUp("Ann Smith", "ann@example.org");
        PhoneNumberActivity screen = openScreen();
        send(screen, "07911 123456");
        await(() -> screen.findViewById(R.id.groupPinEntry).getVisibility() == View.VISIBLE);
        String code = PhoneAuthProvider.getLastCodeSentTo(PHONE);

        // Sending an empty number after a code went out must show the error. For one second after
        // that, the recorded code must stay the same and the PIN group must stay hidden.
        send(screen, "");
        await(() -> ((TextInputLayout) screen.findViewById(R.id.textInputLayoutPhoneNumber)).getError() != null);
        long quiet = System.currentTimeMillis() + 1000;
        await(() -> {
            assertEquals("no second code", code, PhoneAuthProvider.getLastCodeSentTo(PHONE));
            assertEquals(View.GONE, screen.findViewById(R.id.groupPinEntry).getVisibility());
            return System.currentTimeMillis() > quiet;
        });
    }

    /** A PIN field laid out without maxLength, with more digits than its slots, still draws. */
    @Test
    public void pinFieldWithoutMaxLengthDrawsExtraDigits() {
        // The test passes when layout and draw throw nothing.
        PinEntryEditText pin = new PinEntryEditText(openScreen(), Robolectric.buildAttributeSet().build());
        pin.setText("12345");
        draw(pin);
    }

    @Test
    public void pinDigitsTakeTheLayoutsTextColourResource() {
        PhoneNumberActivity screen = openScreen();
        PinEntryEditText pin = new PinEntryEditText(screen,
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.textColor, "@color/red").build());
        pin.setText("1234");
        draw(pin);
        assertEquals(ContextCompat.getColor(screen, R.color.red), pin.getPaint().getColor());
    }

    private static void draw(PinEntryEditText pin) {
        // Laying out first gives the view a 300 by 60 size. Drawing onto a bitmap of the same size
        // then runs its onDraw.
        pin.layout(0, 0, 300, 60);
        pin.draw(new Canvas(Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void retrievedSmsFillsTheCodeAndAUserWithOffersDoneIsAskedForPrivacy() {
        registeredUser("Ann Smith", "ann@example.org", PHONE);
        // With PROMOS stored the offers step counts as done, so the next screen is the privacy
        // policy rather than discount offers.
        Permissions.store(PermissionType.PROMOS, true);
        PhoneNumberActivity screen = openScreen();
        send(screen, "07911 123456");
        await(() -> screen.findViewById(R.id.groupPinEntry).getVisibility() == View.VISIBLE);

        // The broadcast has the shape of an SMS Retriever result: a success status, and the code
        // as the message. The screen must take the code from it with nothing typed.
        Intent sms = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, PhoneAuthProvider.getLastCodeSentTo(PHONE));
        RuntimeEnvironment.getApplication().sendBroadcast(sms);

        Intent next = awaitNextActivity(screen);
        assertEquals(PrivacyPolicyActivity.class.getName(), next.getComponent().getClassName());
    }

    private static FirebaseUser signedUp(String name, String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Sets the display name that the screen later copies to settings as the user name.
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        return user;
    }

    /** The user's earlier booking, whose pickup and destination the server keeps as favourite addresses. */
    private static void bookedBefore(FirebaseUser user) {
        // Stores the user's ID token as the JWT id in settings before the booking call. Passing
        // false asks for a token without a forced refresh.
        AmberApp.getSettings().setJWTID(user.getIdToken(false).getResult().getToken());
        BookingApi api = ICabbiServiceProvider.createService(BookingApi.class, AmberApp.getInstance(), false);
        // Schedulers.immediate() runs the work on the calling thread. The filter skips
        // FetchingStart, so first() blocks until the next state arrives.
        new BookingRepositoryImpl(api, Schedulers.immediate())
                .loadPostBook(new BookingRequest("Leeds Station, New Station Street, Leeds, LS1 4DY", 53.7953, -1.5476,
                        "", "1", null, "Trinity Leeds, Albion Street, Leeds, LS1 5AT", 53.7960, -1.5440,
                        null, null, null, null, null, null, null, null, null))
                .filter(s -> !(s instanceof FetchingStart))
                .toBlocking().first();
    }

    /** Opens the screen and leaves its phone-number hint picker unanswered. */
    private static PhoneNumberActivity openScreen() {
        PhoneNumberActivity screen = open(PhoneNumberActivity.class,
                new PhoneNumberActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
        // Consumes the intent the screen started when it opened, so later getNextStartedActivity
        // calls see only the screen's next step.
        shadowOf(screen).getNextStartedActivity();
        return screen;
    }

    private static void send(PhoneNumberActivity screen, String number) {
        ((TextView) screen.findViewById(R.id.editTextPhoneNumber)).setText(number);
        screen.findViewById(R.id.buttonSend).performClick();
    }
}
