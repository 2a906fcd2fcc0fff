/*
 * Ties the app's internal broadcast receivers to each activity's lifecycle, as activity callbacks
 * the application registers at startup. On resume a non-splash activity gets the promotion
 * receiver and three feedback receivers, and most screens also get the unauthorized receiver,
 * which closes them and reopens the splash. The feedback receivers come off again on pause and the
 * others on destroy. Each resume also checks the saved menu and, for delivery setups, broadcasts
 * the unauthorized action when the menu is missing. A locale change seen by any activity sets a
 * flag that the next resume turns into a one-time dialog.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * This is static so the notification handler can read it without an instance. Each non-splash
     * activity is added on resume and removed when it is destroyed.
     */
    private static final Set<Activity> promotionReceiverHolders = new HashSet<>();
    /**
     * Set by the locale receiver and read and cleared on the next resume of any activity, so
     * several locale broadcasts before one resume still give a single dialog.
     */
    private boolean shouldRestartApp;
    /**
     * The context here is the activity the receiver was registered on, which makes the cast hold.
     * That activity is finished and the splash is started in a new task. It is triggered by the
     * unauthorized broadcast sent from onActivityResumed.
     */
    private BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((Activity)context).finish();
            SplashActivity_.intent(context).flags(Intent.FLAG_ACTIVITY_NEW_TASK).start();
        }
    };
    private BroadcastReceiver promotionPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The value is -1 when the extra is absent, and it is passed on unchecked. Only
            // ActivityMain acts on this broadcast; other holders receive it and ignore it.
            int promotionAction = intent.getIntExtra("promo_action", -1);
            if (context instanceof ActivityMain){
                ((ActivityMain) context).setPromoAction(promotionAction);
                ((ActivityMain) context).expandAction();
            }
        }
    };
    private BroadcastReceiver feedbackDoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The order id falls back to -1 when the intent carries none.
            Utils.showRate(context, intent.getIntExtra("id", -1));
            // Passes the done status as the dialog type, the status the push handler treats as
            // the rating one.
            updateOrderStatus(context, Utils.STATUS_DONE);
        }
    };
    private BroadcastReceiver feedbackOrderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int dialogType = intent.getIntExtra("dialogType", -1);
            // The same int is used as the dialog type here and then as the status handed to an
            // open order details screen.
            Utils.showFeedbackDialog(context, dialogType, null);
            updateOrderStatus(context, dialogType);
        }
    };
    private BroadcastReceiver feedbackServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing number arrives as -1 and a missing name as null.
            Utils.showServiceDialog(context, intent.getStringExtra("restaurant_name"), intent.getIntExtra("restaurant_number", -1));
        }
    };
    private BroadcastReceiver localeChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only records the change; the dialog waits until some activity resumes.
            shouldRestartApp = true;
        }
    };

    /**
     * True while at least one non-splash activity has been resumed and not yet destroyed. The
     * notification-opened handler uses it to choose between broadcasting a promotion and launching
     * an activity that carries it.
     */
    public static boolean isPromotionReceiverRegistered() {
        return !promotionReceiverHolders.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every activity registers this receiver, splash included, and each one removes it in
        // onActivityDestroyed.
        activity.registerReceiver(localeChangedReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each registration group has its own try, so a failure in one does not skip the groups
        // after it or the menu check.
        try {
            // The splash, brand, cuisine, city and main screens never get the exit receiver, so
            // the unauthorized broadcast closes only the other screens.
            if (!(activity instanceof SplashActivity) && !(activity instanceof ActivityBrand) && !(activity instanceof ActivityBrandOldDesign) &&
                    !(activity instanceof ActivityCuisine) && !(activity instanceof ActivityCity) && !(activity instanceof ActivityMain)) {
                // Passing the permission means only senders holding C2D_MESSAGE can deliver this
                // action.
                activity.registerReceiver(exitReceiver, new IntentFilter("ru.quarorel.dpsorder.dobrynya.UNAUTHORIZED"),
                        Manifest.permission.C2D_MESSAGE, null);
            }
        } catch (Exception e) {

        }
        try {
            if (!(activity instanceof SplashActivity)) {
                activity.registerReceiver(promotionPushReceiver, new IntentFilter("ru.quarorel.dpsorder.dobrynya.PROMOTION_INTENT"),
                        Manifest.permission.C2D_MESSAGE, null);
                // The set holds each activity once, however many times it resumes.
                promotionReceiverHolders.add(activity);
            }
        } catch (Exception e) {

        }

        try {
            if (!(activity instanceof SplashActivity)) {
                // These three are unregistered in onActivityPaused, so feedback dialogs only reach
                // an activity between its resume and its pause.
                activity.registerReceiver(feedbackDoneReceiver, new IntentFilter("ru.quarorel.dpsorder.dobrynya.FEEDBACK.DONE"),
                        Manifest.permission.C2D_MESSAGE, null);
                activity.registerReceiver(feedbackOrderReceiver, new IntentFilter("ru.quarorel.dpsorder.dobrynya.FEEDBACK.ORDER"),
                        Manifest.permission.C2D_MESSAGE, null);
                activity.registerReceiver(feedbackServiceReceiver, new IntentFilter("ru.quarorel.dpsorder.dobrynya.FEEDBACK.SERVICE"),
                        Manifest.permission.C2D_MESSAGE, null);
            }
        } catch (Exception e) {

        }

        // A missing or empty saved menu triggers the unauthorized broadcast. For example, a
        // single-brand build with delivery always broadcasts here. Any other build broadcasts only
        // when a brand is selected and has delivery, and it sends nothing while no brand is set.
        List<MenuCategory> menu = RequestManager.getInstance().getSavedMenu();
        if (menu == null || menu.isEmpty()) {
            if (!BuildConfig.MULTIBRAND && BuildConfig.DELIVERY) {
                Intent intent = new Intent("ru.quarorel.dpsorder.dobrynya.UNAUTHORIZED");
                // The broadcast is sent from the application context with C2D_MESSAGE as the
                // receiver permission, so it reaches the exit receivers registered by qualifying
                // activities, including this one.
                MainApplication_.getInstance().getApplicationContext().sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
            } else if (Settings.getBrand() != null && Settings.getBrand().with_delivery) {
                Intent intent = new Intent("ru.quarorel.dpsorder.dobrynya.UNAUTHORIZED");
                MainApplication_.getInstance().getApplicationContext().sendBroadcast(intent, Manifest.permission.C2D_MESSAGE);
            }
        }

        if (shouldRestartApp){
            // The flag is cleared after the dialog is shown, so it appears once per detected
            // change even though every activity hears the locale broadcast.
            Utils.showLocaleChangedDialog(activity);
            shouldRestartApp = false;
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Unregistering throws if these receivers were never registered on this activity. The
        // empty catch ignores that.
        try {
            if (!(activity instanceof SplashActivity)) {
                activity.unregisterReceiver(feedbackDoneReceiver);
                activity.unregisterReceiver(feedbackOrderReceiver);
                activity.unregisterReceiver(feedbackServiceReceiver);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            // Any unregister failure, such as a receiver that was never registered on this
            // activity, ends in the empty catch.
            if (!(activity instanceof SplashActivity) && !(activity instanceof ActivityBrand) && !(activity instanceof ActivityBrandOldDesign) &&
                    !(activity instanceof ActivityCuisine) && !(activity instanceof ActivityMain)) {
                activity.unregisterReceiver(exitReceiver);
            }

        } catch (Exception e) {}
        try {
            if (!(activity instanceof SplashActivity)){
                // The receiver stays registered while another activity still holds it.
                activity.unregisterReceiver(promotionPushReceiver);
                // Removing the activity from the static set is what lets
                // isPromotionReceiverRegistered turn false once no holder is left.
                promotionReceiverHolders.remove(activity);
            }

        } catch (Exception e) {}

        // Not wrapped in a try, because onActivityCreated registers this receiver for every
        // activity.
        activity.unregisterReceiver(localeChangedReceiver);
    }


    /**
     * Refreshes whichever order view is showing. If ActivityMain is currently displaying the
     * history fragment, that fragment is refreshed and the status is ignored. If the context is
     * the details screen, it receives the status. Any other context is left alone.
     */
    private void updateOrderStatus(Context context, int dialogType) {
        if (context instanceof ActivityMain) {
            Fragment fragment = ((ActivityMain) context).getCurrentFragment();
            if (fragment instanceof FragmentHistory)
                ((FragmentHistory) fragment).refreshHistory();
        }

        if (context instanceof ActivityHistoryDetails)
            ((ActivityHistoryDetails) context).updateStatus(dialogType);

    }
}
