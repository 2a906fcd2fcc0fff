// Stand-in for the OneSignal push SDK: a notification's payload.
package com.onesignal;

import org.json.JSONObject;

/**
 * Only additionalData here; OneSignal's payload also carries the title, body and more.
 */
public class OSNotificationPayload {
    public JSONObject additionalData;
}
