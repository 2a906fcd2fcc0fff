/*
 * Holds the two Retrofit services, v1 and v2, built by Transport. Every call goes through execute,
 * which runs it on the calling thread and turns any failure into null. Successful results for the
 * menu, cities, restaurants, promotions, social list, settings and card account are kept in
 * volatile fields, so other threads see the latest reference. Addresses and cuisines are written
 * to RealmManager. Form requests are built by toFieldMap from request objects, with api_key added
 * by putApiKey. getAppSettings and getPaymentStatus do not block the main thread: there they start
 * a thread and return at once.
 */
package ru.quarorel.dpsorder.server;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Action;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.BindCreditCardResponse;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.CheckPromocode;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.CreditCardResponse;
import ru.quarorel.dpsorder.server.model.FeedbackResult;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderIdModel;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.PaymentStatus;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.RegisterCardRequestModel;
import ru.quarorel.dpsorder.server.model.RegistrationRequest;
import ru.quarorel.dpsorder.server.model.RegistrationRequestResponse;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.server.model.ServerJobIdRequest;
import ru.quarorel.dpsorder.server.model.SocialItemModel;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

/**
 * The app's calls to the delivery server. Every network method is synchronous (callers run it in
 * the background) and returns null when the request fails or the server answers a non-2xx code.
 * The getSaved and getCached readers return what the last successful calls brought.
 */
public class RequestManager {

    private static final String TAG = "RequestManager";
    /** Platform code sent with the anonymous sign-in. */
    private static final int PLATFORM_ANDROID = 1;

    private static RequestManager instance;

    /**
     * Built once in the constructor and never replaced.
     */
    private final Transport.TransportServiceV1 v1;
    private final Transport.TransportServiceV2 v2;

    /**
     * Filled by getAppSettings from the feedback request; it stays null until that request first
     * succeeds.
     */
    public volatile String feedback_email;

    /**
     * Replaced whole by getMenu and never changed in place. It starts empty, so lookups made
     * before the first load find nothing.
     */
    private volatile List<MenuCategory> savedMenu = new ArrayList<>();
    /**
     * Keeps the last non-null settings; a failed fetch leaves it unchanged.
     */
    private volatile AppSettings cachedAppSettings;
    /**
     * Only accounts whose success flag is true are cached.
     */
    private volatile CardAccount cachedCardAccount;
    // Empty until a load; null after a failed load (callers read null as "request failed").
    private volatile List<CityModel> savedCities = new ArrayList<>();
    // Empty until the first successful load.
    private volatile List<Restaurant> savedRestaurants = new ArrayList<>();
    private volatile List<Promotion> savedActions = new ArrayList<>();
    private volatile List<Promotion> savedEvents = new ArrayList<>();
    /**
     * Set true after the first successful promotions load and never reset here. From then on,
     * getPromotionsForUser answers from memory.
     */
    private volatile boolean promotionsLoaded;
    /**
     * Null until getSocialItemModelList first succeeds.
     */
    private volatile List<SocialItemModel> savedSocialItemModelList;

    private RequestManager() {
        v1 = Transport.newInstanceV1();
        v2 = Transport.newInstanceV2();
    }

