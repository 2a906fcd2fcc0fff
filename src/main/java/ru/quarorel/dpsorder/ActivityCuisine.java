/*
 * Shows the list of cuisines (brands) read from RealmManager and routes the user from the chosen
 * one to the next screen. On start it injects views and extras, then looks up a saved promotion by
 * the promo_action id. It signs in anonymously or refreshes the account on a background thread,
 * and sizes the list from two layout listeners. A list click either returns the cuisine id to the
 * caller or loads banners. startActivityMain then opens the main screen for a promotion, shows an
 * unseen or always-shown banner dialog, or goes to the splash screen. Background methods hand
 * their results to @UiThread methods, and the guest card button shows the bonus balance or opens
 * the card or login screens.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.adapters.AdapterCuisine;
import ru.quarorel.dpsorder.dialogs.DialogBanner_;
import ru.quarorel.dpsorder.model.Cuisine;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.utils.OverScrollListView;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * AndroidAnnotations generates the ActivityCuisine_ subclass, which is the class declared in the
 * manifest, so the lint warning about this unregistered class is suppressed.
 */
@SuppressLint("Registered")
@EActivity(R.layout.activity_cuisine)
public class ActivityCuisine extends BaseDPSOrderActivity {

    /**
     * Result code set when the user confirms exit with a second back press, so the caller can
     * close as well.
     */
    public static final int EXIT = 124;
    /**
     * Result extra that carries the chosen cuisine id back when this screen was opened from the
     * main screen by back.
     */
    public static final String EXTRA_CHANGE_CUISINE = "EXTRA_CHANGE_CUISINE";
    /**
     * Static, so the time of the last back press in milliseconds outlives this instance; it starts
     * at 0, so the first press only shows the hint.
     */
    private static long backPressed;
    @ViewById
    OverScrollListView    list;
    @ViewById
    View mainLayout;
    @ViewById
    Button     guest_card;
    @ViewById
    ImageView  splash;
    @ViewById
    ImageView  back;
    @ViewById(R.id.body_layout)
    RelativeLayout                bodyLayout;
    @ViewById(R.id.brand_header_logo)
    ImageView                     brandHeaderLogo;
    @ViewById(R.id.social_footer_stub)
    View                          socialFooterStub;
    @Extra("restaurant_name")
    String                        restaurantName;
    /**
     * Used only together with restaurantName; the service dialog needs both extras.
     */
    @Extra("restaurant_number")
    Integer                       restaurantNumber;
    @Extra
    boolean                       fromSplash;
    @Extra
    boolean                       fromMainByBack;
    /**
     * Id of a saved action or event to open directly; the field keeps 0 when the extra is absent.
     */
    @Extra
    int                           promo_action;

    public boolean isFromSplash() {
        return fromSplash;
    }

    public boolean isFromMainByBack() {
        return fromMainByBack;
    }

    public boolean isNeedSplashLoad() {
        return isNeedSplashLoad;
    }

