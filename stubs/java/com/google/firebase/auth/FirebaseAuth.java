// Stand-in for Firebase Auth's phone sign-in (a sign-in service that can't be had here).
// PhoneAuthProvider makes the SMS code; a credential signs in only with that code.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Completes at once, with no network call, and accepts only a PhoneAuthCredential, where
     * Firebase takes any AuthCredential.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String phone = PhoneAuthProvider.phoneFor(credential);
        if (phone == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("wrong code"));
        }
        currentUser = new FirebaseUser(phone);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
