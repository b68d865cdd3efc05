/*
 * Lets OkHttp recover from an expired Firebase ID token. On a 401 it forces a fresh token, stores
 * it in the app settings and returns the same request with the new bearer header. Any failure, or
 * a challenge that is not a 401, signs the user out and opens the welcome screen instead, but only
 * when the context is an Activity.
 */
package uk.co.beldanor.lib.networking;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import timber.log.Timber;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.registration.welcome.WelcomeActivity;

class JWTAuthenticator implements Authenticator {

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer";
    private static final int UNAUTHORIZED_CODE = 401;
    private final Context mContext;

    JWTAuthenticator(Context context) {
        this.mContext = context;
    }

    /**
     * OkHttp calls this after a 401 or 407 reply. Returning null makes it hand the failed response
     * to the caller.
     */
    @Override @Nullable public Request authenticate(Route route, Response response) throws IOException {
        if (response.code() != UNAUTHORIZED_CODE) {
            login();
            return null;
        }
        // A 401 to a request already retried with a refreshed token is passed on, so the token is
        // refreshed and the request retried once only.
        if (response.priorResponse() != null && response.priorResponse().code() == UNAUTHORIZED_CODE) {
            return null;
        }
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            login();
            return null;
        }
        final String refreshedJWT;
        try {
            // getIdToken(true) forces a server refresh instead of returning a cached token.
            // Tasks.await blocks this OkHttp thread until the refresh ends, and it throws if run
            // on the main thread.
            final Task<GetTokenResult> tokenTask = user.getIdToken(true);
            final GetTokenResult resultedTask = Tasks.await(tokenTask);
            refreshedJWT = resultedTask.getToken();
            Timber.d("Refreshed JWT token received");
        } catch (ExecutionException | InterruptedException e) {
            Timber.w("Refreshed JWT failed", e);
            login();
            return null;
        }
        if (refreshedJWT != null) {
            // The token is stored first so that the interceptor in ICabbiServiceProvider puts it
            // on later requests.
            AmberApp.getSettings().setJWTID(refreshedJWT);
            return response.request()
                    .newBuilder()
                    .header(AUTHORIZATION, BEARER + " " + refreshedJWT)
                    .build();
        } else {
            Timber.w("Refreshed JWT token was null");
            login();
            return null;
        }
    }

    // Signs the user out and returns to the welcome screen
    private void login() {
        // With a context that is not an Activity, nothing happens: the user stays signed in and no
        // screen opens. finishAffinity closes this activity and those below it in its task.
        if (mContext instanceof Activity) {
            FirebaseAuth.getInstance().signOut();
            mContext.startActivity(new WelcomeActivity.IntentBuilder(mContext).build());
            ((Activity) mContext).finishAffinity();
        }
    }
}