    /**
     * Set on a list or event-action click and read by startActivityMain to build the cuisine id it
     * passes on.
     */
    Cuisine selectedCuisine = null;
    /**
     * Request code for the splash screen started for a result; onActivityResult checks it.
     */
    int     REGISTER        = 1;
    Promotion promotion;
    /**
     * True when no brand is stored yet, or when the screen came from the splash or from main by
     * back; decides between the splash screen and a plain RESULT_OK.
     */
    private boolean isNeedSplashLoad;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.BrandTheme_Dark);
    }

    @Background
    void login() {
        if (TextUtils.isEmpty(Settings.getApiKey())) {
            AccountResponse accountResponse = RequestManager.getInstance().signInAsAnonym();
            if (accountResponse != null) {
                if (accountResponse.success) {
                    userLoggedIn(accountResponse.api_key);
                    Settings.setApiKey(accountResponse.api_key);
                    Settings.setAnonymous(true);
                    RequestManager.getInstance().getPromotionsForUser();
                    Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
                    if (account != null && account.success) Settings.setAccount(account);
                } else
                    Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
            }
        } else {
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            if (account != null && account.success) {
                userLoggedIn(String.valueOf(account.id));
                Settings.setAccount(account);
                RequestManager.getInstance().getPromotionsForUser();
            }
        }
    }

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Utils.canAccessLocation(this)) {
            requestPermissions(Utils.LOCATION_PERMS, 1337);
        }

        splash.setVisibility(View.GONE);
        // The back button only makes sense when this screen returns a result to the main screen.
        back.setVisibility(fromMainByBack ? View.VISIBLE : View.GONE);

        // Actions are searched before events and the first id match wins.
        List<Promotion> promotions = new ArrayList<>();
        promotions.addAll(RequestManager.getInstance().getSavedActions());
        promotions.addAll(RequestManager.getInstance().getSavedEvents());
        for (Promotion promotion : promotions) {
            if (promotion.id == promo_action) {
                this.promotion = promotion;
                break;
            }
        }

        adapter = new AdapterCuisine(this);
        list.setAdapter(adapter);

        // Returns at once; sign-in finishes on a background thread after the rest of this setup.
        login();

        if (restaurantName != null && restaurantNumber != null) {
            // The extras are removed so that a later pass over this intent does not show the
            // service dialog a second time.
            getIntent().removeExtra("restaurant_name");
            getIntent().removeExtra("restaurant_number");
            Utils.showServiceDialog(this, restaurantName, restaurantNumber);
        }

        if (promotion != null) {
            // With a matching promotion the banners are loaded right away; startActivityMain then
            // opens the main screen for it, and -1 asks for neither expanded actions nor events.
            isNeedSplashLoad = Settings.getBrand() == null || isFromSplash() || isFromMainByBack();
            loadBanner(isNeedSplashLoad, -1);
        }

        // Without the guest card button the logo loses its end alignment; with the button it is
        // aligned to the end and the balance is filled in.
        if (!BuildConfig.GUEST_CARD) {
            guest_card.setVisibility(View.GONE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) brandHeaderLogo.getLayoutParams();
            lp.removeRule(RelativeLayout.ALIGN_PARENT_END);
            brandHeaderLogo.setLayoutParams(lp);
        } else {
            guest_card.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) brandHeaderLogo.getLayoutParams();
            lp.addRule(RelativeLayout.ALIGN_PARENT_END);
            brandHeaderLogo.setLayoutParams(lp);
            cardBalanceCheck();
        }

        ViewTreeObserver vto = bodyLayout.getViewTreeObserver();
        if (vto.isAlive()) {
            // The listener stays attached until the body has a non-zero height, so sizes of 0 from
            // early layout passes are passed on and later replaced. Each pass hands the size to
            // the adapter and rebuilds the list.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (bodyLayout.getHeight() != 0) {
                        bodyLayout.getViewTreeObserver()
                                  .removeOnGlobalLayoutListener(this);
                    }
                    adapter.setBodyLayoutHeight(bodyLayout.getHeight());
                    adapter.setBodyLayoutWidth(bodyLayout.getWidth());
                    updateList();
                }
            });
        }

        ViewTreeObserver vto1 = socialFooterStub.getViewTreeObserver();
        if (vto1.isAlive()) {
            // Same scheme for the footer height; either listener can rebuild the list, so it may
            // be rebuilt several times while the layout settles.
            vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (socialFooterStub.getHeight() != 0) {
                        socialFooterStub.getViewTreeObserver()
                                                  .removeOnGlobalLayoutListener(this);
                    }
                    adapter.setFooterHeight(socialFooterStub.getHeight());
                    updateList();
                }
            });
        }
    }

    /**
     * Clears before adding so repeated calls from the layout listeners do not duplicate rows.
     */
    void updateList() {
        adapter.clear();
        adapter.addAll(RealmManager.getInstance()
                                  .getCuisines());
    }

    @Click(R.id.back)
    void backToMenu() {
        finish();
    }

    /**
     * ******************** Adapter *********************
     */
    AdapterCuisine adapter;

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.BRAND_LIST_PAGE);
        cardBalanceCheck();
    }

    @ItemClick
    void list(int position) {
        // A click at position count + 1 is ignored, for example position 6 with 5 cuisines.
        if (position - 1 == adapter.getCount())
            return;

        selectedCuisine = adapter.getItem(position);

        // Opened from main by back: only the chosen id is returned and no banners are loaded.
        if (isFromMainByBack()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CHANGE_CUISINE, selectedCuisine.getId());
            setResult(RESULT_OK, intent);
            finish();
        } else {
            isNeedSplashLoad = Settings.getBrand() == null || isFromSplash() || isFromMainByBack();
            Utils.showProgress(this);
            loadBanner(isNeedSplashLoad, -1);
        }

    }

    void cardBalanceCheck() {
        // Reached from onResume as well as from initActivity. Anonymous or missing accounts get
        // the plain guest card label; an empty bonus list leaves the text unchanged; the first
        // bonus account's balance is shown, or fetched when it is null.
        if (guest_card != null) {
            Account account = Settings.getAccount();
            if (account == null || Settings.isAnonymous()) {
                guest_card.setText(R.string.card_of_guest);
            } else {
                if (account.bonus_account == null || account.bonus_account.isEmpty()) {

                } else {
                    CardAccount bonusAccount = account.bonus_account.get(0);
                    if (bonusAccount.balance != null) {
                        // The balance is in hundredths, so 12345 is shown as 123.45.
                        guest_card.setText(getString(R.string.text_balance_with_number, Utils.doubleToFormattedString(bonusAccount.balance / 100.0)));
                    } else
                        loadBalance();
                }
            }
        }
    }

    @Background
    void loadBalance() {
        Integer balance = RequestManager.getInstance().getBalance();
        onLoadBalance(balance);
    }

    @UiThread
    void onLoadBalance(Integer balance) {
        // A null balance, for example after a failed request, leaves the current text in place.
        if (balance != null) {
            // The same division applies: a balance of 999 is shown as 9.99.
            guest_card.setText(getString(R.string.text_balance_with_number, Utils.doubleToFormattedString(balance / 100.0)));
        }
    }

    @Background
    void updateAccountForStartCards() {
        Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
        onGetUpdateAccount(account);
    }

    @UiThread
    void onGetUpdateAccount(Account account) {
        // On failure a retry dialog is shown; only the BUTTON_NEGATIVE choice starts the fetch
        // again with progress. On success the account is stored and then opens the card or no-card
        // screen.
        Utils.hideProgress();
        if (account == null || !account.success) {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    if (id == DialogInterface.BUTTON_NEGATIVE) {
                        Utils.showProgress(ActivityCuisine.this);
                        updateAccountForStartCards();
                    }
                }
            });
        } else {
            Settings.setAccount(account);
            accountCheck(account);
        }
    }

    void accountCheck(Account account) {
        // A null account opens nothing.
        if (account != null) {
            // A successful account with an empty or missing bonus list opens the no-card screen;
            // every other account opens the card screen.
            if (account.success && (account.bonus_account == null || account.bonus_account.isEmpty())) {
                ActivityNoCard_.intent(this).start();
            } else {
                ActivityMyCard_.intent(this).start();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only when the previous press came under 2000 ms ago: a press at 10000 then one at
        // 11500 exits, since 12000 > 11500; one at 12500 only shows the hint again. The time is
        // recorded on every press.
        if (backPressed + 2000 > System.currentTimeMillis()) {
            setResult(EXIT);
            finish();
        }
        else
            Toast.makeText(this, R.string.click_for_exit, Toast.LENGTH_SHORT).show();

        backPressed = System.currentTimeMillis();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so its custom fonts apply to this screen's
        // views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // The home button follows the same double-press exit rule.
        onBackPressed();
    }

    /***********************************************************************************************
     *                                  Process Banners
     **********************************************************************************************/

    @Background
    void loadBanner(boolean is_need_splash_load, int event_action) {
        // Fetches banners off the main thread, then continues on the UI thread in
        // startActivityMain.
        List<Banner> banners = RequestManager.getInstance().getBanner();
        startActivityMain(banners, is_need_splash_load, event_action);
    }

    @UiThread
    public void startActivityMain(final List<Banner> banners, final boolean is_need_splash_load, int event_action) {
        // Called on the UI thread with the fetched banners, or with null after a failed dialog.
        // event_action 1 expands actions and 2 shows events; any other value, such as -1, sets
        // neither. The cuisine id comes from the selected cuisine, else from the first list row,
        // else stays null.
        Utils.hideProgress();
        final boolean expand_action = event_action == 1;
        final boolean show_events = event_action == 2;
        Integer cuisine_id = null;
        if (selectedCuisine != null)
            cuisine_id = selectedCuisine.getId();
        else if (adapter != null && !adapter.isEmpty()) {
            Cuisine cuisine = adapter.getItem(0);
            if (cuisine != null) {
                cuisine_id = cuisine.getId();
            }
        }

        if (promotion != null) {
            // A promotion always wins over banners; the event flag is set for types 3 and 0.
            ActivityMain_.intent(this).promo_action(promotion.id).event(promotion.type == 3 || promotion.type == 0).expand_action(expand_action).show_events(show_events).selectedCuisineId(cuisine_id).start();
            finish();
            return;
        }

        if (banners != null) {
            Banner banner = null;
            // The last currently active banner of type 0 that has not been shown yet
            for (int i = 0; i < banners.size(); i++) {
                Banner temp = banners.get(i);
                if (!Settings.getBannerShown(String.valueOf(temp.id) + temp.image) && temp.show_type == 0) {
                    try {
                        DateTime start = new DateTime(temp.date_start);
                        DateTime stop = new DateTime(temp.date_stop);
                        if (start.isBefore(DateTime.now()) && stop.isAfter(DateTime.now())) {
                            banner = temp;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (banner != null) {
                Utils.showProgress(ActivityCuisine.this);
                DialogBanner_ dialog = new DialogBanner_();
                // The dialog cannot be cancelled and receives the screen size and the cuisine id
                // so it can continue the flow itself.
                dialog.setCancelable(false);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle args = new Bundle();
                args.putSerializable("banner", banner);
                args.putInt("event_action", event_action);
                args.putSerializable("selected_cuisine_id", cuisine_id);
                args.putSerializable("width", mainLayout.getWidth());
                args.putSerializable("height", mainLayout.getHeight());
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.hideProgress();
                    // If the dialog cannot be shown, the flow retries with no banners, which leads
                    // straight to the splash or result step.
                    startActivityMain(null, is_need_splash_load, event_action);
                }

                return;
            }

            // The last currently active banner of type 1, shown every time
            for (int i = 0; i < banners.size(); i++) {
                Banner temp = banners.get(i);
                if (temp.show_type == 1) {
                    try {
                        DateTime start = new DateTime(temp.date_start);
                        DateTime stop = new DateTime(temp.date_stop);
                        if (start.isBefore(DateTime.now()) && stop.isAfter(DateTime.now())) {
                            banner = temp;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (banner != null)
            {
                Utils.showProgress(ActivityCuisine.this);
                DialogBanner_ dialog = new DialogBanner_();
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle args = new Bundle();
                dialog.setCancelable(false);
                args.putSerializable("banner", banner);
                args.putInt("event_action", event_action);
                args.putSerializable("selected_cuisine_id", cuisine_id);
                args.putSerializable("width", mainLayout.getWidth());
                args.putSerializable("height", mainLayout.getHeight());
                dialog.setArguments(args);
                try
                {
                    dialog.show(getSupportFragmentManager(), "");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Utils.hideProgress();
                    startActivityMain(null, is_need_splash_load, event_action);
                }
                return;
            }
        }
        if (is_need_splash_load) {
            // Passes the selected cuisine's id and this screen's extras on, and finishes this
            // screen.
            SplashActivity_.intent(this).brandChange(true).selectedCuisineId(selectedCuisine.getId()).extras(getIntent()).expand_action(expand_action).show_events(show_events).startForResult(REGISTER);
            finish();
        } else {
            // No splash needed: the caller receives RESULT_OK and continues with its own state.
            setResult(RESULT_OK);
            finish();
        }
    }

    public void onBrandEventActionClick(int position, int event_action) {
        // Same guard as a list click. Events mode (2) opens the main screen at once without
        // banners; any other action goes through the banner flow with that action.
        if (position - 1 == adapter.getCount())
            return;

        selectedCuisine = adapter.getItem(position);
        isNeedSplashLoad = Settings.getBrand() == null || isFromSplash() || isFromMainByBack();
        Utils.showProgress(ActivityCuisine.this);

        if (event_action == 2) {
            ActivityMain_.intent(this).expand_action(false).show_events(true).start();
            finish();
        }
        else
            loadBanner(isNeedSplashLoad, event_action);
    }

    /***********************************************************************************************
     *                                Process Banners END
     **********************************************************************************************/

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only handles the splash result. Anonymous or missing accounts go to the login screen;
        // otherwise the account is refreshed when online, and offline goes straight to the error
        // path of onGetUpdateAccount.
        if (requestCode == REGISTER && resultCode == RESULT_OK) {
            if (Settings.getAccount() == null || Settings.isAnonymous())
                ActivityEnter_.intent(this).start();
            else {
                if (Utils.isNetworkOnline()) {
                    Utils.showProgress(this);
                    updateAccountForStartCards();
                } else
                    onGetUpdateAccount(null);
            }
        }
    }

    @Click(R.id.guest_card)
    void clickGuestCard() {
        // Same flow as a successful splash result, except that the login screen is told it was
        // opened from the brand list.
        if (Settings.getAccount() == null || Settings.isAnonymous()) {
            ActivityEnter_.intent(this).from_brand(true).start();
        } else {
            if (Utils.isNetworkOnline()) {
                Utils.showProgress(this);
                updateAccountForStartCards();
            } else
                onGetUpdateAccount(null);
        }
    }
}
