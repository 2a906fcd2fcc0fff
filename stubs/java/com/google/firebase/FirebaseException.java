// Stand-in for Firebase's base exception (sign-in service stand-in, see auth/FirebaseAuth.java).
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
