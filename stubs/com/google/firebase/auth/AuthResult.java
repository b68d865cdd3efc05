// Stand-in for Firebase Auth's sign-in result: carries the user a sign-up, sign-in or link acted on.
package com.google.firebase.auth;

public class AuthResult {

    final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }
}
