// Stand-in for Firebase Auth's phone verification: a fresh random 6-digit code per request, logged
// (tag "SMS") as the SMS would deliver it; only that code signs in.
package com.google.firebase.auth;

import android.app.Activity;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();
    private static final Map<String, String[]> sent = new HashMap<>(); // verification id -> phone, code
    private static final SecureRandom random = new SecureRandom();

    public static PhoneAuthProvider getInstance() {
        return instance;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    /** The phone a credential proves, or null when its code is not the one sent. */
    static synchronized String phoneFor(PhoneAuthCredential credential) {
        String[] phoneAndCode = sent.get(credential.verificationId);
        return phoneAndCode != null && phoneAndCode[1].equals(credential.code) ? phoneAndCode[0] : null;
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        // Only this digit pattern is checked, locally.
        if (phoneNumber == null || !phoneNumber.matches("\\+?[0-9]{10,15}")) {
            callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("invalid phone number"));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1000000));
        synchronized (PhoneAuthProvider.class) {
            sent.put(verificationId, new String[]{phoneNumber, code});
        }
        Log.i("SMS", "to " + phoneNumber + ": code " + code);
        // Firebase calls back asynchronously and may complete verification by itself. This method
        // calls onCodeSent before returning, never calls onVerificationCompleted, ignores the
        // timeout, activity and resend token, and keeps codes without expiry.
        callbacks.onCodeSent(verificationId, new ForceResendingToken());
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }
}
