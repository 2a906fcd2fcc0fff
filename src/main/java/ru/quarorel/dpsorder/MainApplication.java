/*
 * Initialises the app's libraries once per process and routes OneSignal pushes either to dialogs
 * or to screens. Startup sets up date handling, a Realm store that is wiped instead of migrated,
 * the default font, optional geo notification scheduling, crash reporting and the LifecycleHandler
 * whose receivers the push code broadcasts to. Pushes that arrive while the app is in focus show
 * order-status or feedback dialogs directly. A done order's id is remembered so that opening the
 * same notification later does nothing. Other opened notifications start the splash or
 * ActivityMain with payload fields as extras, or hand a promotion to a live activity by broadcast.
 */
package ru.quarorel.dpsorder;

import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EApplication;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.json.JSONObject;

import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.geonotifications.GeoNotificationEventReceiver;
import ru.quarorel.dpsorder.utils.geonotifications_v21.GeoNotificationJobService;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

@EApplication
public class MainApplication extends MultiDexApplication {

    /**
     * Holds the order ids whose rate dialog was already shown from an in-focus push; the opened
     * handler checks it to skip launching a screen for that order. Ids are only ever added, never
     * removed, and an order pushed twice is stored twice.
     */
    List<Integer> shownDialogRate = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();

        JodaTimeAndroid.init(this);

