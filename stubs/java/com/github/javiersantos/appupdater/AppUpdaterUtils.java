// Stand-in for the app-store update checker: there is no store here, so a check fails unless a
// test's own call has set the latest published version.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private static String latestVersion;
    private final Context context;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    /** For tests only: the version the store would publish. */
    public static void setLatestVersion(String version) {
        latestVersion = version;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final String latest = latestVersion;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (latest == null) {
                    listener.onFailed(AppUpdaterError.STORE_NOT_AVAILABLE);
                    return;
                }
                String installed;
                try {
                    installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    installed = "";
                }
                // Never contacts a store. The update counts as available whenever the version
                // strings differ, so even an older published version gives true, unlike the
                // library, which compares version numbers.
                listener.onSuccess(new Update(latest), !latest.equals(installed));
            }
        });
    }
}
