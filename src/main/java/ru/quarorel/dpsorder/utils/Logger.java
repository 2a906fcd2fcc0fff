/*
 * Static helper that logs a throwable as a warning under the given tag.
 */
package ru.quarorel.dpsorder.utils;

import android.util.Log;

/**
 * Logging to the Android log.
 */
public final class Logger {

    private Logger() {
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }
}
