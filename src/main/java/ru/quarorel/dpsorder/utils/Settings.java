/*
 * Stores the app's session, city, push, promotion, checkout, loyalty-card, referral and local
 * order-history values in one private SharedPreferences file, with each public getter and setter
 * pair sharing one key constant. Every accessor goes through prefs() and the small typed helpers
 * below it. Objects and lists are written as Gson JSON by putObject and read back by getObject,
 * which gives null for a missing or unreadable entry. Writes use apply(), so a later read in the
 * same process sees the new value at once while the disk write finishes in the background. The
 * history methods are synchronized so their read-modify-write steps do not interleave with each
 * other.
 */
package ru.quarorel.dpsorder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.MainApplication_;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;

/**
 * Persistent settings in the application's SharedPreferences. Objects are stored as Gson JSON.
 * Safe to call from any thread.
 */
public final class Settings {

    /**
     * Name of the preferences file; changing it would leave every value already stored behind in
     * the old file.
     */
    private static final String PREFS_NAME = "settings";

    private static final String API_KEY = "api_key";
    private static final String ANONYMOUS = "anonymous";
    private static final String ACCOUNT = "account";
    private static final String BRAND = "brand";
    private static final String CITY = "city";
    private static final String CITY_ID = "city_id";
    private static final String LIMIT = "limit";
    private static final String ORDER_START = "order_start";
    private static final String ORDER_END = "order_end";
    private static final String DELIVERY_TIME_START = "delivery_time_start";
    private static final String PUSH = "push";
    private static final String OS_PLAYER_ID = "os_player_id";
    private static final String LAST_LOCALE_LANGUAGE = "last_locale_language";
    /**
     * A prefix, not a full key: getBannerShown and setBannerShown append the caller's key, so each
     * banner gets its own boolean entry.
     */
    private static final String BANNER_SHOWN = "banner_shown_";
    private static final String ACTIONS = "actions";
    private static final String EVENTS = "events";
    private static final String DO_NOT_ASK = "do_not_ask";
    private static final String OPERATOR = "operator";
    private static final String JOB_ID_CARD_UPDATE = "job_id_card_update";
    private static final String PROMOCODE_TITLE = "promocode_title";
    private static final String PROMOCODE_TEXT = "promocode_text";
    private static final String PROMOCODE_HELP = "promocode_help";
    private static final String PROMOCODE_REFER_BONUS = "promocode_refer_bonus";
    private static final String PROMOCODE_REFERAL_BONUS = "promocode_referal_bonus";
    /**
     * Also a prefix; the promotion id is appended, so id 12 is stored under action_use_12.
     */
    private static final String ACTION_USE = "action_use_";
    private static final String HISTORY = "history";
    private static final String REGISTER_CARD_REQUEST = "register_card_request";

    /**
     * One shared Gson instance for all reads and writes; Gson can be used from several threads, so
     * no per-call instance is needed.
     */
    private static final Gson GSON = new Gson();

    private Settings() {
    }

