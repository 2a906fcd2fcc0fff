/*
 * Sets an inexact repeating wake-up alarm whose broadcast comes back to this receiver, which
 * passes each delivery to GeoNotificationIntentService.init for the geo check. Callers can use
 * isAlarmExist to see whether the alarm's PendingIntent already exists before calling setupAlarm.
 */
package ru.quarorel.dpsorder.utils.geonotifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.geonotifications_v21.GeoNotificationIntentService;

/**
 * The pre-21 path: a repeating alarm delivers to this receiver, which runs the geo check.
 */
public class GeoNotificationEventReceiver extends BroadcastReceiver {

    private static final String ACTION_CHECK = "ru.quarorel.dpsorder.GEO_NOTIFICATION_CHECK";

    /**
     * Both methods must build the same action, component and request code 0, because PendingIntent
     * matching compares those. FLAG_IMMUTABLE is always added, so every variant carries a
     * mutability flag.
     */
    private static PendingIntent alarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, GeoNotificationEventReceiver.class).setAction(ACTION_CHECK);
        return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    public static boolean isAlarmExist(Context context) {
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this check has no
        // side effect.
        return alarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null;
    }

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        long interval = Utils.getTriggerAfter();
        // The first trigger is one interval from now: an interval of 3600000 ms fires about an
        // hour later, then roughly hourly. The PendingIntent is reused through
        // FLAG_UPDATE_CURRENT, so a repeat call replaces the alarm rather than adding a second
        // one.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
                interval, alarmIntent(context, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeoNotificationIntentService.init(context);
    }
}
