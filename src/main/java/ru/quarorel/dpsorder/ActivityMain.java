/*
 * Runs the app's main screen. initActivity fills the side menu, puts the menu page in the content
 * frame, then acts on launch extras: a restaurant dialog, an order's history details, a promotion
 * to show or the promotions list. switchFragment owns the content frame and tracks the shown
 * fragment in mFragment, while expandAction and hidePannel own the promotion panel, which covers
 * the content until hidden. The side menu, options menu, back key and basket result all route
 * through these two pairs. refresh keeps the basket count in the subtitle and the menu on every
 * resume.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.fragments.FragmentActionNew_;
import ru.quarorel.dpsorder.fragments.FragmentActionSlides_;
import ru.quarorel.dpsorder.fragments.FragmentHistory_;
import ru.quarorel.dpsorder.fragments.FragmentMainPage;
import ru.quarorel.dpsorder.fragments.FragmentMainPage_;
import ru.quarorel.dpsorder.fragments.FragmentRestaurant_;
import ru.quarorel.dpsorder.fragments.FragmentSettings_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Main screen: one fragment at a time in the content frame, a side menu, the options menu
 * (card, map) and a promotion panel over the content.
 */
@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.main)
public class ActivityMain extends BaseDPSOrderActivity {

    /**
     * Request code for the basket; onActivityResult reacts only to results under this code.
     */
    static final int REQUEST_BASKET = 7;

    // side menu entries, in this order
    static final int ENTRY_MENU = 0;
    static final int ENTRY_PROMOTIONS = 1;
    static final int ENTRY_HISTORY = 2;
    static final int ENTRY_RESTAURANTS = 3;
    static final int ENTRY_SETTINGS = 4;
    static final int ENTRY_PROMOCODE = 5;
    /**
     * refresh rewrites the title at this index, so it must stay the basket's position in
     * menuTitles.
     */
    static final int ENTRY_BASKET = 6;
    static final int ENTRY_PROFILE = 7;
    static final int ENTRY_CARD = 8;
    static final int ENTRY_BRAND = 9;

    /**
     * True while ActivityMyCard runs (it clears the flag in onDestroy), so the card is not opened twice.
     */
    private static boolean cardActivityAlreadyRun;

    /**
     * The flag is static so it outlives any one ActivityMain; openCard sets it before starting the
     * card screen and starts no other while it is set.
     */
    public static void setCardActivityAlreadyRun(boolean alreadyRun) {
        cardActivityAlreadyRun = alreadyRun;
    }

    @ViewById
    DrawerLayout drawer_layout;

    @ViewById
    ListView side_menu;

    @ViewById
    FrameLayout action_panel;

    // Order push / launch: order id and its status (-1 when absent)
    @Extra
    int id = -1;
    @Extra
    int status = -1;

    @Extra
    boolean expand_action;
    @Extra
    boolean show_events;
    @Extra
    boolean showAction;
    @Extra
    int actionToShow = -1;
    @Extra
    int article = -1;
    @Extra
    Promotion action;
    // Set by the brand/cuisine pickers; the promotion is looked up among actions and events alike.
    @Extra
    boolean event;
    @Extra
    int promo_action = -1;
    @Extra
    String restaurant_name;
    @Extra
    int restaurant_number = -1;
    // Chosen by the cuisine picker; the menu page opens at that category.
    @Extra
    Integer selectedCuisineId;

    /**
     * The fragment last put into the content frame. switchFragment compares new fragments against
     * it, and onBackPressed checks whether it is the menu page.
     */
    Fragment mFragment;

    /**
     * The promotion that expandAction() shows.
     */
    Promotion promotion;

