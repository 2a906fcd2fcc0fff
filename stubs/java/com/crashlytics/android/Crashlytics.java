// Stand-in for the Crashlytics crash-report SDK: not served by any registry this build reaches.
// Reports go to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal", throwable);
    }
}
