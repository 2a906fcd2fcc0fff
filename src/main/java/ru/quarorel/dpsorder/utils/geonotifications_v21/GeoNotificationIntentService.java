/*
 * Runs one proximity check per call. init makes sure the restaurant list is loaded, check compares
 * it with the last known location and posts at most one notification, and scheduleNext queues the
 * following run. The restaurant list and the location live in the RequestManager and
 * PositionManager singletons; this class keeps no state of its own. On API 21 and above each run
 * schedules the next, while below 21 the repeating alarm keeps the runs going.
 */
package ru.quarorel.dpsorder.utils.geonotifications_v21;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.List;

import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity_;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.PositionManager;

/**
 * The geo check (a plain class, not an Android service): when the last known location is within
 * NEAR_KM of a saved restaurant, posts a notification that opens the app, then schedules the
 * next check.
 */
public final class GeoNotificationIntentService {

    static final String CHANNEL_ID = "geo";
    /**
     * A fixed id means each new notification replaces the previous one instead of stacking.
     */
    static final int NOTIFICATION_ID = 1427448;
    /**
     * A distance counts as near when getDistanceFrom's result is at or below this value; the
     * result is compared as it is, with no conversion.
     */
    private static final float NEAR_KM = 0.5f;

    private GeoNotificationIntentService() {
    }

    /**
     * Runs at once when restaurants are already loaded, else loads them on a background thread
     * first.
     */
    public static void init(Context context) {
        // The thread below may run after the caller returns, so it keeps the application context
        // rather than the one passed in.
        final Context app = context.getApplicationContext();
        // A non-empty saved list lets the check run at once on the caller's thread. An empty list
        // means getRestaurants runs on a new thread before the check.
        if (!RequestManager.getInstance().getSavedRestaurants().isEmpty()) {
            check(app);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestManager.getInstance().getRestaurants();
                check(app);
            }
        }).start();
    }

    private static void check(Context context) {
        try {
            // Any exception from finding a restaurant or notifying is only logged. scheduleNext
            // below still runs, so one failed check does not end the chain of checks.
            Restaurant near = findNear(RequestManager.getInstance().getSavedRestaurants());
            if (near != null) notifyNear(context, near);
        } catch (Exception e) {
            Log.w("DPSO", e);
        }
        scheduleNext(context);
    }

    private static Restaurant findNear(List<Restaurant> restaurants) {
        PositionManager positionManager = PositionManager.getInstance();
        // A missing restaurant list or an unknown location means no notification, not an error.
        if (restaurants == null || positionManager.getLocation() == null) return null;
        for (Restaurant restaurant : restaurants) {
            try {
                // map_position must hold two comma-separated floats. For example "55.75, 37.61"
                // splits into "55.75" and " 37.61", which are trimmed and parsed. A null value, a
                // missing comma or a non-number throws, and that restaurant is skipped.
                String[] position = restaurant.map_position.split(",");
                float distance = positionManager.getDistanceFrom(Float.parseFloat(position[0].trim()),
                        Float.parseFloat(position[1].trim()));
                // The first match in list order wins, so at most one notification is posted per
                // check, even when several restaurants are near.
                if (distance <= NEAR_KM) return restaurant;
            } catch (Exception e) {
                // no or bad map_position
            }
        }
        return null;
    }

    private static void notifyNear(Context context, Restaurant restaurant) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26. Creating the same channel id again on every
            // notification does not make a second channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.utils_geo_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
        // context.
        Intent intent = new Intent(context, SplashActivity_.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.utils_geo_notification, restaurant.name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * From API 21 the next check is a one-shot job. The job that is running now still counts as
     * pending, so it is cancelled first; below 21 the repeating alarm needs nothing.
     */
    private static void scheduleNext(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            GeoNotificationJobService.removeJob(context);
            GeoNotificationJobService.scheduleJob(context);
        }
    }
}
