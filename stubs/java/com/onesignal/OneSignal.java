// Stand-in for the OneSignal push SDK (v3 builder API): not served by any registry this build reaches.
// It keeps the handlers the app registers, records the subscription choice, hands out a generated
// player id, and plays the push service's part through deliver().
package com.onesignal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption { Notification }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;
    private static Boolean subscribed;
    /**
     * New each process start; the real player id comes from the server and persists.
     */
    private static final String playerId = UUID.randomUUID().toString();

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void setSubscription(boolean enable) {
        subscribed = enable;
    }

    /** The last subscription choice the app made, null before any. */
    public static Boolean isSubscribed() {
        return subscribed;
    }

    public static void idsAvailable(final IdsAvailableHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.idsAvailable(playerId, null);
            }
        });
    }

    /**
     * The push service's part: a notification with this additional data reaches the app (in focus
     * or not) and, when tapped, its opened handler.
     */
    public static void deliver(JSONObject additionalData, boolean appInFocus, boolean tapped) {
        OSNotification notification = new OSNotification();
        notification.isAppInFocus = appInFocus;
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = additionalData;
        if (receivedHandler != null) receivedHandler.notificationReceived(notification);
        if (tapped && openedHandler != null) {
            OSNotificationOpenResult result = new OSNotificationOpenResult();
            result.notification = notification;
            openedHandler.notificationOpened(result);
        }
    }

    public static class Builder {
        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        /**
         * Ignored here; in the real SDK this option sets how a notification shows while the app is
         * open.
         */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        /**
         * Empty here, whereas the real init() registers the device with the push service.
         */
        public void init() {
        }
    }
}
