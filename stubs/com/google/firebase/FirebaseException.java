// Stand-in for Firebase's base exception: the error that the sign-in stand-in reports; its message is shown to the user.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