        Realm.init(this);
        // deleteRealmIfMigrationNeeded drops all local Realm data when the schema changes, instead
        // of failing to open the store.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(getApplicationContext().getString(R.string.font_light))
                .setFontAttrId(R.attr.fontPath)
                .build());

        if (BuildConfig.NEAR_RESTORANT_NOTIFICATION) {
            // Below Lollipop an alarm drives the geo check, and it is set up only when none
            // exists, so restarts don't stack alarms. From Lollipop on, a job is scheduled on
            // every start.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (!GeoNotificationEventReceiver.isAlarmExist(this)) {
                    GeoNotificationEventReceiver.setupAlarm(this);
                }
            } else {
                GeoNotificationJobService.scheduleJob(this);
            }
        }

        String localeLanguage = Utils.getCurrentLocale().getLanguage();
        // When the device language differs from the one saved last, for example after switching
        // from en to ru, the new code is saved and the stored last update time is removed from
        // Realm.
        if (!localeLanguage.equals(Settings.getLastLocaleLanguage())) {
            Settings.setLastLocaleLanguage(localeLanguage);
            RealmManager.getInstance().removeLastUpdateTime();
        }

        Fabric.with(this, new Crashlytics(), new Answers());
        // Registered before any activity exists, so every activity, including the first splash,
        // passes through the handler's callbacks.
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        // OneSignal Initialization
        OneSignal.startInit(this)
                .setNotificationReceivedHandler(new OneSignal.NotificationReceivedHandler() {
                    @Override
                    public void notificationReceived(OSNotification notification) {
                        try {
                            // Nothing here runs while the app is in the background. When it is in
                            // focus, inFocusDisplaying below still posts a system notification,
                            // and opening that notification goes through the opened handler.
                            if (notification.isAppInFocus) {
                                JSONObject jsonObject = notification.payload.additionalData;

                                if (jsonObject == null)
                                    return;

                                // An order push without a status shows no dialog.
                                if (!jsonObject.isNull("order") && !jsonObject.isNull("status")) {
                                    // Example: status STATUS_DONE with order 42 records 42 and
                                    // shows the rate dialog for it. Any status other than the four
                                    // named ones shows the rate dialog without recording the id.
                                    switch (jsonObject.getInt("status")) {
                                        case Utils.STATUS_CONFIRMED:
                                            Utils.showOrderConfirm();
                                            break;
                                        case Utils.STATUS_DELIVERY:
                                            Utils.showOrderDelivery();
                                            break;
                                        case Utils.STATUS_DONE:
                                            int orderId = jsonObject.getInt("order");
                                            shownDialogRate.add(orderId);
                                            Utils.showDialogRate(orderId);
                                            break;
                                        case Utils.STATUS_DECLINED:
                                            Utils.showOrderDecline();
                                            break;
                                        default:
                                            Utils.showDialogRate(jsonObject.getInt("order"));
                                    }
                                }

                                if (!jsonObject.isNull("restaurant_name")) {
                                    // getInt throws when restaurant_number is missing, which lands
                                    // in the catch below after any order dialog above has already
                                    // been shown.
                                    Utils.sendIntentServiceFeedbackDialog(jsonObject.getString("restaurant_name"), jsonObject.getInt("restaurant_number"));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                })
                .setNotificationOpenedHandler(new OneSignal.NotificationOpenedHandler() {
                    @Override
                    public void notificationOpened(OSNotificationOpenResult result) {
                        try {
                            // Starting an activity from the application context needs
                            // FLAG_ACTIVITY_NEW_TASK. The splash is the target when the payload
                            // names no order.
                            ActivityIntentBuilder intentBuilder = SplashActivity_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            JSONObject jsonObject = result.notification.payload.additionalData;
                            // A push without additional data opens the splash.
                            if (jsonObject == null) jsonObject = new JSONObject();
                            Log.i("DB", String.format ("json = %s", jsonObject.toString ()));

                            if (!jsonObject.isNull("order")) {
                                // An order whose rate dialog was already shown while the app was
                                // in focus opens nothing at all.
                                if (shownDialogRate.contains(jsonObject.getInt("order"))) {
                                    return;
                                }

                                // An order switches the target to ActivityMain with the id, plus
                                // the status when present; extras added later go onto this
                                // builder.
                                intentBuilder = ActivityMain_.intent(getApplicationContext()).flags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intentBuilder.extra("id", jsonObject.getInt("order"));

                                Log.i("DB", "!jsonObject.isNull(status)");

                                if (!jsonObject.isNull("status")) {
                                    intentBuilder.extra("status", jsonObject.getInt("status"));
                                }
                            }

                            // Added to whichever builder is current, either the splash or
                            // ActivityMain.
                            if (!jsonObject.isNull("article")) {

                                Log.i("DB", "!jsonObject.isNull(article)");

                                intentBuilder.extra("article", jsonObject.getInt("article"));
                            }

                            if (!jsonObject.isNull("promo_action")){
                                int promoAction = jsonObject.getInt("promo_action");

                                // When a live holder activity exists, the promotion is broadcast
                                // instead and the method returns. No screen is started, and the
                                // order, article and restaurant extras gathered above are dropped.
                                // Otherwise the promotion rides along as an extra.
                                if (LifecycleHandler.isPromotionReceiverRegistered()){
                                    Intent intent = new Intent("ru.quarorel.dpsorder.dobrynya.PROMOTION_INTENT");
                                    intent.putExtra("promo_action", promoAction);
                                    sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
                                    return;
                                } else {
                                    intentBuilder.extra("promo_action", promoAction);
                                }
                            }

                            if (!jsonObject.isNull("restaurant_name")) {

                                Log.i("DB", "jsonObject.isNull(\"restaurant_name\")");

                                // getInt throws if restaurant_number is absent, and the catch then
                                // skips start, so no screen opens.
                                intentBuilder.extra("restaurant_name", jsonObject.getString("restaurant_name"))
                                        .extra("restaurant_number", jsonObject.getInt("restaurant_number"));
                            }

                            intentBuilder.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();

        // The push subscription follows the user's saved setting on each start.
        OneSignal.setSubscription(Settings.getPush());

        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {
                // Only the first id is kept: once a player id is stored, later callbacks neither
                // overwrite it nor send it again.
                if (TextUtils.isEmpty(Settings.getOsPlayerId())) {
                    Settings.setOsPlayerId(userId);
                    setOSPlayerId();
                }
            }
        });
    }

    @Background
    void setOSPlayerId(){
        RequestManager.getInstance().setOSPlayerId();
    }
}
