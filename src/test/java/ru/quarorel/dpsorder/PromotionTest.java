/*
 * Tests the promotions pager reached from the main screen's side menu: a minimum-sum promotion
 * that adds and removes a gift line, a promo code checked on the server, and a registration bonus
 * offered to anonymous users. Each test sets up a session with prepare, which loads the first
 * brand's menu and the account's promotions from the test server and empties the shared basket,
 * then opens ActivityMain and finds one promotion's page with promotionPage. Views are read
 * through text, which treats hidden views as empty, so one assertion covers both what a page shows
 * and what it hides.
 */
package ru.quarorel.dpsorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.utils.Settings;

public class PromotionTest extends AppTestBase {

    /** A session of the given api key with the first brand's menu and the account's promotions loaded. */
    static void prepare(String apiKey, boolean anonymous) {
        Settings.setCityId(1);
        Settings.setApiKey(apiKey);
        Settings.setAnonymous(anonymous);
        // Picks brand 1 from the server's list; when no brand has that id, the current brand is
        // left as it was.
        for (Brand brand : RequestManager.getInstance().getBrands()) {
            if (brand.id.equals("1")) Settings.setBrand(brand);
        }
        RequestManager.getInstance().getRestaurants();
        // Promotions are loaded for the session set above; promotionPage later reads them back as
        // the saved actions and events.
        RequestManager.getInstance().getPromotionsForUserFromServer();
        BasketModel.getInstance().clearBasket();
    }

    static void addMargherita(Activity activity, int count) {
        MenuItemOptions option = RequestManager.getInstance().getMenuCategoryItem(101).options.get(0);
        // Unlike OrderingTest's addLine, the activity is passed to add, and settle lets any work
        // that follows run.
        BasketModel.getInstance().add(option, activity, count);
        settle();
    }

    /** Opens the promotions from the side menu and swipes to the page of this promotion. */
    static View promotionPage(ActivityMain main, int promotionId) {
        ListView menu = main.findViewById(R.id.side_menu);
        shadowOf(menu).populateItems();
        // ENTRY_PROMOTIONS serves as both the child index and the position, so the row must have
        // been created by populateItems.
        menu.performItemClick(menu.getChildAt(ActivityMain.ENTRY_PROMOTIONS), ActivityMain.ENTRY_PROMOTIONS, 0);
        settle();
        Fragment slides = main.getCurrentFragment();
        // A promotion's pager index is its place in the actions followed by the events, the order
        // this list rebuilds.
        List<Promotion> promotions = new ArrayList<>(RequestManager.getInstance().getSavedActions());
        promotions.addAll(RequestManager.getInstance().getSavedEvents());
        for (int i = 0; i < promotions.size(); i++) {
            if (promotions.get(i).id == promotionId) {
                ((ViewPager) slides.getView().findViewById(R.id.action_slides_pager)).setCurrentItem(i, false);
            }
        }
        settle();
        for (Fragment page : slides.getChildFragmentManager().getFragments()) {
            // The pager may keep neighbouring pages alive, so only the resumed page whose
            // promotion argument matches is taken as the one on screen.
            if (page.isResumed() && ((Promotion) page.getArguments().getSerializable("promotion")).id == promotionId) {
                return page.getView();
            }
        }
        // Fails the test when the promotion has no page, so callers never receive null.
        throw new AssertionError("no page for promotion " + promotionId);
    }

    static String text(View page, int id) {
        View view = page.findViewById(id);
        // A hidden view reads as the empty string, so comparing with "" also passes when the view
        // is not shown.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    static List<MenuItemOptions> gifts() {
        List<MenuItemOptions> gifts = new ArrayList<>();
        for (MenuItemOptions line : BasketModel.getInstance().getProducts()) {
            // is_action marks the lines a promotion put in the basket, the gifts.
            if (line.is_action) gifts.add(line);
        }
        return gifts;
    }

