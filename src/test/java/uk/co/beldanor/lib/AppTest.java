package uk.co.beldanor.lib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.DataBaseHelper;

/**
 * Base of the app's tests: the app runs under Robolectric against the local booking server, which
 * is started before BuildConfig reads its address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final LocalServer SERVER;

    static {
        try {
            SERVER = LocalServer.start();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void resetStandIns() {
        FirebaseAuth.reset();
        FirebaseInstanceId.reset();
        Realm.deleteRealm(null);
    }

    /** DataBaseHelper keeps the app's SQLite database in a static, so it outlives a test: empty its tables. */
    @Before
    public void emptyDatabase() {
        for (String table : new String[]{"cards", "location", "history", "active_booking", "message_history", "vehicleType"}) {
            DataBaseHelper.getDB().delete(table, null, null);
        }
    }

    /**
     * Signs up a user with the sign-in stand-in, links the phone through its SMS code and stores
     * what a finished registration stores in Settings.
     */
    protected static FirebaseUser registeredUser(String name, String email, String phone) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret1");
        FirebaseUser user = auth.getCurrentUser();
        user.updateProfile(new UserProfileChangeRequest.Builder().setDisplayName(name).build());
        final String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        await(() -> verificationId[0] != null);
        user.linkWithCredential(PhoneAuthProvider.getCredential(verificationId[0],
                PhoneAuthProvider.getLastCodeSentTo(phone)));
        shadowOf(Looper.getMainLooper()).idle();
        Settings settings = AmberApp.getSettings();
        settings.setUserName(name);
        settings.setPhoneNumber(phone);
        settings.setUserMail(email);
        settings.setRegistered(true);
        settings.setJWTID(user.getIdToken(false).getResult().getToken());
        return user;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the activity to start the next screen and returns its intent. */
    protected static Intent awaitNextActivity(final Activity activity) {
        final Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }
}
