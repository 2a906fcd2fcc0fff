/*
 * Collects static helpers used across the app: network, location and version checks, the
 * order-time window read from Settings, number and text formatting, and alert dialogs. Dialogs
 * built through the private show() are run on the main thread and not tracked, while the progress
 * and loyalty-card dialogs are kept in static fields so a later call can find, replace or dismiss
 * them. Push code without a context calls the feedback helpers at the end, which send broadcasts
 * limited to holders of the app's C2D_MESSAGE permission; showDialogRate also records the done
 * status in Settings' local history first.
 */
package ru.quarorel.dpsorder.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.SplashActivity_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.model.Promotion;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Static helpers: device checks, formatting, fonts, dialogs and the in-app push broadcasts.
 */
public final class Utils {

    private static final String TAG = "DPSO";

    /**
     * Both location permissions, for a single request; canAccessLocation is satisfied by either
     * one.
     */
    public static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * What getTextWithHighlighted makes clickable.
     */
    public enum OPTIONS {LINK, EMAIL, HASHTAG}

    /**
     * Where isAvailable judges a promotion; only ALL exists.
     */
    public enum CheckAvailabilityLocation {ALL}

    // Broadcasts that LifecycleHandler's feedback receivers act on.
    private static final String FEEDBACK_DONE = "ru.quarorel.dpsorder.dobrynya.FEEDBACK.DONE";
    private static final String FEEDBACK_ORDER = "ru.quarorel.dpsorder.dobrynya.FEEDBACK.ORDER";
    private static final String FEEDBACK_SERVICE = "ru.quarorel.dpsorder.dobrynya.FEEDBACK.SERVICE";

    // Order statuses of the push payload.
    public static final int STATUS_CONFIRMED = 1;
    public static final int STATUS_DELIVERY = 2;
    public static final int STATUS_DONE = 3;
    public static final int STATUS_DECLINED = 10;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; the L suffix makes the product a long.
     */
    private static final long GEO_CHECK_INTERVAL = 60 * 60 * 1000L;

    /**
     * A '#' followed by one or more Unicode letters, digits or underscores, so "#pizza_2" matches
     * whole and a lone '#' matches nothing.
     */
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    /**
     * Shared by showProgress and hideProgress; at most one progress dialog exists at a time.
     */
    private static AlertDialog progressDialog;
    /**
     * The single loyalty-card dialog, replaced by each new card dialog and cleared by
     * dismissDialogs.
     */
    private static AlertDialog cardDialog;
    /**
     * Calls to showProgressCardUpdateDialog since the last resetCountCardUpdateCall.
     */
    private static int countCardUpdateCall;

    private Utils() {
    }

    // Device, locale, network

