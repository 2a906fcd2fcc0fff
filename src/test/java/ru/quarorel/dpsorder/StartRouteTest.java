/*
 * Robolectric tests that walk the app's start route from the launcher intent to the main screen.
 * The route runs through the splash screen, the brand, city and cuisine pickers, guest-card
 * sign-up and the update check, and each test asserts which activity a step starts and what
 * Settings holds afterwards. The helpers launch the splash as a launcher would, optionally with
 * the inherited server down for that launch only. They also find the DialogBanner fragment, read
 * dialog messages and pop started intents while skipping permission requests. Tests share static
 * state, so each one that changes the server, its seed, the RequestManager singleton or the update
 * version restores it in a finally block.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.google.gson.JsonElement;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.quarorel.dpsorder.dialogs.DialogBanner;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.MenuCategory;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.utils.Settings;

public class StartRouteTest extends AppTestBase {

    /**
     * Resolves the intent the package manager gives for the app's own package, the one a launcher
     * sends, so the splash starts as on a cold start.
     */
    private static Activity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(SplashActivity_.class, intent);
    }

    private static Activity launchWithServerDown() {
        // The server is down only while launch runs. The finally brings it back even if launch
        // throws, so a retry clicked later in the test reaches a working server.
        server.setDown(true);
        try {
            return launch();
        } finally {
            server.setDown(false);
        }
    }

    /**
     * Returns the first DialogBanner attached to the support fragment manager, or null, which the
     * tests use to assert that no banner was shown; the cast throws if the activity is not a
     * FragmentActivity.
     */
    private static DialogBanner banner(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f instanceof DialogBanner) return (DialogBanner) f;
        return null;
    }

    /**
     * Serves both the platform and the AppCompat AlertDialog used here, since both put their
     * message in the view with id android.R.id.message.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The next activity intent {@code from} started, skipping permission requests. */
    private static Intent started(Activity from) {
        Intent intent;
        // Each getNextStartedActivity call removes the intent it returns. The loop therefore drops
        // permission-request intents, and a later call to started yields the next real start, or
        // null once none is left.
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    private static ActivityBrandOldDesign brandPicker() {
        // Each call launches afresh and expects the splash to go straight to the brand picker; the
        // cast fails otherwise.
        return (ActivityBrandOldDesign) next(launch());
    }

    /** Clicks brand row i (0-based, the header is list row 0). */
    private static void pickBrand(ActivityBrandOldDesign brands, int i) {
        ListView list = brands.list;
        // Without populateItems the ListView has no child views, so getChildAt would return null.
        shadowOf(list).populateItems();
        // Child, position and id all use i + 1, so brand 0 maps to list row 1, past the header.
        list.performItemClick(list.getChildAt(i + 1), i + 1, list.getItemIdAtPosition(i + 1));
        settle();
    }

    @Test
    public void launchSignsInPicksTheCityAndOpensTheBrandPicker() {
        Activity splash = launch();
        // A fresh launch needs no input: the splash stores Тверь itself and signs in anonymously,
        // as the api key and isAnonymous checks below confirm.
        assertEquals("Тверь", Settings.getCity());
        Activity brands = next(splash);
        assertTrue(brands instanceof ActivityBrandOldDesign_);
        assertTrue(splash.isFinishing());
        assertFalse(Settings.getApiKey().isEmpty());
        assertTrue(Settings.isAnonymous());
        String shown = texts(((ActivityBrandOldDesign) brands).list);
        // The indexOf comparisons fix the row order: Пицца Добрыня, then Суши Добрыня, then Пивной
        // двор.
        assertTrue(shown, shown.indexOf("Пицца Добрыня") < shown.indexOf("Суши Добрыня"));
        assertTrue(shown, shown.indexOf("Суши Добрыня") < shown.indexOf("Пивной двор"));
        assertTrue(shown, shown.contains("Карта гостя"));
        View footer = ((ActivityBrandOldDesign) brands).socialFooter;
        assertEquals(View.GONE, footer.findViewById(R.id.youtube_start).getVisibility());
        click(footer.findViewById(R.id.vk_start));
        // started skips any permission request the picker made, so vk is the intent from the VK
        // click.
        Intent vk = started(brands);
        assertEquals(Intent.ACTION_VIEW, vk.getAction());
        assertEquals("https://vk.com/example", vk.getDataString());
    }

    @Test
    public void brandPickShowsTheBannerOnceThenOpensTheMainScreen() {
        ActivityBrandOldDesign brands = brandPicker();
        pickBrand(brands, 0);
        assertEquals("Пицца Добрыня", Settings.getBrand().name);
        DialogBanner banner = banner(brands);
        assertNotNull(banner);
        click(banner.getView().findViewById(R.id.banner_close));
        // Closing the banner records it as shown, keyed by its image path. Only after the close
        // does the picker start the splash, which then opens the main screen.
        assertTrue(Settings.getBannerShown("1/media/banners/summer.jpg"));
        Activity splash = next(brands);
        assertTrue(splash instanceof SplashActivity_);
        assertTrue(next(splash) instanceof ActivityMain_);

        // A second launch picks row 1, the next brand; it finds no banner fragment and goes
        // straight to the splash.
        brands = brandPicker();
        pickBrand(brands, 1);
        assertNull(banner(brands));
        assertTrue(next(brands) instanceof SplashActivity_);
    }

    @Test
    public void ageLimitBrandAsksFirstAndOpensItsRestaurant() {
        ActivityBrandOldDesign brands = brandPicker();
        pickBrand(brands, 2);
        AlertDialog ask = (AlertDialog) latestDialog();
        // Row 2 is the age-limited brand, so the pick first shows an AlertDialog whose message
        // mentions 18 лет.
        assertTrue(message(ask).contains("18 лет"));
        click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        // Declining stores no brand and starts nothing, leaving the picker open.
        assertNull(Settings.getBrand());
        assertNull(started(brands));

        // The same row can be picked again in the same picker. Accepting this time shows the
        // banner, and closing it opens ActivityInfoRestaurant_ with the brand's Restaurant in the
        // item extra instead of the splash.
        pickBrand(brands, 2);
        click(((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        click(banner(brands).getView().findViewById(R.id.banner_close));
        Intent info = started(brands);
        assertEquals(ActivityInfoRestaurant_.class.getName(), info.getComponent().getClassName());
        assertEquals("Пивной двор", ((Restaurant) info.getSerializableExtra("item")).name);
    }

    @Test
    public void eventsButtonOpensTheBrandsEventsWithoutBanner() {
        ActivityBrandOldDesign brands = brandPicker();
        shadowOf(brands.list).populateItems();
        // List child 2 is brand 1 because child 0 is the header. Its events button saves the brand
        // and opens ActivityMain_ directly with show_events set, with no banner and no splash.
        click(brands.list.getChildAt(2).findViewById(R.id.brand_events));
        assertEquals("Суши Добрыня", Settings.getBrand().name);
        assertNull(banner(brands));
        Intent main = started(brands);
        assertEquals(ActivityMain_.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("show_events", false));

        brands = brandPicker();
        shadowOf(brands.list).populateItems();
        // Child 1 is brand 0. Its actions button goes through the banner and the splash, so next
        // is called twice to reach the main screen.
        click(brands.list.getChildAt(1).findViewById(R.id.brand_actions));
        assertEquals("Пицца Добрыня", Settings.getBrand().name);
        click(banner(brands).getView().findViewById(R.id.banner_close));
        ActivityMain activity = (ActivityMain) next(next(brands));
        ViewPager pager = activity.getCurrentFragment().getView().findViewById(R.id.action_slides_pager);
        // The adapter's item for the current page must be a Fragment; its title view must show the
        // first action slide's title.
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals("Скидка 10% на пиццу", ((TextView) first.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void backTwiceLeavesTheBrandPicker() {
        ActivityBrandOldDesign brands = brandPicker();
        // The first back press only shows the toast. A second press, with no clock advanced in
        // between, finishes the picker.
        brands.onBackPressed();
        assertEquals("Нажмите «Назад» ещё раз, чтобы выйти", ShadowToast.getTextOfLatestToast());
        assertFalse(brands.isFinishing());
        brands.onBackPressed();
        assertTrue(brands.isFinishing());
    }

    @Test
    public void withoutServerTheSplashOffersRetry() {
        Activity splash = launchWithServerDown();
        // With the server down the splash shows a platform AlertDialog, not an AppCompat one, and
        // leaves the city unset.
        android.app.AlertDialog error = (android.app.AlertDialog) latestDialog();
        assertTrue(error.isShowing());
        assertEquals("Сервер недоступен. Попробуйте позже.", message(error));
        assertEquals("Cancel", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("", Settings.getCity());
        // The retry runs with the server back up, so the start completes: the city is stored and
        // the splash finishes.
        click(error.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Тверь", Settings.getCity());
        assertTrue(splash.isFinishing());

        // A new user's start with two cities: nothing was loaded before the server went down.
        Settings.setCity("");
        // Saves the loaded RequestManager and clears its static instance field, so the next
        // getInstance builds a manager holding nothing, as for a new user; the finally puts the
        // saved one back.
        RequestManager loaded = RequestManager.getInstance();
        ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        // addToSeed's return value lets the finally remove exactly this element from the seed's
        // cities array.
        JsonElement moscow = addToSeed("cities", MOSCOW);
        try {
            splash = launchWithServerDown();
            // For a new user no api key is stored at all, null rather than empty, until the retry
            // succeeds.
            assertNull(Settings.getApiKey());
            click(((android.app.AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
            assertNotNull(Settings.getApiKey());
        } finally {
            server.seed().getAsJsonArray("cities").remove(moscow);
            ReflectionHelpers.setStaticField(RequestManager.class, "instance", loaded);
        }
    }

    @Test
    public void offlineTheSplashSaysSoAndCancelCloses() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline for the rest of this test.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = launchWithServerDown();
        android.app.AlertDialog error = (android.app.AlertDialog) latestDialog();
        assertEquals("Нет подключения к интернету. Проверьте сеть и повторите попытку.", message(error));
        // The network is still absent, so the retry ends in a new error dialog that is showing;
        // its Cancel closes the splash.
        click(error.getButton(DialogInterface.BUTTON_POSITIVE));
        error = (android.app.AlertDialog) latestDialog();
        assertTrue(error.isShowing());
        click(error.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void cityPickerListsTheServersCitiesAndStoresThePick() {
        server.setDown(true);
        try {
            RequestManager.getInstance().getCities();
        } finally {
            server.setDown(false);
        }
        ActivityCity cities = start(ActivityCity_.class, ActivityCity_.intent(RuntimeEnvironment.getApplication()).get());
        // Back alone must not close the city picker.
        cities.onBackPressed();
        assertFalse(cities.isFinishing());
        ListView list = cities.city_listView;
        shadowOf(list).populateItems();
        assertEquals("Тверь\n", texts(list));
        // This list has no header, so city row 0 is child 0, unlike in the brand list.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals("Тверь", Settings.getCity());
        assertEquals(1, Settings.getCityId());
        // Picking stores both the name and id 1, then finishes with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cities).getResultCode());
        assertTrue(cities.isFinishing());
    }

    @Test
    public void cuisinePickGoesThroughTheBannerToTheMainScreen() {
        // City and id are set directly, so the cuisine picker starts as it would after a city
        // pick; the menu is fetched before the picker starts.
        Settings.setCity("Тверь");
        Settings.setCityId(1);
        RequestManager.getInstance().getMenu();
        ActivityCuisine cuisines = start(ActivityCuisine_.class, ActivityCuisine_.intent(RuntimeEnvironment.getApplication()).fromSplash(true).get());
        ListView list = cuisines.list;
        shadowOf(list).populateItems();
        String shown = texts(list);
        assertTrue(shown, shown.contains("Пицца") && shown.contains("Роллы") && shown.contains("Десерты и напитки"));
        assertFalse(Settings.getApiKey().isEmpty());
        // Row 1 must be the cuisine with id 20. The main screen receives it as selectedCuisineId,
        // and its list opens with the Роллы category at the top.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        settle();
        click(banner(cuisines).getView().findViewById(R.id.banner_close));
        Activity splash = next(cuisines);
        assertTrue(splash instanceof SplashActivity_);
        Activity main = next(splash);
        assertTrue(main instanceof ActivityMain_);
        assertEquals(20, main.getIntent().getIntExtra("selectedCuisineId", -1));
        ListView menu = main.findViewById(R.id.main_page_list);
        assertEquals("Роллы", ((MenuCategory) menu.getItemAtPosition(menu.getFirstVisiblePosition())).name);
    }

    @Test
    public void guestCardSendsAnonymousToRegistrationAndShowsARegisteredBalance() {
        // The brand picker is built from the intent the splash started, not through next, so the
        // test holds its controller and can pause and resume it later.
        ActivityController<ActivityBrandOldDesign_> controller = Robolectric.buildActivity(ActivityBrandOldDesign_.class, started(launch())).setup();
        settle();
        ActivityBrandOldDesign brands = controller.get();
        assertEquals("Карта гостя", brands.guest_card.getText().toString());
        click(brands.guest_card);
        Activity enter = next(brands);
        assertTrue(enter instanceof ActivityEnter_);
        click(enter.findViewById(R.id.enter_registration));
        Intent registration = started(enter);
        assertEquals(ActivitySMSRegistration_.class.getName(), registration.getComponent().getClassName());
        // The registration screen is told it came from the guest card, and ActivityEnter finishes
        // itself on the way.
        assertTrue(registration.getBooleanExtra("callByGuestCard", false));
        assertTrue(enter.isFinishing());

        CardAccount card = new CardAccount();
        // The balance is held in hundredths: 150099 shows as 1500.99 after the picker resumes with
        // the registered account.
        card.balance = 150099;
        Account account = new Account();
        account.success = true;
        account.bonus_account = Collections.singletonList(card);
        Settings.setAccount(account);
        Settings.setAnonymous(false);
        controller.pause().resume();
        assertEquals("Баланс: 1500.99", brands.guest_card.getText().toString());
    }

    @Test
    public void aNewerMinorVersionStopsTheStartAtTheUpdateDialog() {
        try {
            // With 2.4 as the store's latest version, the splash shows an AppCompat dialog asking
            // to update. It starts nothing until the dialog's positive button opens the store page
            // for the package.
            AppUpdaterUtils.setLatestVersion("2.4");
            Activity splash = launch();
            AlertDialog update = (AlertDialog) latestDialog();
            assertTrue(message(update).contains("обновите"));
            assertNull(started(splash));
            click(update.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("market://details?id=ru.quarorel.dpsorder", started(splash).getDataString());

            // 2.3.5 must not stop the start; per the test's name, only a newer minor version does.
            AppUpdaterUtils.setLatestVersion("2.3.5");
            assertTrue(next(launch()) instanceof ActivityBrandOldDesign_);
        } finally {
            // Null sets the update check back to failing with STORE_NOT_AVAILABLE, the state in
            // which the other tests' launches go on to the brand picker.
            AppUpdaterUtils.setLatestVersion(null);
        }
    }
}
