// Stand-in for Firebase Auth: a user signed in by phone. Its ID token names the verified phone,
// which is what the delivery server stand-in checks on registration.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * forceRefresh is ignored, and the token is plain text rather than the signed JWT Firebase
     * returns.
     */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult("verified-phone:" + phoneNumber));
    }
}