    /**
     * Filled in ENTRY_* order by initActivity. The adapter reads this same list, and refresh edits
     * the basket entry in place.
     */
    List<String> menuTitles = new ArrayList<>();
    ArrayAdapter<String> menuAdapter;

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Titles are added in the same order as the ENTRY_* positions that sideMenuClick switches
        // on.
        menuTitles.add(getString(R.string.main_menu_menu));
        menuTitles.add(getString(R.string.main_menu_promotions));
        menuTitles.add(getString(R.string.main_menu_history));
        menuTitles.add(getString(R.string.main_menu_restaurants));
        menuTitles.add(getString(R.string.main_menu_settings));
        menuTitles.add(getString(R.string.main_menu_promocode));
        menuTitles.add(getString(R.string.main_menu_basket));
        menuTitles.add(getString(R.string.main_menu_profile));
        menuTitles.add(getString(R.string.main_menu_card));
        menuTitles.add(getString(R.string.main_menu_brand));
        menuAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuTitles);
        side_menu.setAdapter(menuAdapter);

        // The menu page goes in first, so mFragment is set before any extra below switches to
        // another fragment; selectedCuisineId may be null.
        switchFragment(FragmentMainPage_.builder().selectedCuisineId(selectedCuisineId).build(), false);

        // The extras are removed so a recreated activity does not repeat them.
        if (restaurant_name != null) {
            getIntent().removeExtra("restaurant_name");
            getIntent().removeExtra("restaurant_number");
            Utils.showServiceDialog(this, restaurant_name, restaurant_number);
        }

        // An order id opens its history details on top; the stored status is updated first only
        // when the extra carried one.
        if (id > 0) {
            getIntent().removeExtra("id");
            if (status > 0) {
                Settings.updateHistoryStatus(id, status);
            }
            ActivityHistoryDetails_.intent(this).id(id).start();
        }

        // Precedence is promo_action, then actionToShow, then article, each taken only when
        // positive. With -1, 12 and 5 the id is 12; with -1, -1 and 5 it is 5; with all -1 nothing
        // is looked up.
        int promotionId = promo_action > 0 ? promo_action : (actionToShow > 0 ? actionToShow : article);
        // A Promotion passed whole is used as it is, without a lookup.
        if (action != null) {
            promotion = action;
        } else if (promotionId > 0) {
            setPromoAction(promotionId);
        }

        // A promotion wins over the list flags, and its panel shows over the menu page. Otherwise
        // show_events opens the slides with that flag set, and expand_action or showAction opens
        // them plainly.
        if (promotion != null) {
            expandAction();
        } else if (show_events) {
            switchFragment(FragmentActionSlides_.builder().show_events(true).build(), false);
        } else if (expand_action || showAction) {
            switchFragment(FragmentActionSlides_.builder().build(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after initActivity and after every return to this screen, so basket changes made
        // elsewhere reach the subtitle and the side menu.
        refresh();
    }

    public Fragment getCurrentFragment() {
        return mFragment;
    }

    /**
     * Skips the switch when a fragment of the same class is already shown, unless isForce.
     */
    public void switchFragment(Fragment fragment, boolean isForce) {
        try {
            // Only the class name is compared, not the arguments. Picking the menu page while a
            // menu page with a cuisine is shown keeps the old one; isForce rebuilds it anyway.
            if (mFragment != null && fragment.getClass().getSimpleName().equals(mFragment.getClass().getSimpleName()) && !isForce) {
                return;
            }

            mFragment = fragment;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace drops whatever fragment the frame held, and nothing goes on the back stack,
            // so onBackPressed handles going back itself.
            transaction.replace(R.id.content_frame_main, fragment);
            transaction.commit();
        } catch (IllegalStateException e) {
            // a commit after the state was saved
            e.printStackTrace();
        }
    }

    /**
     * Chooses the promotion for expandAction(): saved actions and events, then RequestManager's.
     */
    public void setPromoAction(int promoId) {
        // Lists are searched in this order and the first match wins. If none has the id, promotion
        // ends up null and expandAction does nothing. The caller still has to call expandAction.
        promotion = findPromotion(Settings.getActions(), promoId);
        if (promotion == null)
            promotion = findPromotion(Settings.getEvents(), promoId);
        if (promotion == null)
            promotion = findPromotion(RequestManager.getInstance().getSavedActions(), promoId);
        if (promotion == null)
            promotion = findPromotion(RequestManager.getInstance().getSavedEvents(), promoId);
    }

    /**
     * A null list counts as no match; with duplicate ids the first entry is returned.
     */
    private static Promotion findPromotion(List<Promotion> promotions, int promoId) {
        if (promotions != null)
            for (Promotion p : promotions)
                if (p.id == promoId)
                    return p;
        return null;
    }

    /**
     * Shows the chosen promotion in the panel over the content. Does nothing without one.
     */
    public void expandAction() {
        if (promotion == null)
            return;
        try {
            // commitAllowingStateLoss lets this run after the state is saved, at the cost of the
            // change being dropped if the activity is later restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.action_panel, FragmentActionNew_.builder().promotion(promotion).transition_name("").build())
                    .commitAllowingStateLoss();
            // The panel becomes visible only after the transaction is queued; a throw above leaves
            // its visibility unchanged.
            action_panel.setVisibility(View.VISIBLE);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the panel fragment if there is one and always hides the panel, so callers use it
     * even when no promotion is shown.
     */
    public void hidePannel() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.action_panel);
        if (fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        action_panel.setVisibility(View.GONE);
    }

    /**
     * Shows the number of units in the basket (subtitle and side menu entry).
     */
    public void refresh() {
        int count = BasketModel.getInstance().getCount();
        if (getSupportActionBar() != null) {
            // A null subtitle removes it when the basket is empty; a count of 3 is filled into the
            // format string as 3.
            getSupportActionBar().setSubtitle(count > 0 ? getString(R.string.main_basket_subtitle, count) : null);
        }
        // Null until initActivity has built the menu.
        if (menuAdapter != null) {
            menuTitles.set(ENTRY_BASKET, count > 0 ? getString(R.string.main_menu_basket_count, count) : getString(R.string.main_menu_basket));
            menuAdapter.notifyDataSetChanged();
        }
    }

    @ItemClick(R.id.side_menu)
    void sideMenuClick(int position) {
        // The drawer closes first, whatever entry was picked.
        drawer_layout.closeDrawer(Gravity.START);
        switch (position) {
            case ENTRY_MENU:
                // Entries that change the content frame hide the panel first, so the new fragment
                // is not left under a promotion; entries that start an activity leave the panel as
                // it is.
                hidePannel();
                switchFragment(FragmentMainPage_.builder().build(), false);
                break;
            case ENTRY_PROMOTIONS:
                hidePannel();
                switchFragment(FragmentActionSlides_.builder().build(), false);
                break;
            case ENTRY_HISTORY:
                hidePannel();
                switchFragment(FragmentHistory_.builder().build(), false);
                break;
            case ENTRY_RESTAURANTS:
                openRestaurants();
                break;
            case ENTRY_SETTINGS:
                hidePannel();
                switchFragment(FragmentSettings_.builder().build(), false);
                break;
            case ENTRY_PROMOCODE:
                ActivityPromocode_.intent(this).start();
                break;
            case ENTRY_BASKET:
                // Started for a result so the basket can send the user back to the menu page (see
                // onActivityResult).
                ActivityBasket_.intent(this).startForResult(REQUEST_BASKET);
                break;
            case ENTRY_PROFILE:
                // Signed-in, non-anonymous accounts get the profile; anyone else goes to sign-in.
                if (Settings.getAccount() != null && !Settings.isAnonymous())
                    ActivityProfile_.intent(this).start();
                else
                    ActivityEnter_.intent(this).start();
                break;
            case ENTRY_CARD:
                openCard();
                break;
            case ENTRY_BRAND:
                // This activity finishes after starting the brand picker, so back from the picker
                // does not return to it.
                ActivityBrandOldDesign_.intent(this).fromMainByBack(true).start();
                finish();
                break;
        }
    }

    void openRestaurants() {
        hidePannel();
        switchFragment(FragmentRestaurant_.builder().build(), false);
    }

    /**
     * Loyalty card, by the brand picker's rule: guests sign in first, an account without a card
     * gets the no-card screen, otherwise the card screen (once at a time).
     */
    void openCard() {
        Account account = Settings.getAccount();
        // No account or an anonymous one counts as a guest, and from_brand is passed to the
        // sign-in screen.
        if (account == null || Settings.isAnonymous()) {
            ActivityEnter_.intent(this).from_brand(true).start();
        } else if (account.bonus_account == null || account.bonus_account.isEmpty()) {
            ActivityNoCard_.intent(this).start();
        } else if (!cardActivityAlreadyRun) {
            cardActivityAlreadyRun = true;
            ActivityMyCard_.intent(this).start();
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // The up arrow toggles the drawer instead of leaving the screen.
        if (drawer_layout.isDrawerOpen(Gravity.START))
            drawer_layout.closeDrawer(Gravity.START);
        else
            drawer_layout.openDrawer(Gravity.START);
    }

    @OptionsItem(R.id.card)
    void card() {
        openCard();
    }

    @OptionsItem(R.id.map)
    void map() {
        openRestaurants();
    }

    @Override
    public void onBackPressed() {
        // Drawer, then the promotion panel, then back to the menu page, then leave.
        if (drawer_layout.isDrawerOpen(Gravity.START)) {
            drawer_layout.closeDrawer(Gravity.START);
        } else if (action_panel.getVisibility() == View.VISIBLE) {
            hidePannel();
        } else if (!(mFragment instanceof FragmentMainPage)) {
            // The rebuilt menu page gets no selectedCuisineId.
            switchFragment(FragmentMainPage_.builder().build(), true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The basket returns RESULT_OK for "to the menu".
        if (requestCode == REQUEST_BASKET && resultCode == RESULT_OK) {
            hidePannel();
            // Forced, so the menu page is rebuilt even when one is already shown.
            switchFragment(FragmentMainPage_.builder().build(), true);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
