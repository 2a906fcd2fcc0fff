package ru.quarorel.dpsorder.dialogs;

import android.util.Log;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. The analytics calls write to the Android log.
 */
public class BaseDPSOrderDialog extends DialogFragment {

    private static final String TAG = "Analytics";

    public void trackPage(String page) {
        Log.i(TAG, "page: " + page);
    }

    public void trackEvent(String category, String event) {
        Log.i(TAG, "event: " + category + " / " + event);
    }

    public void trackError(String error) {
        Log.i(TAG, "error: " + error);
    }

    public void trackPurchase(double revenue, double shipping, String coupon) {
        Log.i(TAG, "purchase: revenue " + revenue + ", shipping " + shipping + ", coupon " + coupon);
    }

    public void userLoggedIn(String userId) {
        Log.i(TAG, "user: " + userId);
    }

    public void userLogOut() {
        Log.i(TAG, "user logged out");
    }
}