    /**
     * Read on every call, so a language change takes effect at once.
     */
    public static Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    public static boolean isNetworkOnline() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication_.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service is treated as offline.
        if (cm == null) return false;
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only the active network is checked; connected means it can pass data right now.
        return info != null && info.isConnected();
    }

    public static boolean canAccessLocation(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Milliseconds until the next geo-notification check.
     */
    public static long getTriggerAfter() {
        // Always the fixed one-hour interval.
        return GEO_CHECK_INTERVAL;
    }

    public static boolean isEmpty(Collection<?> collection) {
        // Null counts as empty, so callers need no separate null check.
        return collection == null || collection.isEmpty();
    }

    /**
     * An update is mandatory when the latest version is newer in major or minor than the installed
     * one ("2.4" over "2.3.9"); a newer patch only is optional. Unknown versions never force.
     */
    public static boolean isAppMustBeUpdated(Context context, String latestVersion) {
        try {
            // Any failure here or below, such as a null or non-numeric latestVersion or a missing
            // package, ends in the catch and gives false.
            String installed = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            int[] current = majorMinor(installed);
            int[] latest = majorMinor(latestVersion);
            // Installed "2.3.9" gives [2,3] and latest "2.4" gives [2,4], so 4 > 3 forces the
            // update; "2.3.10" over "2.3.9" compares [2,3] with [2,3] and does not.
            return latest[0] > current[0] || (latest[0] == current[0] && latest[1] > current[1]);
        } catch (Exception e) {
            return false;
        }
    }

    private static int[] majorMinor(String version) {
        // "3" has no minor part and yields minor 0; an empty string leaves one empty part, which
        // leadingNumber rejects.
        String[] parts = version.trim().split("\\.");
        int major = leadingNumber(parts[0]);
        int minor = parts.length > 1 ? leadingNumber(parts[1]) : 0;
        return new int[]{major, minor};
    }

    private static int leadingNumber(String part) {
        // Only the leading digits count, so "4-beta" gives 4; a part starting with a letter
        // throws, and so do digit runs too large for an int.
        Matcher m = Pattern.compile("^\\d+").matcher(part);
        if (!m.find()) throw new NumberFormatException(part);
        return Integer.parseInt(m.group());
    }

    /**
     * True when now is inside the order window Settings.getOrderStart()..getOrderEnd() ("HH:mm",
     * end exclusive; a window past midnight such as 22:00..02:00 is allowed). Without a known
     * window ordering is allowed. The argument is not used.
     */
    public static boolean canOrder(Object ignored) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight, so 14:30 becomes 870.
        return inOrderWindow(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    /** Whether a chosen time is a time of day "HH:mm" within the order window, by canOrder's rule. */
    public static boolean canOrderAt(String time) {
        // Requires two-digit hours 00–23 and minutes 00–59, so "9:30" or "24:00" is rejected
        // before the window is checked; time must not be null.
        return time.matches("([01]\\d|2[0-3]):[0-5]\\d") && inOrderWindow(minutesOfDay(time));
    }

    private static boolean inOrderWindow(int current) {
        try {
            String start = Settings.getOrderStart();
            String end = Settings.getOrderEnd();
            // With no stored window, ordering is always allowed.
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) return true;
            int from = minutesOfDay(start);
            int to = minutesOfDay(end);
            // Equal start and end count as open all day rather than closed.
            if (from == to) return true;
            // Same-day window: start inclusive, end exclusive.
            if (from < to) return current >= from && current < to;
            // Window past midnight, e.g. 22:00..02:00 gives from 1320 and to 120; 23:00 (1380) and
            // 01:59 (119) are inside, 02:00 (120) is not.
            return current >= from || current < to;
        } catch (Exception e) {
            // A stored time that cannot be parsed allows ordering instead of blocking it.
            return true;
        }
    }

    private static int minutesOfDay(String time) {
        String[] parts = time.trim().split(":");
        // "9" gives 540 and "09:05" gives 545; any part after the minutes, such as seconds, is
        // ignored.
        return Integer.parseInt(parts[0].trim()) * 60 + (parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
    }

    // Formatting and text

    /**
     * "0" for zero, no decimals for whole numbers, at most two otherwise ("123.45", "125.5"); "."
     * separator, no grouping, whatever the locale.
     */
    public static String doubleToFormattedString(double value) {
        // valueOf goes through the double's shortest decimal text, so 0.1 stays 0.1; HALF_UP turns
        // 125.499 into 125.50. NaN and infinities make valueOf throw.
        BigDecimal rounded = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
        // Anything that rounds to zero, such as 0.004 or -0.001, returns "0" directly instead of
        // going through stripTrailingZeros.
        if (rounded.signum() == 0) return "0";
        // toPlainString keeps 100.00 as "100" rather than the exponent form "1E+2" that
        // stripTrailingZeros alone would show.
        return rounded.stripTrailingZeros().toPlainString();
    }

    public static Typeface getFontLight(Context context) {
        // The string resource holds the font's asset path, which TypefaceUtils loads from the
        // app's assets.
        return TypefaceUtils.load(context.getAssets(), context.getString(R.string.font_light));
    }

    public static Typeface getFontMedium(Context context) {
        return TypefaceUtils.load(context.getAssets(), context.getString(R.string.font_medium));
    }

    public static Typeface getFontLightItalic(Context context) {
        return TypefaceUtils.load(context.getAssets(), context.getString(R.string.font_light_italic));
    }

    /**
     * Links and e-mails become URLSpans, hashtags a ClickableSpan that does nothing. E-mails are
     * matched before links so an address is not split into a link to its domain.
     */
    public static Spannable getTextWithHighlighted(Context context, String text, OPTIONS... options) {
        // Null text becomes an empty spannable; with no options, it comes back without spans.
        SpannableString result = new SpannableString(text == null ? "" : text);
        List<OPTIONS> wanted = Arrays.asList(options);
        if (wanted.contains(OPTIONS.EMAIL)) {
            Matcher m = Patterns.EMAIL_ADDRESS.matcher(result);
            while (m.find()) {
                addSpan(result, new URLSpan("mailto:" + m.group()), m.start(), m.end());
            }
        }
        if (wanted.contains(OPTIONS.LINK)) {
            Matcher m = Patterns.WEB_URL.matcher(result);
            while (m.find()) {
                String url = m.group();
                if (!url.contains("://")) url = "http://" + url;
                addSpan(result, new URLSpan(url), m.start(), m.end());
            }
        }
        if (wanted.contains(OPTIONS.HASHTAG)) {
            // Runs last, so a '#' inside a link already spanned, like "site.com/#tag", stays part
            // of that link.
            Matcher m = HASHTAG.matcher(result);
            while (m.find()) {
                addSpan(result, new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                    }
                }, m.start(), m.end());
            }
        }
        return result;
    }

    private static void addSpan(SpannableString text, ClickableSpan span, int start, int end) {
        // getSpans returns every ClickableSpan overlapping the range, URLSpan included, so a match
        // that touches an earlier span, even partly, gets no span of its own.
        if (text.getSpans(start, end, ClickableSpan.class).length == 0) {
            text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Whether the promotion's conditions are met. The only condition type known is 0, a minimum
     * basket sum (min_sum in kopecks, compared with the basket without promotional lines, as the
     * promotion screen does); conditions of other types cannot be judged here and count as met.
     */
    public static boolean isAvailable(Promotion promotion, CheckAvailabilityLocation location) {
        // No promotion or no condition list means nothing to fail, so it is available.
        if (promotion == null || promotion.conditions == null) return true;
        for (int i = 0; i < promotion.conditions.size(); i++) {
            // min_sum is divided by 100 before comparing; min_sum 50000 means 500, so a basket of
            // 450 without promotional lines makes the promotion unavailable.
            if (promotion.conditions.get(i).type == 0
                    && BasketModel.getInstance().getSumDoubleWithoutAction() < promotion.conditions.get(i).min_sum / 100) {
                return false;
            }
        }
        return true;
    }

    // Progress

    public static void showProgress(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        // Already showing for this activity: nothing to do. A dialog left over from another
        // activity is closed below before the new one is made.
        if (progressDialog != null && progressDialog.isShowing() && progressDialog.getOwnerActivity() == activity) return;
        hideProgress();
        try {
            progressDialog = new AlertDialog.Builder(activity)
                    .setView(new ProgressBar(activity))
                    .setCancelable(false)
                    .create();
            // Recording the owner is what lets the check above recognise the same activity next
            // time.
            progressDialog.setOwnerActivity(activity);
            progressDialog.show();
        } catch (Exception e) {
            Log.w(TAG, e);
            // A dialog that failed to show is not kept, so hideProgress has nothing stale to
            // dismiss.
            progressDialog = null;
        }
    }

    /**
     * Safe when nothing is shown.
     */
    public static void hideProgress() {
        if (progressDialog == null) return;
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Cleared even when dismiss threw, so the next showProgress starts fresh.
        progressDialog = null;
    }

    // Dialogs

    /**
     * Positive closes, negative retries; the listener gets both.
     */
    public static void showNetworkErrorRetry(Activity activity, DialogInterface.OnClickListener listener) {
        // Not cancelable, so the dialog only closes through one of the buttons; the listener tells
        // them apart by its which argument.
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(R.string.utils_network_error)
                .setCancelable(false)
                .setPositiveButton(R.string.utils_close, listener)
                .setNegativeButton(R.string.utils_retry, listener));
    }

    /**
     * Callable from any thread; does nothing for a finishing activity.
     */
    public static void showAnonymousSignInErrorDialog(Activity activity, String message) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.utils_ok, null));
    }

    public static void showServiceDialog(Context context, String restaurantName, int restaurantNumber) {
        // An empty or null name falls back to the default message.
        String message = TextUtils.isEmpty(restaurantName)
                ? context.getString(R.string.utils_service_message_default)
                : context.getString(R.string.utils_service_message, restaurantName);
        show(context, new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.utils_ok, null));
    }

    public static void showRate(final Context context, int orderId) {
        // Only a positive orderId is put into the message; 0 or less uses the default text.
        String message = orderId > 0
                ? context.getString(R.string.utils_rate_message, orderId)
                : context.getString(R.string.utils_rate_message_default);
        show(context, new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.utils_rate_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The store opens only when the dialog was shown from an Activity;
                        // otherwise the button just closes it.
                        if (context instanceof Activity) goToStore((Activity) context);
                    }
                })
                .setNegativeButton(R.string.utils_later, null));
    }

    /**
     * dialogType is the order status of the push (1 confirmed, 2 with the courier, 3 done,
     * 10 declined).
     */
    public static void showFeedbackDialog(Context context, int dialogType, DialogInterface.OnClickListener listener) {
        int message;
        switch (dialogType) {
            case STATUS_CONFIRMED:
                message = R.string.utils_feedback_confirmed;
                break;
            case STATUS_DELIVERY:
                message = R.string.utils_feedback_delivery;
                break;
            case STATUS_DONE:
                message = R.string.utils_feedback_done;
                break;
            case STATUS_DECLINED:
                message = R.string.utils_feedback_declined;
                break;
            default:
                // Any other status, e.g. 5, gets the default message.
                message = R.string.utils_feedback_default;
        }
        show(context, new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.utils_ok, listener));
    }

    /**
     * Offers to restart the app from the splash screen.
     */
    public static void showLocaleChangedDialog(final Activity activity) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(R.string.utils_locale_changed)
                .setPositiveButton(R.string.utils_restart, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, SplashActivity_.class);
                        // NEW_TASK with CLEAR_TASK removes the whole back stack, so every screen
                        // is rebuilt from the splash under the new locale; the current activity is
                        // then finished.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.utils_later, null));
    }

    /**
     * Not cancelable; callable from any thread.
     */
    public static void showForceUpdateDialog(Activity activity, DialogInterface.OnClickListener listener) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(R.string.utils_force_update)
                .setCancelable(false)
                .setPositiveButton(R.string.utils_update, listener));
    }

    public static void goToStore(Activity activity) {
        if (activity == null) return;
        String packageName = activity.getPackageName();
        try {
            // The market: scheme opens an installed store app; with no app to handle it,
            // ActivityNotFoundException falls back to the web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e1) {
                // With neither handler available, the failure is only logged.
                Log.w(TAG, e1);
            }
        }
    }

    public static void goToStore(Fragment fragment) {
        // A detached fragment has no activity, and the Activity overload then returns without
        // doing anything.
        goToStore(fragment.getActivity());
    }

    /**
     * Both buttons go to the listener; BUTTON_POSITIVE confirms the age.
     */
    public static void showAgeLimitDialog(Activity activity, String text, DialogInterface.OnClickListener listener) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(TextUtils.isEmpty(text) ? activity.getString(R.string.utils_age_limit_default) : text)
                .setPositiveButton(R.string.utils_age_confirm, listener)
                .setNegativeButton(R.string.utils_cancel, listener));
    }

    public static void showInfoMessage(Activity activity, String message) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.utils_ok, null));
    }

    public static void showPromocodeHelpDialog(Activity activity, String text) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(R.string.utils_ok, null));
    }

    /**
     * Registration succeeded; not cancelable, so the listener always runs.
     */
    public static void showGraduationDialog(Activity activity, DialogInterface.OnClickListener listener) {
        show(activity, new AlertDialog.Builder(activity)
                .setMessage(R.string.utils_graduation)
                .setCancelable(false)
                .setPositiveButton(R.string.utils_ok, listener));
    }

    // Loyalty card update: one dialog at a time, replaced by the next

    public static void showCardRegistrationDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        // Closing the previous card dialog first keeps at most one on screen.
        dismissDialogs();
        // Unlike show(), create() runs on the calling thread, so this must be called on the main
        // thread; cardDialog becomes null for a finishing activity.
        cardDialog = create(activity, new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.utils_ok, listener));
    }

    /**
     * Re-called on every poll of the update job: the dialog already shown is kept and only counts
     * the call.
     */
    public static void showProgressCardUpdateDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        countCardUpdateCall++;
        // The first call after a reset always builds a dialog; later calls only change the text
        // while it is still showing. Calls 1, 2 and 3 thus make one dialog and update it twice,
        // and the listener of the later calls is ignored.
        if (countCardUpdateCall > 1 && cardDialog != null && cardDialog.isShowing()) {
            cardDialog.setMessage(message);
            return;
        }
        // Reached on the first call, or when the user has closed the dialog, in which case a new
        // one is built.
        dismissDialogs();
        cardDialog = create(activity, new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.utils_ok, listener));
    }

    public static void dismissDialogs() {
        // Only the card dialog is handled here; the progress dialog is closed by hideProgress.
        if (cardDialog == null) return;
        try {
            cardDialog.dismiss();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        cardDialog = null;
    }

    /**
     * Must run before polling a new job so its first call builds a fresh dialog instead of
     * updating an old one.
     */
    public static void resetCountCardUpdateCall() {
        countCardUpdateCall = 0;
    }

    private static AlertDialog create(Activity activity, AlertDialog.Builder builder) {
        // Returns null without showing anything for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) return null;
        try {
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        } catch (Exception e) {
            Log.w(TAG, e);
            return null;
        }
    }

    /**
     * Shows the dialog on the main thread, unless its activity is finishing.
     */
    private static void show(final Context context, final AlertDialog.Builder builder) {
        Runnable showIt = new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable actually runs, because the activity may finish between
                // posting and running; contexts that are not an Activity skip the check.
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                try {
                    builder.create().show();
                } catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        };
        // Shown at once on the main thread; from any other thread it is posted to the main looper
        // and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) showIt.run();
        else new Handler(Looper.getMainLooper()).post(showIt);
    }

    // Push helpers: no context; broadcast to the receivers LifecycleHandler registers

    public static void showOrderConfirm() {
        sendOrderFeedback(STATUS_CONFIRMED);
    }

    public static void showOrderDelivery() {
        sendOrderFeedback(STATUS_DELIVERY);
    }

    public static void showOrderDecline() {
        sendOrderFeedback(STATUS_DECLINED);
    }

    public static void showDialogRate(int orderId) {
        // The local history entry is marked done before the broadcast, so the rating dialog and
        // the history agree.
        Settings.updateHistoryStatus(orderId, STATUS_DONE);
        Intent intent = new Intent(FEEDBACK_DONE);
        // The receiver reads the order under "id"; the extra names here and in the methods below
        // are the contract with it.
        intent.putExtra("id", orderId);
        sendFeedback(intent);
    }

    public static void sendIntentServiceFeedbackDialog(String restaurantName, int restaurantNumber) {
        Intent intent = new Intent(FEEDBACK_SERVICE);
        intent.putExtra("restaurant_name", restaurantName);
        intent.putExtra("restaurant_number", restaurantNumber);
        sendFeedback(intent);
    }

    private static void sendOrderFeedback(int dialogType) {
        Intent intent = new Intent(FEEDBACK_ORDER);
        // The extra carries one of the STATUS_ values, which showFeedbackDialog maps to its
        // message.
        intent.putExtra("dialogType", dialogType);
        sendFeedback(intent);
    }

    private static void sendFeedback(Intent intent) {
        // Sent through the application context, so no activity is needed; only receivers holding
        // the app's C2D_MESSAGE permission get it.
        MainApplication_.getInstance().getApplicationContext()
                .sendBroadcast(intent, ru.quarorel.dpsorder.Manifest.permission.C2D_MESSAGE);
    }
}