    private static SharedPreferences prefs() {
        // Looked up on every call instead of being cached in a field; the framework hands back the
        // same instance for the same name. Relies on MainApplication_.getInstance() already
        // returning the application.
        return MainApplication_.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    private static void putString(String key, String value) {
        // apply() updates the in-memory map at once and writes to disk asynchronously without
        // reporting failure; a null value removes the key, which putObject relies on.
        prefs().edit().putString(key, value).apply();
    }

    private static boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    private static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    private static <T> T getObject(String key, Type type) {
        // A key that was never written, or was removed, gives null without calling Gson.
        String json = getString(key, null);
        if (json == null) return null;
        try {
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    private static void putObject(String key, Object value) {
        // Null is passed through to putString, which removes the entry, so a later getObject
        // returns null just as if nothing had been set.
        putString(key, value == null ? null : GSON.toJson(value));
    }

    private static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    // Session

    public static String getApiKey() {
        // Null when nothing is stored, so callers can tell a missing key from an empty string.
        return getString(API_KEY, null);
    }

    public static void setApiKey(String apiKey) {
        putString(API_KEY, apiKey);
    }

    public static boolean isAnonymous() {
        return getBoolean(ANONYMOUS, false);
    }

    public static void setAnonymous(boolean anonymous) {
        putBoolean(ANONYMOUS, anonymous);
    }

    public static Account getAccount() {
        // Null when absent or unreadable; clearAccount and setAccount(null) both lead to that
        // state.
        return getObject(ACCOUNT, Account.class);
    }

    public static void setAccount(Account account) {
        putObject(ACCOUNT, account);
    }

    public static void clearAccount() {
        remove(ACCOUNT);
    }

    public static Brand getBrand() {
        return getObject(BRAND, Brand.class);
    }

    public static void setBrand(Brand brand) {
        putObject(BRAND, brand);
    }

    public static void clearBrand() {
        remove(BRAND);
    }

    // City: name, id, free-delivery threshold, order window ("HH:mm"), default delivery start

    public static String getCity() {
        // An empty string, not null, when no city was chosen; getCityId likewise gives 0.
        return getString(CITY, "");
    }

    public static void setCity(String city) {
        putString(CITY, city);
    }

    public static int getCityId() {
        return prefs().getInt(CITY_ID, 0);
    }

    public static void setCityId(int cityId) {
        prefs().edit().putInt(CITY_ID, cityId).apply();
    }

    /**
     * The city's free_delivery_price; 0 when none is stored.
     */
    public static int getLimit() {
        return prefs().getInt(LIMIT, 0);
    }

    public static void setLimit(int limit) {
        prefs().edit().putInt(LIMIT, limit).apply();
    }

    public static String getOrderStart() {
        // Stored as "HH:mm"; the empty default makes Utils' order-window check allow ordering at
        // any time, and getOrderEnd behaves the same way.
        return getString(ORDER_START, "");
    }

    public static void setOrderStart(String orderStart) {
        putString(ORDER_START, orderStart);
    }

    public static String getOrderEnd() {
        return getString(ORDER_END, "");
    }

    public static void setOrderEnd(String orderEnd) {
        putString(ORDER_END, orderEnd);
    }

    public static void setDeliveryTimeStart(String deliveryTimeStart) {
        putString(DELIVERY_TIME_START, deliveryTimeStart);
    }

    // Push

    public static boolean getPush() {
        // Push defaults to on until setPush(false) is stored.
        return getBoolean(PUSH, true);
    }

    public static void setPush(boolean push) {
        putBoolean(PUSH, push);
    }

    public static String getOsPlayerId() {
        // Null until a player id has been stored.
        return getString(OS_PLAYER_ID, null);
    }

    public static void setOsPlayerId(String osPlayerId) {
        putString(OS_PLAYER_ID, osPlayerId);
    }

    public static String getLastLocaleLanguage() {
        return getString(LAST_LOCALE_LANGUAGE, "");
    }

    public static void setLastLocaleLanguage(String language) {
        putString(LAST_LOCALE_LANGUAGE, language);
    }

    // Banners and promotions

    /**
     * key is String.valueOf(banner.id) + banner.image.
     */
    public static boolean getBannerShown(String key) {
        // Each banner has its own entry; banner 5 with image a.png is read from
        // banner_shown_5a.png. Only setBannerShown writes it, and only ever true, so nothing here
        // resets it.
        return getBoolean(BANNER_SHOWN + key, false);
    }

    public static void setBannerShown(String key) {
        putBoolean(BANNER_SHOWN + key, true);
    }

    public static List<Promotion> getActions() {
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // Promotion objects rather than plain maps; the result is null, not an empty list, when
        // nothing is stored.
        return getObject(ACTIONS, new TypeToken<List<Promotion>>() {
        }.getType());
    }

    public static void setActions(List<Promotion> actions) {
        putObject(ACTIONS, actions);
    }

    public static List<Promotion> getEvents() {
        // Decoded the same way as getActions, under its own key.
        return getObject(EVENTS, new TypeToken<List<Promotion>>() {
        }.getType());
    }

    public static void setEvents(List<Promotion> events) {
        putObject(EVENTS, events);
    }

    /**
     * key is the promotion id as a String; true once its promo code was accepted.
     */
    public static boolean getActionUse(String key) {
        // False for any promotion never marked; once set it stays true, because no method here
        // clears it.
        return getBoolean(ACTION_USE + key, false);
    }

    public static void setActionUse(String key) {
        putBoolean(ACTION_USE + key, true);
    }

    // Checkout

    public static boolean getDoNotAsk() {
        return getBoolean(DO_NOT_ASK, false);
    }

    public static void setDoNotAsk(boolean doNotAsk) {
        putBoolean(DO_NOT_ASK, doNotAsk);
    }

    public static boolean getOperator() {
        return getBoolean(OPERATOR, false);
    }

    public static void setOperator(boolean operator) {
        putBoolean(OPERATOR, operator);
    }

    // Loyalty card

    public static String getJobIdCardUpdate() {
        // Null when no job id is stored.
        return getString(JOB_ID_CARD_UPDATE, null);
    }

    public static void setJobIdCardUpdate(String jobId) {
        putString(JOB_ID_CARD_UPDATE, jobId);
    }

    /**
     * The pending loyalty-card request, or null.
     */
    public static RegisterCardRequestModel getRegisterCardRequestModel() {
        return getObject(REGISTER_CARD_REQUEST, RegisterCardRequestModel.class);
    }

    public static void updateRegisterCardRequestModel(RegisterCardRequestModel model) {
        // Overwrites any earlier request; passing null removes it, so getRegisterCardRequestModel
        // returns null afterwards.
        putObject(REGISTER_CARD_REQUEST, model);
    }

    // Referral promo code

    public static String getPromocodeTitle() {
        // The referral texts all default to an empty string rather than null.
        return getString(PROMOCODE_TITLE, "");
    }

    public static void setPromocodeTitle(String title) {
        putString(PROMOCODE_TITLE, title);
    }

    public static String getPromocodeText() {
        return getString(PROMOCODE_TEXT, "");
    }

    public static void setPromocodeText(String text) {
        putString(PROMOCODE_TEXT, text);
    }

    public static String getPromocodeHelp() {
        return getString(PROMOCODE_HELP, "");
    }

    public static void setPromocodeHelp(String help) {
        putString(PROMOCODE_HELP, help);
    }

    public static void setPromocodeReferBonus(int bonus) {
        prefs().edit().putInt(PROMOCODE_REFER_BONUS, bonus).apply();
    }

    public static void setPromocodeReferalBonus(int bonus) {
        prefs().edit().putInt(PROMOCODE_REFERAL_BONUS, bonus).apply();
    }

    // Local order history (oldest first)

    public static synchronized List<HistoryModel> getHistory() {
        // Decoded like getActions, but an absent or unreadable history becomes a fresh empty
        // ArrayList, so callers can always add to it.
        List<HistoryModel> history = getObject(HISTORY, new TypeToken<List<HistoryModel>>() {
        }.getType());
        return history != null ? history : new ArrayList<HistoryModel>();
    }

    public static synchronized void addHistory(HistoryModel order) {
        // A null order is ignored and nothing is written.
        if (order == null) return;
        // The whole list is read, extended and rewritten on every call; the method lock stops two
        // concurrent adds from both reading the old list and one overwriting the other's entry.
        List<HistoryModel> history = getHistory();
        // Appended at the end, which keeps the list oldest first.
        history.add(order);
        putObject(HISTORY, history);
    }

    public static synchronized void updateHistoryStatus(int orderId, int status) {
        List<HistoryModel> history = getHistory();
        // Every entry with a matching id is changed, so duplicate ids all get the new status; with
        // no match the unchanged list is still rewritten.
        for (HistoryModel order : history) {
            if (order.id == orderId) order.status = status;
        }
        putObject(HISTORY, history);
    }

    public static synchronized void clearLocalHistory() {
        // Removes the whole list at once; getHistory then returns an empty list.
        remove(HISTORY);
    }
}
