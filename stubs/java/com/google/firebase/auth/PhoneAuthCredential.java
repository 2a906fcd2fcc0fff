// Stand-in for Firebase Auth: a verification id with the code the user typed.
package com.google.firebase.auth;

/**
 * A plain holder here; Firebase's PhoneAuthCredential is an AuthCredential.
 */
public class PhoneAuthCredential {
    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
