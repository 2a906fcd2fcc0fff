/*
 * Runs the app's startup sequence: after the views are ready it checks on a worker thread whether
 * the installed version must be updated, then fetches settings, actions, addresses and
 * restaurants, and on the UI thread decides which screen comes next. Depending on the MULTIBRAND
 * and MULTIKITCHEN build flags and the brandChange extra, it opens a brand or cuisine picker, the
 * city picker or the main screen. Otherwise it resolves the city, signs in anonymously when no API
 * key is stored, and picks a banner to show. Work alternates between @Background methods, which
 * make network calls off the main thread, and @UiThread methods, which route and show dialogs. The
 * starting intent's extras travel forward in launchIntent, and mDialog holds the connection error
 * dialog, whose Retry button restarts city loading through loadMenu.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.objects.Update;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.dialogs.DialogBanner_;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.CityModel;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Стартовый экран.
 * Проверяет авторизацию,
 * показывает диалог с ошибкой при отсутсвии интернета,
 * проверяет существование сервера,
 * делает запросы для получения необходимых аккаунту данных
 * показывает баннер если не показан.
 * Делает запрос городов и по ответу либо выбирает город автоматом,
 * либо показывает {@link ActivityCity}
 */
@EActivity(R.layout.splash)
public class SplashActivity extends BaseDPSOrderActivity {

    /**
     * Request code for ActivityCity; onActivityResult continues to checkAnonymousEnter only when
     * that screen returns RESULT_OK with this code.
     */
    private static final int REQUEST_CODE_CITY = 1;
    /**
     * The splash image's measured width and height are passed as arguments to the banner dialog.
     */
    @ViewById
    ImageView splash;
    @Extra
    int actionToShow;
    @Extra
    Promotion action;
    @Extra
    boolean show_events;
    @Extra
    boolean expand_action;
    @Extra
    Integer selectedCuisineId;

    /**
     * When true, a splash instance that is not the task root may proceed, and
     * onUrgentRequestsCompleted opens the main screen directly instead of the brand or cuisine
     * picker, unless a promo_action extra is also present.
     */
    @Extra
    boolean brandChange;
    /**
     * Copy of the starting intent taken in initActivity; its extras are forwarded to whichever
     * screen opens next.
     */
    Intent launchIntent;
    /**
     * The connection error dialog last created; it is checked before a new one is shown and
     * dismissed in onDestroy.
     */
    AlertDialog mDialog;

    @Background
    void getMenuForNonMultiBrand() {
        RequestManager.getInstance().getMenu();
    }

    @Background
    void urgentRequests() {

        RequestManager.getInstance().getAppSettings();
        // Old-style actions are fetched only when the build does not enable NEW_ACTIONS.
        if (!BuildConfig.NEW_ACTIONS) {
            RequestManager.getInstance().getActions();
        }
        // LOYALTY_CARD builds also fetch the full restaurant list.
        if (BuildConfig.LOYALTY_CARD) {
            RequestManager.getInstance().getAllRestaurants();
        }
        RequestManager.getInstance().getAddresses();
        RequestManager.getInstance().getRestaurants();
        onUrgentRequestsCompleted();
    }

    @AfterViews
    void initActivity() {

        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // A splash that is not the task root closes at once unless it was opened for a brand
        // change or carries a promo_action or restaurant_number extra. A second splash on top of
        // an existing task therefore just reveals the task below it.
        if (!isTaskRoot() && !brandChange && getIntent().getIntExtra("promo_action", -1) == -1 && getIntent().getIntExtra("restaurant_number", -1) == -1) {
            finish();
            return;
        }

        // Captured before the update check so that every later step forwards the original extras.
        launchIntent = getIntent();
        checkForceUpdates();
    }

