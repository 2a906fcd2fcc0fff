/*
 * Gives every app fragment page, event and product tracking calls that only write info lines to
 * the Android log under one tag.
 */
package ru.quarorel.dpsorder.fragments;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. The analytics calls write to the Android log.
 */
public class BaseDPSOrderFragment extends Fragment {

    private static final String TAG = "Analytics";

    public void trackPage(String page) {
        Log.i(TAG, "page: " + page);
    }

    public void trackEvent(String category, String event) {
        Log.i(TAG, "event: " + category + " / " + event);
    }

    /**
     * Messages read like "product click: <product> in <where>", and null arguments print as
     * "null".
     */
    public void trackProductClick(String product, String where) {
        Log.i(TAG, "product click: " + product + " in " + where);
    }

    public void trackProductView(String product, String where) {
        Log.i(TAG, "product view: " + product + " in " + where);
    }
}
