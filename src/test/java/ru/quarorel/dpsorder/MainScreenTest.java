/*
 * Drives ActivityMain and the screens it opens against the test server, with
 * ActivityReceiverShadow in place. It covers the menu, side menu, promotions, card entry, back
 * navigation, restaurants by distance, settings, order pushes and history. Each test starts as an
 * anonymous user of brand 1 in Тверь, with a fresh API key, restaurants and promotions loaded, and
 * an empty basket. Pushes go in through OneSignal.deliver, and their effects are read from started
 * intents and the latest dialog. Seed changes and replaced singletons are restored in finally
 * blocks so later tests see the original data.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.onesignal.OneSignal;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ru.quarorel.dpsorder.dialogs.DialogAddIngredients;
import ru.quarorel.dpsorder.fragments.FragmentActionNew;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides;
import ru.quarorel.dpsorder.fragments.FragmentHistory;
import ru.quarorel.dpsorder.fragments.FragmentMainPage;
import ru.quarorel.dpsorder.fragments.FragmentRestaurant;
import ru.quarorel.dpsorder.fragments.FragmentSettings;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@Config(shadows = ActivityReceiverShadow.class)
public class MainScreenTest extends AppTestBase {

    Application app;

    @After
    public void sharedActivityContexts() {
        // Cleared after each test so the setting does not leak into other test classes.
        System.clearProperty("robolectric.createActivityContexts");
    }

    @Before
    public void prepare() {
        // Must be set before any activity is built in the test.
        System.setProperty("robolectric.createActivityContexts", "true");
        app = RuntimeEnvironment.getApplication();
        Brand brand = new Brand();
        brand.id = "1";
        brand.name = "Пицца Добрыня";
        brand.with_delivery = true;
        Settings.setBrand(brand);
        Settings.setCity("Тверь");
        // Signs in on the test thread against the server and stores the key before any screen
        // reads it.
        Settings.setApiKey(RequestManager.getInstance().signInAsAnonym().api_key);
        Settings.setAnonymous(true);
        RequestManager.getInstance().getRestaurants();
        RequestManager.getInstance().getPromotionsForUserFromServer();
        // The basket lives in a singleton, so it is emptied to keep tests independent.
        BasketModel.getInstance().clearBasket();
    }

    ActivityMain main() {
        // Each call builds a new ActivityMain, so a second call gives a separate instance rather
        // than the earlier one.
        return start(ActivityMain_.class, ActivityMain_.intent(app).get());
    }

    static void pickSideMenu(ActivityMain activity, int entry) {
        ListView menu = activity.findViewById(R.id.side_menu);
        // populateItems creates the list's child views, so getChildAt(entry) below returns a row
        // instead of null.
        shadowOf(menu).populateItems();
        // The ENTRY_ constants serve both as the row position and to look up the item id.
        menu.performItemClick(menu.getChildAt(entry), entry, menu.getItemIdAtPosition(entry));
        settle();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    int addOrder(int id) {
        // Copies the first option of menu item 101 and sets parent_item to 101, so the basket line
        // carries its dish. Two of them are added.
        MenuItemOptions line = new MenuItemOptions(RequestManager.getInstance().getMenuCategoryItem(101).options.get(0));
        line.parent_item = 101;
        BasketModel.getInstance().add(line, app, 2);
        // The order built from the basket is saved to history under the caller's id. The basket is
        // then emptied so the screen under test starts with nothing in it.
        Settings.addHistory(BasketModel.getInstance().getOrder(id));
        BasketModel.getInstance().clearBasket();
        return id;
    }

    /** The brand's main screen shows its own menu, not another's; its promotions page through its own. */
    String brandsFirstPromotion(String brand, String category, String product, String otherBrandsProduct, int promotions) {
        // Switches brand and reloads restaurants before the screen starts, so the main screen is
        // built from that brand's data.
        Settings.setBrand(RequestManagerTest.brand(brand));
        RequestManager.getInstance().getRestaurants();
        ActivityMain activity = main();
        String menu = texts(activity.getCurrentFragment().getView());
        // The menu text must start with the brand's first category, include its product and
        // exclude the other brand's product. For example, brand 3 must show Роллы and Филадельфия
        // but not Маргарита.
        assertTrue(menu, menu.startsWith(category) && menu.contains(product) && !menu.contains(otherBrandsProduct));
        pickSideMenu(activity, ActivityMain.ENTRY_PROMOTIONS);
        FragmentActionSlides slides = (FragmentActionSlides) activity.getCurrentFragment();
        ViewPager pager = slides.getView().findViewById(R.id.action_slides_pager);
        assertEquals(promotions, pager.getAdapter().getCount());
        // instantiateItem builds page 0 so its title can be read without swiping.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        return ((TextView) first.getView().findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void mainScreenShowsMenuSwitchesFragmentsAndOpensPushedPromotion() throws Exception {
        // Brand 3 first, then brand 1, so the second call shows that switching back replaces the
        // earlier brand's menu and promotions.
        assertEquals("Бонус за промокод", brandsFirstPromotion("3", "Роллы", "Филадельфия", "Маргарита", 2));
        assertEquals("Скидка 10% на пиццу", brandsFirstPromotion("1", "Пицца", "Маргарита", "Филадельфия", 3));
        ActivityMain activity = main();

        pickSideMenu(activity, ActivityMain.ENTRY_HISTORY);
        assertTrue(activity.getCurrentFragment() instanceof FragmentHistory);
        Robolectric.buildActivity(ActivityAboutApp_.class).setup().destroy(); // another screen closed over the main one

        // The promotion push is handled inside the running ActivityMain: no activity is started,
        // and the action panel shows FragmentActionNew with the pushed promotion.
        OneSignal.deliver(new JSONObject().put("promo_action", 2), false, true);
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
        Fragment panel = activity.getSupportFragmentManager().findFragmentById(R.id.action_panel);
        assertTrue(panel instanceof FragmentActionNew);
        assertTrue(texts(panel.getView()).contains("Морс в подарок"));
    }

    @Test
    public void menuPageOpensProductInfoAndAddDialog() {
        ActivityMain activity = main();
        ListView list = activity.getCurrentFragment().getView().findViewById(R.id.main_page_list);
        shadowOf(list).populateItems();
        // Tapping list position 2 starts ActivityProductInfo for item 102, with position 1 in its
        // extras.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        settle();
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityProductInfo_.class.getName(), product.getComponent().getClassName());
        assertEquals(102, product.getIntExtra("id", -1));
        assertEquals(1, product.getIntExtra("position", -1));

        // The add button on row 1 opens DialogAddIngredients for item 101 rather than starting an
        // activity, and the dialog is the newest fragment in the manager.
        click(list.getChildAt(1).findViewById(R.id.main_page_product_add));
        Fragment dialog = activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        assertTrue(dialog instanceof DialogAddIngredients);
        assertEquals(101, dialog.getArguments().getInt("id"));
    }

    @Test
    public void sideMenuOpensPromotionsBasketProfileAndBrands() {
        ActivityMain activity = main();
        pickSideMenu(activity, ActivityMain.ENTRY_PROMOTIONS);
        assertTrue(activity.getCurrentFragment() instanceof FragmentActionSlides);
        String promotions = texts(activity.getCurrentFragment().getView());
        assertTrue(promotions, promotions.contains("Скидка 10% на пиццу"));

        pickSideMenu(activity, ActivityMain.ENTRY_PROFILE);
        // An anonymous user choosing the profile is sent to ActivityEnter.
        assertEquals(ActivityEnter_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pickSideMenu(activity, ActivityMain.ENTRY_BASKET);
        Intent basket = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ActivityBasket_.class.getName(), basket.getComponent().getClassName());
        // Returning RESULT_OK from the basket leaves the main screen on the menu page.
        shadowOf(activity).receiveResult(basket, Activity.RESULT_OK, null);
        settle();
        assertTrue(activity.getCurrentFragment() instanceof FragmentMainPage);

        pickSideMenu(activity, ActivityMain.ENTRY_BRAND);
        Intent brands = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityBrandOldDesign_.class.getName(), brands.getComponent().getClassName());
        // Opening brands passes fromMainByBack as true and finishes ActivityMain.
        assertTrue(brands.getBooleanExtra("fromMainByBack", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cardOpensSignInForGuestsNoCardScreenOrTheCardOnce() {
        ActivityMain activity = main();
        // For an anonymous user, the card menu item opens ActivityEnter with from_brand set.
        shadowOf(activity).clickMenuItem(R.id.card);
        Intent enter = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityEnter_.class.getName(), enter.getComponent().getClassName());
        assertTrue(enter.getBooleanExtra("from_brand", false));

        // A signed-in account whose bonus_account list is empty is sent to ActivityNoCard.
        Account account = new Account();
        account.success = true;
        account.bonus_account = new ArrayList<>();
        Settings.setAccount(account);
        Settings.setAnonymous(false);
        pickSideMenu(activity, ActivityMain.ENTRY_CARD);
        assertEquals(ActivityNoCard_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        account.bonus_account.add(new CardAccount());
        Settings.setAccount(account);
        try {
            // Two clicks produce only one ActivityMyCard start. The already-run flag is static, so
            // the finally block resets it to keep it out of later tests.
            shadowOf(activity).clickMenuItem(R.id.card);
            shadowOf(activity).clickMenuItem(R.id.card);
            assertEquals(ActivityMyCard_.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            ActivityMain.setCardActivityAlreadyRun(false);
        }
    }

    @Test
    public void eventsLaunchOpensPromotionsOnTheBrandsFirstEvent() {
        Settings.setBrand(RequestManagerTest.brand("3"));
        // With expand_action false and show_events true, the screen opens promotions directly, and
        // the pager lands on page 1, which holds brand 3's event.
        ActivityMain activity = start(ActivityMain_.class, ActivityMain_.intent(app).expand_action(false).show_events(true).get());
        assertTrue(activity.getCurrentFragment() instanceof FragmentActionSlides);
        ViewPager pager = activity.getCurrentFragment().getView().findViewById(R.id.action_slides_pager);
        assertEquals(1, pager.getCurrentItem());
        Fragment event = (Fragment) pager.getAdapter().instantiateItem(pager, 1);
        assertEquals("Мастер-класс по роллам", ((TextView) event.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void backClosesPromotionPanelThenReturnsToMenuPageThenLeaves() {
        // Starts with promotion 1 open in the action panel.
        ActivityMain activity = start(ActivityMain_.class, ActivityMain_.intent(app).promo_action(1).event(false).get());
        View panel = activity.findViewById(R.id.action_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(texts(panel).contains("Скидка 10% на пиццу"));
        // The first back hides the panel, the next returns from history to the menu page, and only
        // the third finishes the activity.
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, panel.getVisibility());

        pickSideMenu(activity, ActivityMain.ENTRY_HISTORY);
        activity.onBackPressed();
        settle();
        assertTrue(activity.getCurrentFragment() instanceof FragmentMainPage);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restaurantsNearestFirstAndTapOpensInfo() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ReflectionHelpers.setStaticField(PositionManager.class, "instance", null);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(56.8735); // 256 m north of "Пицца Добрыня в Заволжье"
        here.setLongitude(35.9024);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityMain activity = main();
        pickSideMenu(activity, ActivityMain.ENTRY_RESTAURANTS);
        assertTrue(activity.getCurrentFragment() instanceof FragmentRestaurant);
        StickyListHeadersListView list = activity.getCurrentFragment().getView().findViewById(R.id.listRestaurant);
        // Brand 1 has two restaurants, listed nearest first, so the one 256 m away is item 0.
        assertEquals(2, list.getAdapter().getCount());
        Restaurant nearest = (Restaurant) list.getAdapter().getItem(0);
        assertEquals("Пицца Добрыня в Заволжье", nearest.name);

        String shown = texts(list);
        // The 256 m distance is shown under the address with two decimals, as 0.26 км.
        assertTrue(shown, shown.contains("Тверь") && shown.contains("ул. Горького, 55\n0.26 км"));
        // Position 1 is the second, farther restaurant, whose info screen next() then starts.
        list.getWrappedList().performItemClick(null, 1, 0);
        settle();
        Activity info = next(activity);
        assertTrue(info instanceof ActivityInfoRestaurant);
        String infoTexts = texts(info.getWindow().getDecorView());
        assertTrue(infoTexts, infoTexts.contains("Пицца Добрыня на Советской") && infoTexts.contains("+74822000001"));

        pickSideMenu(activity, ActivityMain.ENTRY_BRAND);
        String brands = texts(next(activity).getWindow().getDecorView());
        // The brand picker shows the nearest distance with one decimal, so 256 m becomes 0.3 км.
        assertTrue(brands, brands.contains("Пицца Добрыня\n0.3 км"));

        // With a restaurant in Moscow, the city groups follow the position: Moscow first, then Tver.
        JsonElement moscow = addToSeed("cities", MOSCOW);
        // Both entries are removed in finally and the restaurants are reloaded, so other tests see
        // the original seed.
        JsonElement arbat = addToSeed("restaurants", "{\"id\": 5, \"brand\": \"1\", \"city_id\": 2, \"name\": \"Пицца Добрыня на Арбате\", "
                + "\"address\": \"ул. Арбат, 1\", \"phone\": \"+74950000005\", \"work_time\": \"10:00–23:00\", \"map_position\": \"55.7520,37.5930\"}");
        try {
            RequestManager.getInstance().getRestaurants();
            activity = main();
            pickSideMenu(activity, ActivityMain.ENTRY_RESTAURANTS);
            list = activity.getCurrentFragment().getView().findViewById(R.id.listRestaurant);
            String[] cities = {"Москва", "Тверь"};
            // Each position is near one city's restaurant. POSITION_CHANGED makes the open list
            // re-sort, so the city of its first item follows the position.
            double[][] positions = {{55.7530, 37.5930}, {56.8735, 35.9024}};
            for (int i = 0; i < 2; i++) {
                here.setLatitude(positions[i][0]);
                here.setLongitude(positions[i][1]);
                shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
                app.sendBroadcast(new Intent(PositionManager.POSITION_CHANGED));
                settle();
                assertEquals(cities[i], ((Restaurant) list.getAdapter().getItem(0)).city.name);
            }
        } finally {
            server.seed().getAsJsonArray("cities").remove(moscow);
            server.seed().getAsJsonArray("restaurants").remove(arbat);
            RequestManager.getInstance().getRestaurants();
        }
    }

    @Test
    public void restaurantOpenedFromBrandPickerGoesBackToBrands() {
        // Opened with backToBrands true, the restaurant screen answers back by starting
        // ActivityBrandOldDesign and finishing itself.
        Activity info = start(ActivityInfoRestaurant_.class, ActivityInfoRestaurant_.intent(app)
                .item(RequestManager.getInstance().getSavedRestaurants().get(0)).backToBrands(true).get());
        info.onBackPressed();
        Intent brands = shadowOf(info).getNextStartedActivity();
        assertEquals(ActivityBrandOldDesign_.class.getName(), brands.getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    @Test
    public void settingsSwitchPushAndOpenCityAndAbout() {
        ActivityMain activity = main();
        pickSideMenu(activity, ActivityMain.ENTRY_SETTINGS);
        Fragment settings = activity.getCurrentFragment();
        assertTrue(settings instanceof FragmentSettings);

        // Each tap on the push row flips both the OneSignal subscription and the saved setting, so
        // two taps return to subscribed.
        click(settings.getView().findViewById(R.id.push_layout));
        assertEquals(Boolean.FALSE, OneSignal.isSubscribed());
        assertFalse(Settings.getPush());
        click(settings.getView().findViewById(R.id.push_layout));
        assertEquals(Boolean.TRUE, OneSignal.isSubscribed());
        assertTrue(Settings.getPush());

        click(settings.getView().findViewById(R.id.city_layout));
        assertTrue(next(activity) instanceof ActivityCity);

        click(settings.getView().findViewById(R.id.about_app_layout));
        Activity about = next(activity);
        String shown = texts(about.getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.app_name)) && shown.contains("2.3"));
    }

    @Test
    public void orderPushShowsConfirmInFocusAndTapOpensItsDetails() throws Exception {
        int order = addOrder(9101);
        ActivityMain activity = main();
        // Status 1 delivered with true, false shows the confirmed dialog. Status 2 with false,
        // true instead starts ActivityMain, which on start opens this order's
        // ActivityHistoryDetails.
        OneSignal.deliver(new JSONObject().put("order", order).put("status", 1), true, false);
        settle();
        assertEquals(app.getString(R.string.utils_feedback_confirmed), message(latestDialog()));

        OneSignal.deliver(new JSONObject().put("order", order).put("status", 2), false, true);
        settle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMain_.class.getName(), opened.getComponent().getClassName());
        Activity main = start(ActivityMain_.class, opened);
        Activity details = next(main);
        assertTrue(details instanceof ActivityHistoryDetails);
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Заказ №" + order) && shown.contains("Маргарита")
                && shown.contains(app.getString(R.string.history_status_delivery)));
    }

    @Test
    public void ratedOrderPushIsNotReopenedDeclineShownAndRestaurantPushOpensTheApp() throws Exception {
        int order = addOrder(9301);
        main();
        // Drops intents started earlier, so the null check below sees only what the status 3 push
        // started.
        shadowOf(app).clearNextStartedActivities();
        OneSignal.deliver(new JSONObject().put("order", order).put("status", 3), true, true);
        settle();
        // Status 3 shows the rate dialog with the order number and starts no activity.
        assertEquals(app.getString(R.string.utils_rate_message, order), message(latestDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Order 9302 is not in history, yet status 10 still shows the declined message.
        OneSignal.deliver(new JSONObject().put("order", 9302).put("status", 10), true, false);
        settle();
        assertEquals(app.getString(R.string.utils_feedback_declined), message(latestDialog()));

        // A push with no data starts SplashActivity. So does a restaurant push, which carries
        // restaurant_name into the splash intent.
        OneSignal.deliver(null, false, true);
        assertEquals(SplashActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        OneSignal.deliver(new JSONObject().put("restaurant_name", "Пивной двор").put("restaurant_number", 3), false, true);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity_.class.getName(), opened.getComponent().getClassName());
        assertEquals("Пивной двор", opened.getStringExtra("restaurant_name"));
        // Starting main with the restaurant extras shows the service message naming that
        // restaurant.
        start(ActivityMain_.class, ActivityMain_.intent(app).restaurant_name("Пивной двор").restaurant_number(3).get());
        assertEquals(app.getString(R.string.utils_service_message, "Пивной двор"), message(latestDialog()));
    }

    @Test
    public void appWideBroadcastsReachTheScreenInFront() {
        ActivityController<ActivityAboutApp_> about = Robolectric.buildActivity(ActivityAboutApp_.class).setup();
        settle();
        // The feedback broadcast reaches ActivityAboutApp, the screen in front, which shows the
        // dialog naming the restaurant.
        Utils.sendIntentServiceFeedbackDialog("Пивной двор", 3);
        settle();
        assertTrue(message(latestDialog()).contains("Пивной двор"));

        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle();
        // The locale-changed message is checked only after the screen is paused and resumed.
        about.pause().resume();
        settle();
        assertEquals(app.getString(R.string.utils_locale_changed), message(latestDialog()));

        RequestManager loaded = RequestManager.getInstance();
        // With no RequestManager instance, the history details screen finishes itself and starts
        // SplashActivity while main stays open. The finally block restores the loaded instance.
        ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        try {
            Activity main = main();
            Activity details = start(ActivityHistoryDetails_.class, ActivityHistoryDetails_.intent(app).id(1).get());
            assertTrue(details.isFinishing());
            assertFalse(main.isFinishing());
            assertEquals(SplashActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(RequestManager.class, "instance", loaded);
        }
    }

    @Test
    public void historyShowsPlacedOrderAndFeedbackDoneUpdatesIt() throws Exception {
        int order = addOrder(9201);
        ActivityMain activity = main();
        pickSideMenu(activity, ActivityMain.ENTRY_HISTORY);
        FragmentHistory history = (FragmentHistory) activity.getCurrentFragment();
        String shown = texts(history.getView());
        // A newly placed order shows as sent until a status push arrives.
        assertTrue(shown, shown.contains("Заказ №" + order) && shown.contains(app.getString(R.string.history_status_sent)));

        // Status 3 updates the open history list to done and shows a dialog containing the order
        // number.
        OneSignal.deliver(new JSONObject().put("order", order).put("status", 3), true, false);
        settle();
        shown = texts(history.getView());
        assertTrue(shown, shown.contains(app.getString(R.string.history_status_done)));
        assertTrue(message(latestDialog()).contains(String.valueOf(order)));

        // The order was placed under brand 1; its dishes keep their names under another brand.
        Settings.setBrand(RequestManagerTest.brand("3"));
        RequestManager.getInstance().getRestaurants();
        ListView list = history.getView().findViewById(R.id.history_list);
        // Tapping the first row opens its details, and a later status 2 push updates that open
        // screen to delivery.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle();
        Activity details = next(activity);
        shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains(app.getString(R.string.history_status_done)) && shown.contains("Маргарита"));
        OneSignal.deliver(new JSONObject().put("order", order).put("status", 2), true, false);
        settle();
        assertTrue(texts(details.getWindow().getDecorView()).contains(app.getString(R.string.history_status_delivery)));
    }
}