    @Test
    public void minSumPromotionShowsWhatIsLeftThenPutsItsGiftInBasketAndTakesItBack() {
        Settings.setCityId(1);
        prepare(RequestManager.getInstance().signInAsAnonym().api_key, true);
        ActivityMain main = start(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
        addMargherita(main, 1);
        View page = promotionPage(main, 2);
        // One unit at 390 leaves 410 to go, so the promotion needs 800; meanwhile the button leads
        // to the menu.
        assertEquals(main.getString(R.string.action_products_left, "410"), text(page, R.id.conditions));
        assertEquals(main.getString(R.string.action_to_menu), text(page, R.id.btn_conditions));

        // Two more units make 3 × 390 = 1170, which meets the minimum.
        addMargherita(main, 2);
        assertEquals("", text(page, R.id.conditions));
        assertEquals(main.getString(R.string.action_button_add), text(page, R.id.btn_conditions));
        click(page.findViewById(R.id.btn_conditions));
        assertEquals(2, BasketModel.getInstance().getPromotion().id);
        assertEquals(1, gifts().size());
        assertEquals(301, gifts().get(0).parent_item);
        // The sum is still 1170 with the gift in, so the gift line adds nothing to it.
        assertEquals("1170", BasketModel.getInstance().getSum());
        assertEquals(main.getString(R.string.action_button_remove), text(page, R.id.btn_conditions));

        // A second click removes the promotion and its gift line, and the button offers adding
        // again.
        click(page.findViewById(R.id.btn_conditions));
        assertNull(BasketModel.getInstance().getPromotion());
        assertTrue(gifts().isEmpty());
        assertEquals(main.getString(R.string.action_button_add), text(page, R.id.btn_conditions));
    }

    static void enterPromoCode(View page, String code) {
        // Opens the code dialog from the page button, types the code, confirms it and lets the
        // server's check finish.
        click(page.findViewById(R.id.btn_conditions));
        android.app.AlertDialog dialog = (android.app.AlertDialog) latestDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void promoCodeIsCheckedOnServerAndAcceptedOnce() {
        // A freshly registered phone, so this account has not used the code yet.
        prepare(AccountTest.register(AccountTest.newPhone()), false);
        ActivityController<ActivityMain_> left = Robolectric.buildActivity(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class)).setup();
        settle();
        click(promotionPage(left.get(), 3).findViewById(R.id.btn_conditions));
        android.app.AlertDialog asked = (android.app.AlertDialog) latestDialog();
        ((EditText) asked.findViewById(R.id.edit)).setText("NOTACODE");
        synchronized (server) { // the check answers after the screen is gone
            asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            left.pause().stop().destroy();
        }
        // settle delivers the late answer after the first screen is destroyed; the test goes on
        // only if that does not throw.
        settle();

        ActivityMain main = start(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
        View page = promotionPage(main, 3);

        enterPromoCode(page, "NOTACODE");
        assertEquals(main.getString(R.string.enter_promo_error), AccountTest.message(latestDialog()));
        // The code is accepted even with spaces around it and is recorded in Settings as used for
        // promotion 3.
        enterPromoCode(page, " dobro ");
        assertEquals(main.getString(R.string.enter_promo_success), AccountTest.message(latestDialog()));
        assertTrue(Settings.getActionUse("3"));
        // Further clicks are refused on that record without asking for a code again.
        click(page.findViewById(R.id.btn_conditions));
        assertEquals(main.getString(R.string.enter_promo_already), AccountTest.message(latestDialog()));
    }

    @Test
    public void registerBonusPromotionAsksAnonymousUserToRegister() {
        Settings.setCityId(1);
        prepare(RequestManager.getInstance().signInAsAnonym().api_key, true);
        ActivityMain main = start(ActivityMain_.class, new Intent(RuntimeEnvironment.getApplication(), ActivityMain_.class));
        View page = promotionPage(main, 3);
        assertEquals(main.getString(R.string.registration_msg), text(page, R.id.conditions));
        assertEquals(main.getString(R.string.registration), text(page, R.id.btn_conditions));

        // For an anonymous user the button starts SMS registration with its promo code field
        // shown.
        click(page.findViewById(R.id.btn_conditions));
        Activity registration = next(main);
        assertTrue(registration instanceof ActivitySMSRegistration);
        assertEquals(View.VISIBLE, registration.findViewById(R.id.registration_promo_code).getVisibility());
    }
}
