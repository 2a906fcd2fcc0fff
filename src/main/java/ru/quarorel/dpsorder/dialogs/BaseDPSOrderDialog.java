/*
 * Gives every app dialog a trackPage call that logs the page name at info level under the
 * Analytics tag.
 */
package ru.quarorel.dpsorder.dialogs;

import android.util.Log;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. The analytics call writes to the Android log.
 */
public class BaseDPSOrderDialog extends DialogFragment {

    public void trackPage(String page) {
        Log.i("Analytics", "page: " + page);
    }
}
