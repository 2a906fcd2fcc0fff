// Stand-in for the OneSignal push SDK: a tapped notification.
package com.onesignal;

/**
 * Lacks the action field that the OneSignal class has.
 */
public class OSNotificationOpenResult {
    public OSNotification notification;
}