    @Background
    public void checkForceUpdates() {

        AppUpdaterUtils appUpdaterUtils = new AppUpdaterUtils(this)
                .withListener(new AppUpdaterUtils.UpdateListener() {
                    @Override
                    public void onSuccess(Update update, Boolean isUpdateAvailable) {
                        // The isUpdateAvailable flag is ignored; the decision rests only on the
                        // latest version string passed to Utils.
                        if (Utils.isAppMustBeUpdated(SplashActivity.this, update.getLatestVersion())) {
                            Utils.showForceUpdateDialog(SplashActivity.this, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.goToStore(SplashActivity.this);
                                }
                            });
                        } else {
                            onCheckForceUpdates();
                        }
                    }

                    @Override
                    public void onFailed(AppUpdaterError error) {

                        // A failed update check does not block startup; it proceeds as though no
                        // update were required.
                        onCheckForceUpdates();
                    }

                });
        appUpdaterUtils.start();
    }

    @UiThread
    public void onCheckForceUpdates() {
        urgentRequests();
    }

    @UiThread
    void onUrgentRequestsCompleted() {

        // The city request starts in the background, and the brand picker opens one second later
        // unless this is a brand change without a promo_action. For example, brandChange=false
        // goes to the picker, and brandChange=true with promo_action=5 also goes to the picker.
        // brandChange=true with no promo_action falls through to the brandChange block below.
        if (BuildConfig.MULTIBRAND) {
            requestCityForMultibrand();
            if (getIntent().getIntExtra("promo_action", -1) != -1 || !brandChange) {
                firstBrandStart();
                return;
            }
        } else {

            getMenuForNonMultiBrand();

            // The cuisine picker is used only when cached cuisines exist; with an empty list the
            // flow continues as a single-kitchen app.
            if (BuildConfig.MULTIKITCHEN && !RealmManager.getInstance().getCuisines().isEmpty()
                    && (getIntent().getIntExtra("promo_action", -1) != -1 || !brandChange)) {
                firstKitchenStart();
                return;
            }

        }
        // Reaching here with brandChange set skips the picker and opens the main screen directly.
        // The "article" launch extra is renamed to actionToShow and "OPEN_ACTIONS_EXTRAS" to
        // showAction.
        if (brandChange) {
            if (BuildConfig.MULTIBRAND) {

                if (action != null) {
                    ActivityMain_.intent(this)
                            .extra("id", launchIntent.getIntExtra("id", -1))
                            .extra("expand_action", launchIntent.getBooleanExtra("expand_action", false))
                            .extra("show_events", launchIntent.getBooleanExtra("show_events", false))
                            .extra("status", launchIntent.getIntExtra("status", -1))
                            .extra("showAction", launchIntent.getBooleanExtra("OPEN_ACTIONS_EXTRAS", false))
                            .extra("actionToShow", launchIntent.getIntExtra("article", -1))
                            .extra("restaurant_name", launchIntent.getStringExtra("restaurant_name"))
                            .extra("restaurant_number", launchIntent.getIntExtra("restaurant_number", -1))
                            .action(action)
                            .actionToShow(actionToShow)
                            .start();
                    finish();
                } else {
                    // Passing null skips banner selection and opens the main screen at once.
                    startActivityMain(null);
                }
                return;
            }

            if (BuildConfig.MULTIKITCHEN) {
                // Same launch as the multibrand case, plus the selected cuisine id.
                if (action != null) {
                    ActivityMain_.intent(this)
                            .extra("id", launchIntent.getIntExtra("id", -1))
                            .extra("expand_action", launchIntent.getBooleanExtra("expand_action", false))
                            .extra("show_events", launchIntent.getBooleanExtra("show_events", false))
                            .extra("status", launchIntent.getIntExtra("status", -1))
                            .extra("showAction", launchIntent.getBooleanExtra("OPEN_ACTIONS_EXTRAS", false))
                            .extra("actionToShow", launchIntent.getIntExtra("article", -1))
                            .extra("restaurant_name", launchIntent.getStringExtra("restaurant_name"))
                            .extra("restaurant_number", launchIntent.getIntExtra("restaurant_number", -1))
                            .action(action)
                            .selectedCuisineId(selectedCuisineId)
                            .actionToShow(actionToShow)
                            .start();
                    finish();
                } else {
                    startActivityMain(null);
                }
                return;
            }
        }

        // With a network connection, cached cities decide between the city picker and sign-in, and
        // without cached cities they are fetched first. Offline, the no-internet dialog is shown.
        if (Utils.isNetworkOnline()) {

            if (RequestManager.getInstance().getSavedCities() != null && !RequestManager.getInstance().getSavedCities().isEmpty()) {

                // For example, three cached restaurants and no saved city open ActivityCity, while
                // one restaurant or an already saved city goes to sign-in.
                if (RequestManager.getInstance().getSavedRestaurants().size() > 1 && Settings.getCity().isEmpty()) {
                    ActivityCity_.intent(this).startForResult(REQUEST_CODE_CITY);
                } else {
                    checkAnonymousEnter();
                }
            } else {
                loadCity();
            }
        } else {
            // Prevents stacking a second error dialog over one that is still visible.
            if (mDialog == null || !mDialog.isShowing()) {

                showErrorDialog(false);
            }
        }
    }

    @UiThread(delay = 1000)
    void firstBrandStart() {
        Settings.clearBrand();
        if (BuildConfig.BRAND_OLD_DESIGN) {
            ActivityBrandOldDesign_.intent(this).fromSplash(true).extras(launchIntent).start();
        } else {
            ActivityBrand_.intent(this).fromSplash(true).extras(launchIntent).start();
        }
        finish();
    }

    @UiThread(delay = 1000)
    void firstKitchenStart() {
        ActivityCuisine_.intent(this).fromSplash(true).extras(launchIntent).start();
        finish();
    }

    @Background
    void requestCityForMultibrand() {
        RequestManager.getInstance().getCities();

        List<CityModel> savedCities = RequestManager.getInstance().getSavedCities();
        if (savedCities == null) {
            isURLReachable(this);
            return;
        }
        if (savedCities.size() == 1) {
            CityModel city = savedCities.get(0);
            Settings.setCity(city.name);
            Settings.setCityId(city.id);
            Settings.setLimit(city.free_delivery_price);
            Settings.setOrderStart(city.delivery_start);
            Settings.setOrderEnd(city.delivery_end);
            Settings.setDeliveryTimeStart(city.getDefaultDeliveryTimeStart());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.SPLASH_PAGE);
    }

    @Background
    void checkAnonymousEnter() {

        if (TextUtils.isEmpty(Settings.getApiKey())) {
            AccountResponse acountResponse = RequestManager.getInstance().signInAsAnonym();
            if (acountResponse != null) {

                // Every reason value produces the same anonymous_error message; the switch only
                // groups the known codes.
                if (!acountResponse.success) {

                    switch (acountResponse.reason) {
                        case "WRONG_CITY_ID":

                        case "NOT_ENOUGH_PARAMS":

                            Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));

                            break;
                        default:

                            Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
                            break;
                    }
                    return;
                } else {
                    // userLoggedIn receives the API key here but the account id on the stored-key
                    // branch below.
                    userLoggedIn(acountResponse.api_key);
                    // The key is saved before getAccount so that Settings.getApiKey on the
                    // following lines returns it.
                    Settings.setApiKey(acountResponse.api_key);
                    Settings.setAnonymous(true);
                    Log.i("DB", "Splash -- >  checkAnonymousEnter() - > getPromotionsForUserFromServer()");
                    RequestManager.getInstance().getPromotionsForUserFromServer();

                    Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
                    if (account != null && account.success) {
                        Settings.setAccount(account);
                    }
                }
            } else {
                isURLReachable(this);
            }

        } else {
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            if (account != null && account.success) {
                userLoggedIn(String.valueOf(account.id));
                Settings.setAccount(account);
            }
        }

        // This runs after both the anonymous and stored-key branches.
        RequestManager.getInstance().getPromotionsForUser();
        if (BuildConfig.MULTIBRAND) {
            if (BuildConfig.BRAND_OLD_DESIGN) {
                ActivityBrandOldDesign_.intent(this).fromSplash(true).extras(launchIntent).start();
            } else {
                ActivityBrand_.intent(this).fromSplash(true).extras(launchIntent).start();
            }
            finish();
        } else if (BuildConfig.MULTIKITCHEN && !RealmManager.getInstance().getCuisines().isEmpty()) {
            ActivityCuisine_.intent(this).fromSplash(true).extras(launchIntent).start();
            finish();
        } else {
            // In single-brand, single-kitchen builds, banners are fetched on this worker thread
            // and passed to startActivityMain on the UI thread.
            startActivityMain(RequestManager.getInstance().getBanner());
        }
    }

    @Background
    void loadBanner() {
        startActivityMain(RequestManager.getInstance().getBanner());
    }

    @UiThread
    public void startActivityMain(List<Banner> banners) {
        if (banners != null) {
            Banner my_banner = null;

            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.get(i);
                // The shown flag is keyed by the id followed by the image, e.g. id 7 and image
                // "a.png" give "7a.png".
                if (!Settings.getBannerShown(String.valueOf(banner.id) + banner.image)) {
                    if (banner.show_type == 0) {
                        try {
                            // A date that fails to parse throws, is logged, and leaves that banner
                            // unselected.
                            DateTime dateStart = new DateTime(banner.date_start);
                            DateTime dateStop = new DateTime(banner.date_stop);
                            // Both bounds are strict, so a banner is chosen only strictly after
                            // its start and strictly before its stop.
                            if (dateStart.isBefore(DateTime.now()) && dateStop.isAfter(DateTime.now())) {
                                my_banner = banner;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Once the dialog is shown this method returns without opening the main screen.
            if (my_banner != null) {
                Utils.showProgress(this);
                DialogBanner_ banner = new DialogBanner_();
                banner.setCancelable(false);
                // 1 - стиль без заголовка
                banner.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle bundle = new Bundle();
                bundle.putSerializable("banner", my_banner);
                bundle.putSerializable("width", splash.getWidth());
                bundle.putSerializable("height", splash.getHeight());
                banner.setArguments(bundle);
                try {
                    banner.show(getSupportFragmentManager(), "");
                    trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_BANNER);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Utils.hideProgress();
                    // The retry passes null, which skips banner selection, so this recursion goes
                    // at most one level deep.
                    startActivityMain(null);
                }
                return;
            }
            // show_type 1 banners ignore the shown flag, so one can appear on every start while
            // its date window is open.
            for (int i = 0; i < banners.size(); i++) {
                Banner banner = banners.get(i);
                if (banner.show_type == 1) {
                    try {
                        DateTime dateStart = new DateTime(banner.date_start);
                        DateTime dateStop = new DateTime(banner.date_stop);
                        if (dateStart.isBefore(DateTime.now()) && dateStop.isAfter(DateTime.now())) {
                            my_banner = banner;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Same dialog setup as for the show_type 0 banner.
            if (my_banner != null) {
                Utils.showProgress(this);
                DialogBanner_ banner = new DialogBanner_();
                banner.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle bundle = new Bundle();
                banner.setCancelable(false);
                bundle.putSerializable("banner", my_banner);
                bundle.putSerializable("width", splash.getWidth());
                bundle.putSerializable("height", splash.getHeight());
                banner.setArguments(bundle);
                try {
                    banner.show(getSupportFragmentManager(), "");
                    trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_BANNER);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Utils.hideProgress();
                    startActivityMain(null);
                }
                return;
            }
        }
        // Unlike the brand-change launches, this one also forwards promo_action.
        ActivityMain_.intent(this)
                .extra("id", launchIntent.getIntExtra("id", -1))
                .extra("status", launchIntent.getIntExtra("status", -1))
                .extra("expand_action", launchIntent.getBooleanExtra("expand_action", false))
                .extra("show_events", launchIntent.getBooleanExtra("show_events", false))
                .extra("showAction", launchIntent.getBooleanExtra("OPEN_ACTIONS_EXTRAS", false))
                .extra("actionToShow", launchIntent.getIntExtra("article", -1))
                .extra("restaurant_name", launchIntent.getStringExtra("restaurant_name"))
                .extra("promo_action", launchIntent.getIntExtra("promo_action", -1))
                .extra("restaurant_number", launchIntent.getIntExtra("restaurant_number", -1))
                .selectedCuisineId(selectedCuisineId)
                .start();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Background
    void loadMenu() {
        RequestManager.getInstance().getCities();

        List<CityModel> savedCities = RequestManager.getInstance().getSavedCities();
        if (savedCities == null) {
            isURLReachable(this);
            return;
        }
        if (savedCities.size() == 1) {
            CityModel city = savedCities.get(0);
            Settings.setCity(city.name);
            Settings.setCityId(city.id);
            Settings.setLimit(city.free_delivery_price);
            Settings.setOrderStart(city.delivery_start);
            Settings.setOrderEnd(city.delivery_end);
            Settings.setDeliveryTimeStart(city.getDefaultDeliveryTimeStart());
            startActivityMain(RequestManager.getInstance().getBanner());
        } else {
            if (RequestManager.getInstance().getSavedRestaurants().size() > 1 && Settings.getCity().isEmpty()) {
                ActivityCity_.intent(this).startForResult(REQUEST_CODE_CITY);
            } else {
                checkAnonymousEnter();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_CITY:
                    checkAnonymousEnter();
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Background
    void isURLReachable(Context context) {

        showErrorDialog(RequestManager.getInstance().testConnection());
    }

    @UiThread
    void showErrorDialog(boolean isError) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        builder.setMessage(isError ? R.string.no_server_message : R.string.no_internet_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.retry,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // mDialog refers to this dialog because it is assigned before show.
                        mDialog.dismiss();
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_POSITIVE_CLICK);

                        if (Utils.isNetworkOnline())
                            loadMenu();
                        else
                            showErrorDialog(false);

                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mDialog.dismiss();
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK, AnalyticsEvents.BUTTON_NEGATIVE_CLICK);
                        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.APP_CLOSE);

                        finish();
                    }
                });

        try {

            mDialog = builder.create();
            mDialog.show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Background
    void login() {

        if (TextUtils.isEmpty(Settings.getApiKey())) {
            AccountResponse acountResponse = RequestManager.getInstance().signInAsAnonym();
            if (acountResponse != null) {
                if (!acountResponse.success) {
                    switch (acountResponse.reason) {
                        case "WRONG_CITY_ID":
                        case "NOT_ENOUGH_PARAMS":
                            Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
                            break;
                        default:
                            Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
                            break;
                    }
                    return;
                } else {
                    userLoggedIn(acountResponse.api_key);
                    Settings.setApiKey(acountResponse.api_key);
                    Settings.setAnonymous(true);
                    RequestManager.getInstance().getPromotionsForUserFromServer();

                    Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
                    if (account != null && account.success) {
                        Settings.setAccount(account);
                    }
                }
            } else {
                isURLReachable(this);
                return;
            }
        } else {
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            if (account != null && account.success) {
                userLoggedIn(String.valueOf(account.id));
                Settings.setAccount(account);
            }
        }
        loadCity();
    }

    @Background
    void loadCity() {
        onLoadCity(RequestManager.getInstance().getCities());
    }

    @UiThread
    void onLoadCity(List<CityModel> cityModelList) {

        if (cityModelList != null) {

            List<CityModel> savedCities = RequestManager.getInstance().getSavedCities();

            if (savedCities.size() == 1) {
                CityModel city = savedCities.get(0);
                Settings.setCity(city.name);
                Settings.setCityId(city.id);
                Settings.setLimit(city.free_delivery_price);
                Settings.setOrderStart(city.delivery_start);
                Settings.setOrderEnd(city.delivery_end);
                Settings.setDeliveryTimeStart(city.getDefaultDeliveryTimeStart());

                checkAnonymousEnter();
            } else {
                loadRestaurants();
            }

        } else {
            isURLReachable(this);
        }
    }

    @Background
    void loadRestaurants() {
        onLoadRestaurants(RequestManager.getInstance().getSavedRestaurants());
    }

    @UiThread
    void onLoadRestaurants(List<Restaurant> savedRestaurants) {
        if (savedRestaurants != null) {
            if (savedRestaurants.size() > 1 && Settings.getCity().isEmpty()) {
                ActivityCity_.intent(this).startForResult(REQUEST_CODE_CITY);
            } else {
                checkAnonymousEnter();
            }
        } else {
            isURLReachable(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        setIntent(intent);
        List<Restaurant> restaurants = RequestManager.getInstance().getSavedRestaurants();
        if (restaurants != null && restaurants.size() > 1 && Settings.getCity().isEmpty()) {
            ActivityCity_.intent(this).startForResult(REQUEST_CODE_CITY);
        }
    }

    @Override
    protected void onDestroy() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

}
