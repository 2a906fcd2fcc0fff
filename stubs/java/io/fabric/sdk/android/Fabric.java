// Stand-in for the Fabric SDK that starts the crash-report kits: not served here.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    /**
     * Only logs the kit count; the real Fabric.with starts each kit.
     */
    public static void with(Context context, Object... kits) {
        Log.i("Fabric", "started with " + kits.length + " kits");
    }
}
