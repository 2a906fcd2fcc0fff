// Stand-in for the OneSignal push SDK: a received notification.
package com.onesignal;

/**
 * Keeps only two of the OneSignal class's public fields.
 */
public class OSNotification {
    public boolean isAppInFocus;
    public OSNotificationPayload payload;
}
