// Stand-in for Firebase Auth's credential type: the common parent of the credentials the sign-in stand-in accepts.
package com.google.firebase.auth;

public abstract class AuthCredential {

    AuthCredential() {
    }
}