    public static synchronized RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }
        return instance;
    }

    /**
     * call.execute blocks the calling thread. A non-2xx answer gives null through isSuccessful,
     * and any exception is logged and also gives null, so callers cannot tell the cases apart.
     */
    private static <T> T execute(Call<T> call) {
        try {
            Response<T> response = call.execute();
            return response.isSuccessful() ? response.body() : null;
        } catch (Exception e) {
            Log.w(TAG, "request failed", e);
            return null;
        }
    }

    /**
     * Null when no brand is chosen in Settings.
     */
    private static String brandId() {
        Brand brand = Settings.getBrand();
        return brand != null ? brand.id : null;
    }

    /**
     * Looper.myLooper is null on a plain thread, which makes the result false there.
     */
    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** The non-null fields of a request object as form fields; enums are sent by name. */
    private static Map<String, Object> toFieldMap(Object object) {
        Map<String, Object> map = new HashMap<>();
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.getName().contains("$")) {
                continue;
            }
            try {
                field.setAccessible(true);
                Object value = field.get(object);
                if (value != null) {
                    map.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
                }
            } catch (IllegalAccessException e) {
                Log.w(TAG, e);
            }
        }
        return map;
    }

    /** A form map must hold no null value. */
    private static void putApiKey(Map<String, Object> map) {
        // An empty key adds no api_key field at all.
        String apiKey = Settings.getApiKey();
        if (!TextUtils.isEmpty(apiKey)) {
            map.put("api_key", apiKey);
        }
    }

    // ---- menu

    public List<MenuCategory> getMenu() {
        // On success, savedMenu is replaced and the stored cuisines are rewritten from each
        // category's id, name and src. A failure leaves both as they were.
        List<MenuCategory> menu = execute(v2.getMenu(brandId()));
        if (menu != null) {
            savedMenu = menu;
            List<Cuisine> cuisines = new ArrayList<>();
            for (MenuCategory category : menu) {
                cuisines.add(new Cuisine(category.id, category.name, category.src));
            }
            RealmManager.getInstance().setCuisines(cuisines);
        }
        return menu;
    }

    public List<MenuCategory> getSavedMenu() {
        return savedMenu;
    }

    /**
     * Returns the category's own list, not a copy. An unknown id or a category without items gives
     * a new empty list.
     */
    public List<MenuCategoryItem> getMenuItems(int categoryId) {
        for (MenuCategory category : savedMenu) {
            if (category.id == categoryId && category.items != null) {
                return category.items;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Linear scan over categories and their items, returning the first category that holds the id.
     * Categories with null items are skipped.
     */
    public MenuCategory getMenuCategoryOf(int itemId) {
        for (MenuCategory category : savedMenu) {
            if (category.items == null) continue;
            for (MenuCategoryItem item : category.items) {
                if (item.id == itemId) return category;
            }
        }
        return null;
    }

    /** The product (not the category) with this id. */
    public MenuCategoryItem getMenuCategoryItem(int itemId) {
        MenuCategory category = getMenuCategoryOf(itemId);
        if (category == null) return null;
        // Safe to iterate without a null check: getMenuCategoryOf only returns categories whose
        // items are non-null.
        for (MenuCategoryItem item : category.items) {
            if (item.id == itemId) return item;
        }
        return null;
    }

    /**
     * An unknown id gives "". BasketModel.getOrder uses this for dish_name.
     */
    public String getItemNamebyId(int itemId) {
        MenuCategoryItem item = getMenuCategoryItem(itemId);
        return item != null ? item.name : "";
    }

    private MenuCategory findCategory(int categoryId) {
        for (MenuCategory category : savedMenu) {
            if (category.id == categoryId) return category;
        }
        return null;
    }

    public String getCategoryNamebyId(int categoryId) {
        MenuCategory category = findCategory(categoryId);
        return category != null ? category.name : "";
    }

    /** The category picture stands for its dishes that have none. */
    public String getMenuCategoryDefaultDishImage(int categoryId) {
        MenuCategory category = findCategory(categoryId);
        return category != null ? category.src : null;
    }

    // ---- settings and reference data

    public AppSettings getAppSettings() {
        // The thread started here calls this method off the main thread, so it takes the network
        // branch below. The cached value returned may be null before the first success.
        if (onMainThread()) {
            // Callers on the main thread ignore the result: fetch in the background for the cache.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getAppSettings();
                }
            }).start();
            return cachedAppSettings;
        }
        // A failed fetch keeps the previous cache but returns null to the caller.
        AppSettings settings = execute(v2.getAppSettings());
        if (settings != null) {
            cachedAppSettings = settings;
        }
        // The feedback request is repeated on each call until it succeeds once. It runs even when
        // the settings request failed.
        if (feedback_email == null) {
            FeedbackResult feedback = execute(v1.getFeedback());
            if (feedback != null) {
                feedback_email = feedback.email;
            }
        }
        return settings;
    }

    public AppSettings getCachedAppSettings() {
        return cachedAppSettings;
    }

    public List<Action> getActions() {
        return execute(v1.getActions());
    }

    public InfoMessage getInfoMessage() {
        return execute(v2.getInfoMessage());
    }

    public List<CityModel> getCities() {
        List<CityModel> cities = execute(v1.getCities(brandId()));
        savedCities = cities;
        return cities;
    }

    public List<CityModel> getSavedCities() {
        return savedCities;
    }

    /** Restaurants of every brand; not kept. */
    public List<Restaurant> getAllRestaurants() {
        return execute(v2.getRestaurants(null));
    }

    /**
     * Restaurants of the chosen brand (all without one). The brand's menu is loaded with them,
     * so it is in memory before the main screen opens after a brand choice.
     */
    public List<Restaurant> getRestaurants() {
        // The menu request runs on the same thread after a successful restaurants request, so this
        // call waits for both. A menu failure does not change the restaurants returned.
        List<Restaurant> restaurants = execute(v2.getRestaurants(brandId()));
        if (restaurants != null) {
            savedRestaurants = restaurants;
            getMenu();
        }
        return restaurants;
    }

    public List<Restaurant> getSavedRestaurants() {
        return savedRestaurants;
    }

    public List<Banner> getBanner() {
        String brand = brandId();
        // With no brand chosen, the v1 overload without a brand argument is used.
        return execute(brand != null ? v1.getBanner(brand) : v1.getBanner());
    }

    public List<Brand> getBrands() {
        return execute(v1.getBrands(Settings.getApiKey()));
    }

    public List<SocialItemModel> getSocialItemModelList() {
        List<SocialItemModel> list = execute(v1.getSocialList());
        if (list != null) {
            savedSocialItemModelList = list;
        }
        return list;
    }

    public List<SocialItemModel> getSavedSocialItemModelList() {
        return savedSocialItemModelList;
    }

    /** True when the network answers, so a failed request is the server's fault. */
    public boolean testConnection() {
        // Sends nothing to the server; the answer comes from Utils.isNetworkOnline alone.
        return Utils.isNetworkOnline();
    }

    // ---- account

    public AccountResponse signInAsAnonym() {
        // Each order in the local history adds its id as an OrderIdModel; an empty history sends
        // an empty list.
        List<OrderIdModel> orders = new ArrayList<>();
        for (HistoryModel order : Settings.getHistory()) {
            orders.add(new OrderIdModel(order.id));
        }
        return execute(v1.signInAsAnonym(PLATFORM_ANDROID, Settings.getCityId(), orders));
    }

    public Account getAccount(String apiKey) {
        return execute(v1.getAccount(apiKey));
    }

    public RegistrationRequestResponse sendRegistration(RegistrationRequest request) {
        Map<String, Object> map = toFieldMap(request);
        // The promo code travels as waiter_code, as in the v2 registration.
        Object promoCode = map.remove("promo_code");
        if (promoCode != null) {
            map.put("waiter_code", promoCode);
        }
        // toFieldMap dropped the null city_id, so the city from Settings is put in its place.
        if (request.city_id == null) {
            map.put("city_id", Settings.getCityId());
        }
        putApiKey(map);
        return execute(v1.sendRegistration(map));
    }

    public RegistrationRequestResponse sendRegistrationSMS(RegistrationRequest request, String firebaseIdToken) {
        // Falls back to the Settings city in the same way as the form path.
        Integer cityId = request.city_id != null ? request.city_id : Settings.getCityId();
        return execute(v2.sendRegistration(request.phone, request.name, request.email, null,
                firebaseIdToken, Settings.getApiKey(), request.promo_code, cityId));
    }

    public List<Promotion> getPromotionsForUserFromServer() {
        List<Promotion> promotions = execute(v1.getPromotionsForUser(Settings.getApiKey()));
        if (promotions != null) {
            List<Promotion> actions = new ArrayList<>();
            List<Promotion> events = new ArrayList<>();
            for (Promotion promotion : promotions) {
                // Types 0 and 3 become events; every other type becomes an action. For example, a
                // promotion of type 1 goes to actions. Both lists are also written to Settings.
                if (promotion.type == 0 || promotion.type == 3) {
                    events.add(promotion);
                } else {
                    actions.add(promotion);
                }
            }
            savedActions = actions;
            savedEvents = events;
            promotionsLoaded = true;
            Settings.setActions(actions);
            Settings.setEvents(events);
        }
        return promotions;
    }

    /** The promotions already loaded, else a load. */
    public List<Promotion> getPromotionsForUser() {
        if (promotionsLoaded) {
            // A new list each call, actions first and then events, so callers can change it
            // without touching the saved lists.
            List<Promotion> promotions = new ArrayList<>(savedActions);
            promotions.addAll(savedEvents);
            return promotions;
        }
        return getPromotionsForUserFromServer();
    }

    public List<Promotion> getSavedActions() {
        return savedActions;
    }

    public List<Promotion> getSavedEvents() {
        return savedEvents;
    }

    public CheckPromocode checkPromocode(String promoCode, int promotionId) {
        // The promotion id is sent as text.
        return execute(v1.checkPromocode(Settings.getApiKey(), promoCode, String.valueOf(promotionId)));
    }

    public void setOSPlayerId() {
        String playerId = Settings.getOsPlayerId();
        String apiKey = Settings.getApiKey();
        // Both the player id and the api key are required; without either, no request is made.
        if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(apiKey)) {
            execute(v1.setOSPlayerId(playerId, apiKey));
        }
    }

    public void removeOSPlayerId() {
        String playerId = Settings.getOsPlayerId();
        // Only the player id is required here; the api key is sent as it is.
        if (!TextUtils.isEmpty(playerId)) {
            execute(v1.removeOSPlayerId(Settings.getApiKey(), playerId));
        }
    }

    // ---- addresses

    /** The account's addresses, also stored for the checkout. */
    public List<ServerAddress> getAddresses() {
        // Only a successful answer overwrites the stored list. On failure, null is returned and
        // the stored addresses stay, which FragmentProfileAddress relies on to keep its rows.
        List<ServerAddress> addresses = execute(v1.getAddresses(Settings.getApiKey()));
        if (addresses != null) {
            RealmManager.getInstance().setAddresses(addresses);
        }
        return addresses;
    }

    /** Adds the address to the account and stores it for the checkout; null on failure. */
    public ServerAddress addAddress(ServerAddress address) {
        Map<String, Object> map = toFieldMap(address);
        // The id is removed so the address is posted without it. The server's answer is appended
        // to a fresh copy of the stored list, and that copy is written back.
        map.remove("id");
        ServerAddress saved = execute(v1.addAddress(Settings.getApiKey(), map));
        if (saved != null) {
            List<ServerAddress> addresses = RealmManager.getInstance().getAddresses();
            addresses.add(saved);
            RealmManager.getInstance().setAddresses(addresses);
        }
        return saved;
    }

    /** Adds the stored addresses (of the previous account) to the current account. */
    public void copyAddressesBetweenAccounts() {
        // The api key is read once for the whole loop. Each answer is ignored, so a failed address
        // does not stop the rest, and the stored list itself is not changed.
        String apiKey = Settings.getApiKey();
        for (ServerAddress address : RealmManager.getInstance().getAddresses()) {
            Map<String, Object> map = toFieldMap(address);
            map.remove("id");
            execute(v1.addAddress(apiKey, map));
        }
    }

    // ---- orders and payments

    public OrderResponse sendOrder(Order order) {
        // Sends the order's non-null fields plus api_key as one form.
        Map<String, Object> map = toFieldMap(order);
        putApiKey(map);
        return execute(v1.sendOrder(map));
    }

    public PaymentStatus getPaymentStatus(final String orderId) {
        // On the main thread, the request is started on a new thread and null is returned at once.
        if (onMainThread()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPaymentStatus(orderId);
                }
            }).start();
            return null;
        }
        return execute(v1.getPaymentStatus(orderId, Settings.getApiKey()));
    }

    public BindCreditCardResponse bindCreditCard() {
        return execute(v1.bindCreditCard(Settings.getApiKey()));
    }

    public CreditCardResponse getCreditCards() {
        return execute(v1.getCreditCardBindings(Settings.getApiKey()));
    }

    // ---- loyalty card

    public CardAccount getCardInfo() {
        // The account is returned even when its success flag is false, so callers must check it;
        // only successful accounts replace the cache.
        CardAccount account = execute(v1.getCardInfo(Settings.getApiKey(), 0));
        if (account != null && account.success) {
            cachedCardAccount = account;
        }
        return account;
    }

    public CardAccount getCachedCardAccount() {
        return cachedCardAccount;
    }

    /** The card balance in hundredths, null when unknown. */
    public Integer getBalance() {
        // Makes a network request on every call, which also refreshes the cache. The result is
        // null when the request fails or the account is not successful.
        CardAccount account = getCardInfo();
        return account != null && account.success ? account.balance : null;
    }

    public ServerJobIdRequest registerCardRequest(RegisterCardRequestModel model) {
        // Sends the model's non-null fields plus api_key as one form.
        Map<String, Object> map = toFieldMap(model);
        putApiKey(map);
        return execute(v1.registerCardRequest(map));
    }

    public ServerJobIdRequest updateCardRequest() {
        return execute(v1.updateCardRequest(Settings.getApiKey()));
    }

    public CardAccount updateCardStatus(String jobId) {
        // Caches the answer on success, as getCardInfo does.
        CardAccount account = execute(v1.updateCardStatus(Settings.getApiKey(), jobId));
        if (account != null && account.success) {
            cachedCardAccount = account;
        }
        return account;
    }
}
