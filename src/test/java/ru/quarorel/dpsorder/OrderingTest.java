/*
 * Drives the ordering screens end to end under Robolectric against the test server the base class
 * holds. Product pages and the add dialog fill the shared basket singleton, the basket form leads
 * to the check screen, and the check sends orders and opens card payment, bonuses and the card
 * list. Every test starts from prepare, which signs in anonymously, loads the first brand's
 * restaurants and menu and empties the basket, so only what the server keeps carries over between
 * tests. Screens are chained by hand: next takes the activity a screen started, and returnResult
 * hands a finished screen's result back, since Robolectric starts no activity on its own.
 * Assertions read the server's recorded orders, the basket, Settings and the texts of views.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.quarorel.dpsorder.dialogs.DialogAddIngredients;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.HistoryModel;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;

public class OrderingTest extends AppTestBase {

    /**
     * The Robolectric application, used to build intents and to resolve strings.
     */
    Application app;

    @Before
    public void prepare() {
        app = RuntimeEnvironment.getApplication();
        Brand brand = new Brand();
        brand.id = "1";
        brand.name = "Пицца Добрыня";
        brand.points = true;
        Settings.setBrand(brand);
        Settings.setCity("Тверь");
        Settings.setCityId(1);
        Settings.setLimit(1000);
        // The api key comes from a real anonymous sign-in on the test server, so later calls in
        // the test are made as that session.
        Settings.setApiKey(RequestManager.getInstance().signInAsAnonym().api_key);
        Settings.setAnonymous(true);
        // Loads the restaurants of the brand set above; the product lookups by id used by the
        // tests read the menu this call caches.
        RequestManager.getInstance().getRestaurants();
        // The basket is a singleton that outlives each test, so it is emptied here before anything
        // is added.
        BasketModel.getInstance().clearBasket();
    }

    ActivityProductInfo product(int id, int position) {
        // The generated intent builder carries the product id and the pager position as extras.
        return start(ActivityProductInfo_.class, ActivityProductInfo_.intent(app).id(id).position(position).get());
    }

    static String productOnScreen(ActivityProductInfo activity) {
        // Reads the fragment currently on screen, so the result follows swipes and slides of the
        // pager.
        return ((TextView) activity.getCurrentFragmentProductInfo().getView().findViewById(R.id.product_page_name)).getText().toString();
    }

    static DialogAddIngredients dialogOf(FragmentActivity activity) {
        // Returns the first add dialog among the activity's fragments, or null when none is
        // showing.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogAddIngredients) return (DialogAddIngredients) f;
        }
        return null;
    }

    static String message(Dialog dialog) {
        // Works only on a shown dialog, whose views exist; SettingsTest reads the message by
        // reflection instead.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Puts count units of the product's size (with its first ingredient when asked) in the basket. */
    static void addLine(int productId, int size, int count, boolean ingredient) {
        // The option is the size-th entry of the product's cached options, and the basket receives
        // a new MenuItemOptions built from it.
        MenuItemOptions line = new MenuItemOptions(RequestManager.getInstance().getMenuCategoryItem(productId).options.get(size));
        if (ingredient) line.ingredients.get(0).is_check = true;
        BasketModel.getInstance().add(line, null, count);
        // Clearing the flag after add limits the checked ingredient to this one call, whatever the
        // new line shares with the option it was built from.
        if (ingredient) line.ingredients.get(0).is_check = false;
    }

    /** The basket with its form's name and phone filled, for delivery as soon as possible. */
    ActivityBasket basketForm() {
        // Only name and phone are filled, so address and time stay as each test leaves them.
        ActivityBasket basket = start(ActivityBasket_.class, ActivityBasket_.intent(app).get());
        ((EditText) basket.findViewById(R.id.basket_name)).setText("Иван");
        ((EditText) basket.findViewById(R.id.basket_phone)).setText("+79001112233");
        return basket;
    }

    /** Fills the basket form for delivery (as soon as possible) to a stored address and opens the check. */
    ActivityCheck toCheck() {
        // A stored address lets the form pass without a typed street and house, which the
        // new-address test shows are otherwise required.
        ServerAddress address = new ServerAddress();
        address.id = 7;
        address.street = "ул. Советская";
        address.house = "10";
        address.apartment = "5";
        RealmManager.getInstance().setAddresses(Arrays.asList(address));
        ActivityBasket basket = basketForm();
        click(basket.findViewById(R.id.basket_order));
        // The cast holds because an accepted basket form starts the check screen.
        return (ActivityCheck) next(basket);
    }

    static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        // Lets queued work run, so any request or dialog the click starts is done before the
        // caller asserts.
        settle();
    }

    /** Plays the browser: opens the payment form and hands the address it returns to back to the screen. */
    static void payInBrowser(Activity payment) throws Exception {
        WebView web = payment.findViewById(R.id.card_payment_web);
        // The shadow WebView loads nothing, so the test fetches the last URL itself with redirects
        // off, leaving the return address in the Location header.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        // Handing that address to the screen's WebViewClient is what a browser would do on the
        // redirect, so the screen reacts as if the payment page had returned.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        settle();
    }

    /** Hands the finished screen's result to the screen that started it. */
    static void returnResult(Activity from, Activity finished) {
        // The finished screen must have called finish, so its result code and data are final.
        assertTrue(finished.isFinishing());
        // receiveResult matches the finished screen's intent to the request from made and calls
        // its onActivityResult with that code and data.
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        settle();
    }

    @Test
    public void productInfoOpensOnProductAndTryAlsoSlidesToOther() {
        // Product 102 at position 0: its page shows its own name, and the left link offers another
        // product, which a click slides the pager to.
        ActivityProductInfo activity = product(102, 0);
        assertEquals("Пепперони", productOnScreen(activity));
        View page = activity.getCurrentFragmentProductInfo().getView();
        TextView left = page.findViewById(R.id.left_text);
        assertEquals("Маргарита", left.getText().toString());
        click(page.findViewById(R.id.left_layout));
        assertEquals("Маргарита", productOnScreen(activity));
    }

    @Test
    public void addDialogPutsChosenSizeIngredientAndCountInBasket() {
        ActivityProductInfo activity = product(101, 0);
        click(activity.getCurrentFragmentProductInfo().getView().findViewById(R.id.product_page_add));
        DialogAddIngredients dialog = dialogOf(activity);
        View v = dialog.getView();
        ViewGroup sizes = v.findViewById(R.id.sizes_layout);
        // Size index 1, the first ingredient, then plus: a button price of 1280 for two units
        // means one unit of that size with the ingredient costs 640.
        click(sizes.getChildAt(1));
        ViewGroup ingredients = v.findViewById(R.id.ingredients_list_layout);
        click(ingredients.getChildAt(0));
        click(v.findViewById(R.id.plus));
        assertEquals("В корзину за 1280 руб.", ((TextView) v.findViewById(R.id.into_busket)).getText().toString());
        click(v.findViewById(R.id.into_busket));
        List<MenuItemOptions> lines = BasketModel.getInstance().getProducts();
        assertEquals(1, lines.size());
        // The line carries the id of the chosen option rather than the product's, as 4011 does for
        // the sauce below.
        assertEquals(1012, lines.get(0).id);
        assertEquals(2, lines.get(0).count);
        assertEquals("1280", BasketModel.getInstance().getSum());

        BasketModel.getInstance().clearBasket();
        // Switching to brand 3 and reloading the restaurants replaces the cached menu, so product
        // 201 can be opened.
        Settings.setBrand(RequestManagerTest.brand("3"));
        RequestManager.getInstance().getRestaurants();
        ActivityProductInfo rolls = product(201, 0);
        click(rolls.getCurrentFragmentProductInfo().getView().findViewById(R.id.product_page_add));
        View rv = dialogOf(rolls).getView();
        TextView count = rv.findViewById(R.id.count);
        // The roll's dialog opens at 2 and minus leaves it at 2, so the count never drops below
        // this product's starting count.
        assertEquals("2", count.getText().toString());
        click(rv.findViewById(R.id.minus));
        assertEquals("2", count.getText().toString());
        click(rv.findViewById(R.id.into_busket));
        assertEquals(2, BasketModel.getInstance().getProductCountWithoutVariants(RequestManager.getInstance().getMenuCategoryItem(201)));

        // sizes named neither "default" nor "large", with no ingredient list: the first size is current
        JsonElement sauces = addToSeed("menu", "{\"id\": 40, \"brand\": \"3\", \"name\": \"Соусы\", \"items\": [{\"id\": 401, \"name\": \"Соус сырный\", \"min_order\": 1,"
                + " \"options\": [{\"id\": 4011, \"name\": \"small\", \"price_kop\": 5000}, {\"id\": 4012, \"name\": \"medium\", \"price_kop\": 8000}]}]}");
        try {
            // Reloading after seeding makes the new category part of the cached menu.
            RequestManager.getInstance().getRestaurants();
            ActivityProductInfo sauce = product(401, 0);
            click(sauce.getCurrentFragmentProductInfo().getView().findViewById(R.id.product_page_add));
            click(dialogOf(sauce).getView().findViewById(R.id.into_busket));
            // Index 1 because the rolls line added above is still in the basket.
            assertEquals(4011, BasketModel.getInstance().getProducts().get(1).id);
        } finally {
            // The seed is shared across tests, so the added category is removed even when an
            // assertion fails.
            server.seed().getAsJsonArray("menu").remove(sauces);
        }
    }

    @Test
    public void newAddressIsSavedAndCheckShowsLinesAndDeliveryAndSendsCashOrderWithCallBack() {
        // Product 101, size 0, with its first ingredient: the check lists them as 1 x 390 and 1 x
        // 50.
        addLine(101, 0, 1, true);
        ActivityBasket basket = basketForm();
        EditText house = basket.findViewById(R.id.basket_house);
        ((EditText) basket.findViewById(R.id.basket_street)).setText("ул. Радищева");
        click(basket.findViewById(R.id.basket_order));
        // The first click is refused because the house is empty; the error is set on the house
        // field and no screen starts.
        assertEquals(app.getString(R.string.basket_error_required), String.valueOf(house.getError()));
        house.setText("12");
        ((EditText) basket.findViewById(R.id.basket_floor)).setText("3");
        click(basket.findViewById(R.id.basket_order));
        ActivityCheck check = (ActivityCheck) next(basket);
        // The new address reached the server, whose address list now starts with it.
        assertEquals("ул. Радищева", RequestManager.getInstance().getAddresses().get(0).street);
        String lines = texts(check.findViewById(R.id.item_insert));
        assertTrue(lines, lines.contains("Маргарита\n") && lines.contains("1 x 390") && lines.contains("1 x 50")
                && lines.contains("Доставка\n150"));
        // 390 + 50 for the lines plus 150 for delivery gives 590.
        assertEquals("590", ((TextView) check.findViewById(R.id.price_in_sume)).getText().toString());
        // Orders recorded so far, so the new order is found at index sent whatever earlier tests
        // left on the server.
        int sent = server.orders().size();

        click(check.findViewById(R.id.next));
        // next shows a confirmation first, and the order is sent only after its positive button is
        // clicked.
        clickButton(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(sent + 1, server.orders().size());
        Map<String, String> order = server.orders().get(sent);
        assertEquals("CASH", order.get("payment_type"));
        assertEquals("1", order.get("is_call_back"));
        assertEquals("ул. Радищева 12", order.get("street") + " " + order.get("house_number"));
        // The floor has no field of its own in the order and travels in the comment.
        assertEquals("этаж 3,", order.get("comment"));
        // sum_kop leaves out delivery: (590 - 150) × 100 = 44000 kopecks.
        assertEquals("44000", order.get("sum_kop"));
        Dialog confirm = latestDialog();
        assertEquals(app.getString(R.string.confirm), message(confirm));
        clickButton(confirm, DialogInterface.BUTTON_POSITIVE);
        assertTrue(BasketModel.getInstance().getProducts().isEmpty());
        // Takes the last purchase event logged under the Analytics tag; its revenue includes
        // delivery, unlike sum_kop.
        String purchase = ShadowLog.getLogsForTag("Analytics").stream().filter(l -> l.msg.startsWith("purchase")).reduce((a, b) -> b).get().msg;
        assertTrue(purchase, purchase.startsWith("purchase: revenue 590.0, shipping 150.0"));
        // The local history keeps delivery and the full sum as separate strings.
        HistoryModel recorded = Settings.getHistory().get(0);
        assertEquals("150 590", recorded.delivery + " " + recorded.sum);
        // The check finishes with a result, and on receiving it the basket finishes too.
        returnResult(basket, check);
        assertTrue(basket.isFinishing());
    }

    @Test
    public void orderOutsideWindowIsRefusedAndUnpaidCardShowsBankMessage() throws Exception {
        Settings.setDoNotAsk(true);
        // The ordering window opens one hour from now and closes an hour later, so the current
        // time is outside it; for example, at 14:20 the window is 15:20 to 16:20.
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm", Locale.US);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        String from = hours.format(later.getTime());
        later.add(Calendar.HOUR_OF_DAY, 1);
        String to = hours.format(later.getTime());
        Settings.setOrderStart(from);
        Settings.setOrderEnd(to);
        addLine(102, 0, 1, false);
        ActivityBasket basket = basketForm();
        ((EditText) basket.findViewById(R.id.basket_street)).setText("ул. Радищева");
        ((EditText) basket.findViewById(R.id.basket_house)).setText("12");
        EditText time = basket.findViewById(R.id.basket_time);
        // An impossible time and the current time, which falls before the window, are both refused
        // with the same error on the time field.
        for (String wrong : new String[]{"25:99", hours.format(new Date())}) {
            time.setText(wrong);
            click(basket.findViewById(R.id.basket_order));
            assertEquals(app.getString(R.string.basket_error_time), String.valueOf(time.getError()));
        }
        // Neither refusal started the check.
        assertEquals(null, shadowOf(basket).getNextStartedActivity());
        // toCheck opens a fresh basket whose time field was never filled, which the form accepts,
        // but next on the check still refuses with the window hours and sends nothing.
        ActivityCheck check = toCheck();
        int sent = server.orders().size();
        click(check.findViewById(R.id.next));
        assertEquals(app.getString(R.string.dialog_order_wrong_time, from, to), message(latestDialog()));
        assertEquals(sent, server.orders().size());

        Settings.setOrderStart("");
        click(check.findViewById(R.id.pay_btn));
        // Item 1 of the payment choice selects card, as the CARD payment_type sent below shows.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        settle();
        click(check.findViewById(R.id.next));
        assertEquals("CARD", server.orders().get(sent).get("payment_type"));
        // A card order is sent first and then opens the payment screen.
        Activity payment = next(check);
        assertTrue(payment instanceof ActivityCardPayment);
        // The server reports the payment unpaid unless setPaid(true) is on, so the return leaves
        // the order with paid false and shows the bank's refusal.
        payInBrowser(payment);
        returnResult(check, payment);
        assertEquals("Оплата не прошла: банк отклонил операцию", message(latestDialog()));
        assertEquals("false", server.orders().get(sent).get("paid"));
    }

    @Test
    public void bonusesAboveBalanceAreRefused() {
        // The bonus field is checked for a signed-in card holder, which replaces the anonymous
        // session from prepare.
        Settings.setApiKey(cardHolderKey());
        Settings.setAnonymous(false);
        // The balance is in kopecks; dividing by 100 gives the whole roubles typed into the field.
        int balance = RequestManager.getInstance().getCardInfo().balance / 100;
        // Four units of size 1 without the ingredient make the 2360 total checked below.
        addLine(101, 1, 4, false);
        ActivityCheck check = toCheck();
        assertEquals(View.VISIBLE, check.findViewById(R.id.bonus_payment_layout).getVisibility());
        EditText bonuses = check.findViewById(R.id.bonus_payment_body);
        bonuses.setText(String.valueOf(balance + 1));
        // A value above the balance is wiped from the field rather than flagged.
        assertEquals("", bonuses.getText().toString());
        bonuses.setText(String.valueOf(balance));
        assertEquals(String.valueOf(balance), bonuses.getText().toString());
        // bonus_assume shows what is left to pay: 2360 minus the bonuses entered.
        assertEquals(String.valueOf(2360 - balance), ((TextView) check.findViewById(R.id.bonus_assume)).getText().toString());
    }

    @Test
    public void boundCardIsListedAndPickedForCheck() throws Exception {
        addLine(102, 0, 1, false);
        ActivityCheck check = toCheck();
        click(check.findViewById(R.id.select_card_body));
        Intent toList = shadowOf(check).getNextStartedActivity();
        // The list is built by hand from the started intent so the test keeps its controller for
        // pause and resume.
        ActivityController<ActivityCreditCard_> controller = Robolectric.buildActivity(ActivityCreditCard_.class, toList).setup();
        settle();
        ActivityCreditCard list = controller.get();
        ListView cards = list.findViewById(R.id.list);
        // No card is bound yet for the anonymous session.
        assertEquals(0, cards.getAdapter().getCount());

        click(list.findViewById(R.id.bind_credit_card));
        Activity binding = next(list);
        // The server reports paid only while binding; finally resets it so later payments stay
        // unpaid.
        server.setPaid(true);
        try {
            payInBrowser(binding);
        } finally {
            server.setPaid(false);
        }
        // The list is paused while the result arrives and resumed after it, as on a real return,
        // and its cards are counted only after the resume.
        controller.pause();
        returnResult(list, binding);
        controller.resume();
        settle();
        assertEquals(1, cards.getAdapter().getCount());
        // Makes the ListView create its rows, so getChildAt can return the first one.
        shadowOf(cards).populateItems();
        assertEquals("4111 11** **** 1111", texts(cards.getChildAt(0)).trim());
        cards.performItemClick(cards.getChildAt(0), 0, cards.getItemIdAtPosition(0));
        settle();
        // Picking a card finishes the list with RESULT_OK, and the check then shows the masked
        // number it returned.
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        returnResult(check, list);
        assertEquals("4111 11** **** 1111", ((TextView) check.findViewById(R.id.select_card_body)).getText().toString());
    }

    @Test
    public void deliveryConditionsOpenTitledWebPage() {
        addLine(102, 0, 1, false);
        ActivityCheck check = toCheck();
        // The delivery menu item opens a web screen with the delivery-conditions title and the
        // shop's delivery page.
        shadowOf(check).clickMenuItem(R.id.delivery);
        Activity page = next(check);
        assertTrue(page instanceof ActivityWebView);
        assertEquals("Условия доставки", ((ActivityWebView) page).getSupportActionBar().getTitle().toString());
        assertEquals("https://shop.example/delivery/1", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
