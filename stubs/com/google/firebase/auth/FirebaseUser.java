// Stand-in for Firebase Auth's user: one account held in memory by the FirebaseAuth stand-in; its ID token is
// an unsigned JWT-shaped string whose payload names the user, so that the local server can tell who calls.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseUser {

    private static final String TOKEN_HEADER = "{\"alg\":\"none\",\"typ\":\"JWT\"}";
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    final String uid = UUID.randomUUID().toString().replace("-", "");
    final String email;
    final String password;
    String displayName;
    String phoneNumber;
    /** Set by the host side (FirebaseAuth.disableUser); a disabled account gets no ID token. */
    boolean disabled;
    /** Provider ids linked to this account, "password" for email sign-up and "phone" once a phone is linked. */
    final List<String> providers = new ArrayList<>();

    FirebaseUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getPhoneNumber() {
        synchronized (FirebaseAuth.LOCK) {
            return phoneNumber;
        }
    }

    public List<String> getProviders() {
        synchronized (FirebaseAuth.LOCK) {
            return new ArrayList<>(providers);
        }
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (FirebaseAuth.LOCK) {
            displayName = request.displayName;
        }
        return Tasks.forResult(null);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    public Task<AuthResult> unlink(String providerId) {
        return FirebaseAuth.getInstance().unlink(this, providerId);
    }

    /** A fresh token is made on every call, so forceRefresh changes nothing. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        final JSONObject payload = new JSONObject();
        try {
            synchronized (FirebaseAuth.LOCK) {
                if (disabled) {
                    return Tasks.forException(new FirebaseException("The user account has been disabled by an administrator."));
                }
                payload.put("user_id", uid);
                payload.put("sub", uid);
                payload.putOpt("email", email);
                payload.putOpt("name", displayName);
                payload.putOpt("phone_number", phoneNumber);
            }
            payload.put("iat", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
        final String token = base64Url(TOKEN_HEADER) + "." + base64Url(payload.toString()) + ".";
        return Tasks.forResult(new GetTokenResult(token));
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), BASE64URL);
    }
}
