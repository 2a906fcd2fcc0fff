/*
 * Shows the list of brands, lets the user pick one, and then routes to the next screen, a banner
 * dialog, or the guest card screens. On start, initActivity requests the social links and runs
 * login on a background thread; login ends by calling getBrands, whose UI-thread callback
 * onGetBrands builds the header and footer, attaches the adapter and fills it through updateList
 * and sortBrands. Picking a brand saves it in Settings, then queues refreshRestaurants and
 * loadBanner on the same serial "brand" executor, so startActivityMain always runs after the
 * restaurant request. While the screen is resumed, position broadcasts re-sort the list by
 * distance. State is shared through the Settings store and the RequestManager and PositionManager
 * singletons.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.adapters.AdapterBrandOldDesign;
import ru.quarorel.dpsorder.dialogs.DialogBanner_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.AccountResponse;
import ru.quarorel.dpsorder.server.model.Banner;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.Promotion;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.SocialItemModel;
import ru.quarorel.dpsorder.utils.PositionManager;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

@SuppressLint("Registered")
@EActivity(R.layout.activity_brand_old_design)
public class ActivityBrandOldDesign extends BaseDPSOrderActivity {

    /**
     * Time in milliseconds of the last back press, used for the two-press exit within 2000 ms;
     * being static, it is shared by every instance of this screen in the process.
     */
    private static long backPressed;
    @ViewById
    ListView list;
    /**
     * Created in initActivity before any background work starts, so onGetBrands and updateList
     * find it non-null; the header, footer and list heights are handed to it after layout.
     */
    AdapterBrandOldDesign adapter;

    /**
     * Set only by onGetBrands when no promotion brand matched; while it is null, updateList does
     * nothing.
     */
    List<Brand> brands;

    /**
     * When true, the splash image stays up until brands arrive, and the flag also forces
     * isNeedSplashLoad and enables the double-press exit.
     */
    @Extra
    boolean fromSplash;

    @Extra
    boolean fromMainByBack;

    public boolean isFromSplash() {
        return fromSplash;
    }

    public boolean isFromMainByBack() {
        return fromMainByBack;
    }

    /**
     * Computed at the moment a brand is picked, before the new brand is saved. It is true when no
     * brand was saved yet or the screen came from the splash or from main by back, and it travels
     * on as brand_change.
     */
    private boolean isNeedSplashLoad;

    public boolean isNeedSplashLoad() {
        return isNeedSplashLoad;
    }

    @ViewById
    ImageView splash;
    @ViewById
    View mainLayout;

    /**
     * Used only together with restaurantName. Both must be present for the service dialog.
     */
    @Extra("restaurant_number")
    Integer restaurantNumber;

    @Extra("restaurant_name")
    String restaurantName;

    /**
     * Container inside the inflated social footer; hidden when no global social link exists.
     */
    RelativeLayout socialFooter;

    /**
     * Filled in onGetBrands from the saved social list; the last matching entry for each name
     * wins. The click listeners read these fields at click time, and openSocial ignores a null
     * one.
     */
    SocialItemModel facebook = null;
    SocialItemModel vk = null;
    SocialItemModel instagram = null;
    SocialItemModel odnoklassniki = null;
    SocialItemModel twitter = null;
    SocialItemModel youtube = null;
    /**
     * Null until the list header is inflated, which is why cardBalanceCheck tests it first.
     */
    Button guest_card;
    /**
     * Id of a promotion to open directly; 0 means none, and getBrands then skips the lookup.
     */
    @Extra
    int promo_action;

    /**
     * Set by getBrands on a background thread. Events are scanned after actions, so a matching
     * event replaces a matching action; when it is non-null, startActivityMain opens main with it
     * and finishes.
     */
    Promotion promotion;

    /**
     * Runs once the views are injected. Without the splash, a progress indicator is shown instead
     * and is hidden by onGetBrands.
     */
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6 and later, location permission is asked for at runtime; sortBrands only
            // orders by distance once PositionManager has a location.
            if (!Utils.canAccessLocation(this)) {
                requestPermissions(Utils.LOCATION_PERMS, 1337);
            }
        }
        adapter = new AdapterBrandOldDesign(this);
        if (fromSplash)
            splash.setVisibility(View.VISIBLE);
        else {
            splash.setVisibility(View.GONE);
            Utils.showProgress(this);
        }

        // The extras are removed from the activity's intent, so later reads of getIntent(),
        // including the extras passed on to the splash screen in startActivityMain, no longer
        // carry them.
        if (restaurantName != null && restaurantNumber != null) {
            getIntent().removeExtra("restaurant_name");
            getIntent().removeExtra("restaurant_number");
            Utils.showServiceDialog(this, restaurantName, restaurantNumber);
        }

        loadSocialList();
        // login finishes by calling getBrands, so the brand list is requested only after the
        // sign-in step.
        login();
    }

    /**
     * The returned list is discarded here; the footer later reads getSavedSocialItemModelList.
     */
    @Background
    void loadSocialList() {
        RequestManager.getInstance().getSocialItemModelList();
    }

    /**
     * Paired with onResume. Exceptions are swallowed because unregistering a receiver that was
     * never registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            unregisterReceiver(broadcastReceiver);
            PositionManager.getInstance().stop();
        } catch (Exception e) {

        }
    }

    /**
     * The balance is re-checked on each return, for example after the sign-in screen, and position
     * updates re-sort the list only while the screen is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.BRAND_LIST_PAGE);
        cardBalanceCheck();
        try {
            registerReceiver(broadcastReceiver, new IntentFilter(PositionManager.POSITION_CHANGED));
        } catch (Exception ignored){}
    }

    /**
     * Positions count the header row, so adapter index is position - 1, and position 0 is the
     * header. With 5 brands, positions 1 to 5 map to items 0 to 4, and position 6, the footer row,
     * is excluded by the second test.
     */
    @ItemClick
    void list(int position) {
        if (position != 0 && position - 1 != adapter.getCount()) {
            final Brand brand = adapter.getItem(position - 1);
            if (brand != null)
                checkAgeLimit(brand);
        }
    }

    /**
     * A null age-limit flag counts as no limit; with a limit, only the dialog's positive button
     * continues to initBrand.
     */
    private void checkAgeLimit(@NonNull final Brand brand) {
        if (brand.getAgeLimit() != null && brand.getAgeLimit())
            Utils.showAgeLimitDialog(this, brand.getAgeLimitText(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        initBrand(brand);
                }
            });
        else initBrand(brand);
    }

    /**
     * isNeedSplashLoad must be computed before setBrand, because it checks whether a brand was
     * saved earlier. refreshRestaurants and loadBanner share the serial "brand" executor, so the
     * restaurant request finishes before the routing in startActivityMain. The basket is cleared
     * because its contents belonged to the previous brand.
     */
    private void initBrand(@Nullable Brand brand) {
        isNeedSplashLoad = Settings.getBrand() == null || fromSplash || fromMainByBack;
        Settings.setBrand(brand);
        refreshRestaurants();
        BasketModel.getInstance().clearBasket();
        Utils.showProgress(this);
        loadBanner(isNeedSplashLoad, -1);
    }

    /**
     * A signed-in, non-anonymous account with a cached balance on its first bonus account shows
     * that balance. A null balance triggers loadBalance, and no bonus accounts leaves the text as
     * it is. Anonymous users or users with no account get the plain card label.
     */
    void cardBalanceCheck() {
        if(guest_card != null) {
            Account account = Settings.getAccount();
            if (account != null && !Settings.isAnonymous()) {
                if (account.bonus_account != null && !account.bonus_account.isEmpty()) {
                    CardAccount cardAccount = account.bonus_account.get(0);
                    if (cardAccount.balance != null) {
                        // Balance is held in hundredths, so 12345 shows as 123.45.
                        guest_card.setText(getString(R.string.text_balance_with_number, Utils.doubleToFormattedString(cardAccount.balance / 100.0)));
                    } else
                        loadBalance();
                }
            } else {
                guest_card.setText(R.string.card_of_guest);
            }
        }
    }

    /**
     * Fetches the balance off the main thread and hands it to onLoadBalance.
     */
    @Background
    void loadBalance() {
        onLoadBalance(RequestManager.getInstance().getBalance());
    }

    /**
     * A null balance leaves the button text unchanged.
     */
    @UiThread
    void onLoadBalance(Integer balance) {
        // Same hundredths conversion as in cardBalanceCheck: 9999 becomes 99.99.
        if (balance != null)
            guest_card.setText(getString(R.string.text_balance_with_number, Utils.doubleToFormattedString(balance / 100.0)));
    }

    /**
     * Every POSITION_CHANGED broadcast re-sorts and refills the list through updateList.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    /**
     * Serial "brand" keeps this request ahead of the loadBanner call queued after it.
     */
    @Background(serial = "brand")
    void refreshRestaurants() {
        RequestManager.getInstance().getRestaurants();
    }

    /**
     * Runs on a background thread, after login and again from the network-error retry dialog.
     */
    @Background
    void getBrands() {
        if (promo_action != 0) {
            List<Promotion> actions = Settings.getActions();
            if (actions != null && !actions.isEmpty())
                for (Promotion promotion : actions)
                    if (promo_action == promotion.id)
                        this.promotion = promotion;
            List<Promotion> events = Settings.getEvents();
            if (events != null && !events.isEmpty())
                for (Promotion promotion : events)
                    if (promo_action == promotion.id)
                        this.promotion = promotion;
        }
        // The promotion is passed along so the UI callback can skip the list when it names a
        // brand.
        onGetBrands(RequestManager.getInstance().getBrands(), promotion);
    }

    /**
     * A null list shows a retry dialog that restarts getBrands. With a promotion, the first brand
     * id in the promotion's order that appears in the list is selected, and the screen moves on
     * without building the list. Brand ids are strings and are parsed to integers for this
     * comparison.
     */
    @UiThread
    void onGetBrands(List<Brand> brands, Promotion promotion) {
        Utils.hideProgress();
        if (brands != null) {
            splash.setVisibility(View.GONE);
            if (promotion != null)
                for (Integer promo_brand : promotion.brands)
                    for (Brand brand : brands)
                        if (promo_brand == Integer.parseInt(brand.id)) {
                            isNeedSplashLoad = Settings.getBrand() == null || fromSplash || fromMainByBack;
                            Settings.setBrand(brand);

                            refreshRestaurants();
                            BasketModel.getInstance().clearBasket();
                            loadBanner(isNeedSplashLoad, -1);
                            return;
                        }
            // Stored for updateList, which sorts this same list object in place.
            this.brands = brands;

            // The header count guard keeps a retry or a second load from adding another header.
            if (list.getHeaderViewsCount() == 0) {
                final View headerView = LayoutInflater.from(this).inflate(R.layout.brand_header, null, false);
                guest_card = (Button) headerView.findViewById(R.id.guest_card);
                ImageView image = (ImageView) headerView.findViewById(R.id.brand_header_logo);
                // When the guest card build flag is off, the card is hidden and the logo loses its
                // end alignment. When it is on, the logo is pinned to the parent's end.
                if(!BuildConfig.GUEST_CARD) {
                    guest_card.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                    params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                    params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    image.setLayoutParams(params);
                }
                else {
                    guest_card.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) image.getLayoutParams();
                    params.addRule(RelativeLayout.ALIGN_PARENT_END);
                    image.setLayoutParams(params);
                    cardBalanceCheck();
                }

                // A signed-in user refreshes the account when online and is routed by
                // accountCheck. Offline goes straight to the retry dialog through
                // onGetUpdateAccount(null), and anyone else is sent to the sign-in screen with
                // from_brand set.
                guest_card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Settings.getAccount() != null && !Settings.isAnonymous()) {

                            if (Utils.isNetworkOnline()) {
                                Utils.showProgress(ActivityBrandOldDesign.this);
                                updateAccountForStartCards();
                            } else
                                onGetUpdateAccount(null);
                        }
                        else
                            ActivityEnter_.intent(ActivityBrandOldDesign.this).extra("from_brand", true).start();
                    }
                });
                // Runs under both build flags now that guest_card exists, so the button text
                // matches the stored account.
                cardBalanceCheck();
                // The header is added before setAdapter below, because on older platform versions
                // ListView rejects headers added after an adapter is set.
                list.addHeaderView(headerView);
                // This is a one-shot listener: it removes itself, gives the adapter the measured
                // header height, and refills the list.
                ViewTreeObserver headerObserver = headerView.getViewTreeObserver();
                if (headerObserver.isAlive())
                    headerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            adapter.setListHeaderHeight(headerView.getHeight());
                            updateList();
                        }
                    });
            }

            // This block also attaches the adapter. When no social link exists, the footer is
            // never added, so the block, including setAdapter, runs again on every later brand
            // load. Otherwise, later loads only replace this.brands until the next updateList.
            if (list.getFooterViewsCount() == 0) {
                final View view = LayoutInflater.from(this).inflate(R.layout.social_footer_brand, null, false);
                socialFooter = (RelativeLayout) view.findViewById(R.id.social_footer);

                ImageView facebook_start = (ImageView) view.findViewById(R.id.facebook_start);
                ImageView vk_start = (ImageView) view.findViewById(R.id.vk_start);
                ImageView instagram_start = (ImageView) view.findViewById(R.id.instagram_start);
                ImageView odnoklassniki_start = (ImageView) view.findViewById(R.id.odnoklassniki_start);
                ImageView twitter_start = (ImageView) view.findViewById(R.id.twitter_start);
                ImageView youtube_start = (ImageView) view.findViewById(R.id.youtube_start);

                List<SocialItemModel> socialItemModels = RequestManager.getInstance().getSavedSocialItemModelList();
                if (socialItemModels != null)
                    for (SocialItemModel socialItemModel : socialItemModels) {
                        // Only entries with an empty brand, meaning global ones, and a non-empty
                        // link are kept. Names outside the six cases are ignored.
                        if (TextUtils.isEmpty(socialItemModel.brand) && !TextUtils.isEmpty(socialItemModel.link))
                            switch (socialItemModel.name) {
                                case "facebook":
                                    facebook = socialItemModel;
                                    break;
                                case "instagram":
                                    instagram = socialItemModel;
                                    break;
                                case "vkontakte":
                                    vk = socialItemModel;
                                    break;
                                case "odnoklassniki":
                                    odnoklassniki = socialItemModel;
                                    break;
                                case "twitter":
                                    twitter = socialItemModel;
                                    break;
                                case "youtube":
                                    youtube = socialItemModel;
                                    break;
                            }
                    }

                // With no usable link, the footer is hidden and never added to the list, so the
                // position check in list() has no footer row to skip.
                if (facebook == null && vk == null && instagram == null && odnoklassniki == null
                        && twitter == null && youtube == null)
                    socialFooter.setVisibility(View.GONE);
                else {
                    list.addFooterView(view);
                    facebook_start.setVisibility(facebook == null ? View.GONE : View.VISIBLE);
                    vk_start.setVisibility(vk == null ? View.GONE : View.VISIBLE);
                    instagram_start.setVisibility(instagram == null ? View.GONE : View.VISIBLE);
                    odnoklassniki_start.setVisibility(odnoklassniki == null ? View.GONE : View.VISIBLE);
                    twitter_start.setVisibility(twitter == null ? View.GONE : View.VISIBLE);
                    youtube_start.setVisibility(youtube == null ? View.GONE : View.VISIBLE);
                }

                // A one-shot listener like the header's that passes the footer height to the
                // adapter.
                ViewTreeObserver footerObserver = view.getViewTreeObserver();
                if (footerObserver.isAlive())
                    footerObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            adapter.setListFooterHeight(view.getHeight());
                            updateList();
                        }
                    });

                // Each listener reads its field when clicked, not when it is registered.
                facebook_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSocial(facebook);
                    }
                });
                vk_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSocial(vk);
                    }
                });
                instagram_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSocial(instagram);
                    }
                });
                odnoklassniki_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSocial(odnoklassniki);
                    }
                });
                twitter_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSocial(twitter);
                    }
                });
                youtube_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSocial(youtube);
                    }
                });

                list.setAdapter(adapter);

                // This first fill happens before any height is known; each one-shot layout
                // listener calls updateList again once its height is set.
                updateList();
                // The list height is handed to the adapter after the first layout, and then the
                // list is refilled.
                ViewTreeObserver observer = list.getViewTreeObserver();
                if (observer.isAlive())
                    observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            adapter.setListHeight(list.getHeight());
                            updateList();
                        }
                    });
            }
        } else {
            // The retry dialog ignores which button was pressed and always reloads.
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.showProgress(ActivityBrandOldDesign.this);
                    getBrands();
                }
            });
        }
    }

    /**
     * Uses the stored API key; the result goes to the UI thread.
     */
    @Background
    void updateAccountForStartCards() {
        onGetUpdateAccount(RequestManager.getInstance().getAccount(Settings.getApiKey()));
    }

    /**
     * On success, the account is saved and routed. Otherwise, only the retry dialog's negative
     * button starts another attempt.
     */
    @UiThread
    void onGetUpdateAccount(Account account) {
        Utils.hideProgress();
        if (account != null && account.success) {
            Settings.setAccount(account);
            accountCheck(account);
        } else {
            Utils.showNetworkErrorRetry(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        Utils.showProgress(ActivityBrandOldDesign.this);
                        updateAccountForStartCards();
                    }
                }
            });
        }
    }

    /**
     * A successful account with no bonus accounts opens the no-card screen; any other non-null
     * account opens the card screen. Null does nothing.
     */
    void accountCheck(Account account) {
        if (account != null)
            if (account.success && (account.bonus_account == null || account.bonus_account.isEmpty()))
                ActivityNoCard_.intent(ActivityBrandOldDesign.this).start();
            else
                ActivityMyCard_.intent(ActivityBrandOldDesign.this).start();
    }

    /**
     * sortBrands reorders the list in place, so this.brands keeps the new order too.
     */
    void updateList() {
        if (adapter != null && brands != null) {
            adapter.clear();
            adapter.addAll(sortBrands(brands));
        }
    }

    /**
     * Example: a press at 10000 ms shows the toast; a press at 11500 finishes because 12000 >
     * 11500; a press at 12500 would toast again. When the condition is false, nothing happens
     * because super is never called, so back does not leave this screen then.
     */
    @Override
    public void onBackPressed() {
        if (Settings.getBrand() == null || isFromSplash() || fromMainByBack) {
            if (backPressed + 2000 > System.currentTimeMillis())
                finish();
            else
                Toast.makeText(this, R.string.click_for_exit, Toast.LENGTH_SHORT).show();

            backPressed = System.currentTimeMillis();
        }
    }

    /**
     * Wraps the context so Calligraphy can apply its fonts to inflated views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The toolbar's home button behaves like back.
     */
    @OptionsItem(android.R.id.home)
    void home() {
        onBackPressed();
    }

    /**
     * With a location, each restaurant gets a distance from its "lat,lon" map_position; if parsing
     * fails, the point (-1, -1) is used. Restaurants are sorted nearest first, and the brand takes
     * the nearest distance. Without a location, the restaurant list stays empty and brand.distance
     * keeps its old value.
     */
    List<Brand> sortBrands(List<Brand> brands) {
        for (Brand brand : brands) {
            List<Restaurant> restaurants = new ArrayList<>();
            if (PositionManager.getInstance().getLocation() != null) {
                // This aliases brand.restaurants, so the sort below reorders the brand's own list.
                restaurants = brand.restaurants;
                for (Restaurant restaurant : restaurants)
                    try {
                        float latitude = -1;
                        float longitude = -1;
                        try {
                            // For "55.75,37.61", latitude is 55.75 and longitude is 37.61; a
                            // missing second part throws and leaves both at -1.
                            latitude = Float.parseFloat(restaurant.map_position.split(",")[0]);
                            longitude = Float.parseFloat(restaurant.map_position.split(",")[1]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Any other failure skips this restaurant and leaves its previous
                        // distance.
                        restaurant.distance = PositionManager.getInstance().getDistanceFrom(latitude, longitude);
                    } catch (Exception e) {

                    }
                Collections.sort(restaurants, new Comparator<Restaurant>() {
                    @Override
                    public int compare(Restaurant restaurant1, Restaurant restaurant2) {
                        // Distances are scaled by 1000 and truncated, so 1.2345 and 1.2349 both
                        // give 1234 and compare as equal.
                        return (int) (restaurant1.distance * 1000) - (int) (restaurant2.distance * 1000);
                    }
                });
            }

            // Brands with no restaurants, or no location, keep their earlier distance value.
            if (!restaurants.isEmpty())
                brand.distance = restaurants.get(0).distance;
        }

        // With a known location: delivery brands first, then by nearest restaurant
        if (PositionManager.getInstance().getLocation() != null)
            Collections.sort(brands, new Comparator<Brand>() {
                // Delivery brands go before all others; within each group, brands are ordered by
                // the same truncated distance × 1000, so 0.5 comes before 2.0.
                @Override
                public int compare(Brand brand1, Brand brand2) {
                    if (brand1.with_delivery && brand2.with_delivery)
                        return (int) (brand1.distance * 1000 - brand2.distance * 1000);
                    else if (brand1.with_delivery)
                        return -1;
                    else if (brand2.with_delivery)
                        return 1;
                    else
                        return (int) (brand1.distance * 1000 - brand2.distance * 1000);
                }
            });
        else
            Collections.sort(brands, new Comparator<Brand>() {
                // Ascending order_by, so a brand with 1 comes before one with 3.
                @Override
                public int compare(Brand brand1, Brand brand2) {
                    return brand1.order_by - brand2.order_by;
                }
            });

        return brands;
    }

    /**
     * Queued on the "brand" serial executor after refreshRestaurants; both arguments pass straight
     * through to startActivityMain.
     */
    @Background(serial = "brand")
    void loadBanner(boolean brand_change, int promo_action) {
        startActivityMain(RequestManager.getInstance().getBanner(), brand_change, promo_action);
    }

    /**
     * Request code for the splash screen started in startActivityMain, checked in
     * onActivityResult.
     */
    int REGISTER = 1;

    /**
     * The checks run in this order: a pending promotion, then an unseen one-time banner, then a
     * repeating banner, then brand routing. An open promotion marks the event flag for types 3 and
     * 0. When brand_change is false, the caller gets RESULT_OK.
     */
    @UiThread
    public void startActivityMain(List<Banner> banners, boolean brand_change, int promo_action) {
        Utils.hideProgress();
        // 1 expands actions and 2 shows events; the -1 from initBrand leaves both false.
        final boolean expand_action = promo_action == 1;
        final boolean show_events = promo_action == 2;

        if (promotion != null) {
            ActivityMain_.intent(this).promo_action(promotion.id)
                    .event(promotion.type == 3 || promotion.type == 0)
                    .expand_action(expand_action).show_events(show_events)
                    .start();
            finish();
            return;
        }
        Banner banner = null;

        if (banners != null) {
            // One-time banners that have not been shown yet
            for (int i = 0; i < banners.size(); i++) {
                Banner model = banners.get(i);
                // The key joins id and image, so a banner with the same id but a new image counts
                // as not yet shown. Among matches, the last one in the list wins.
                if (!Settings.getBannerShown(String.valueOf(model.id) + model.image) &&
                        model.show_type == 0)
                    try {
                        // Dates that fail to parse are logged, and that banner is skipped.
                        DateTime startTime = new DateTime(model.date_start);
                        DateTime stopTime = new DateTime(model.date_stop);
                        // The current time must lie strictly between start and stop.
                        if (startTime.isBefore(DateTime.now()) && stopTime.isAfter(DateTime.now()))
                            banner = model;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            // The dialog cannot be cancelled and receives the layout size, which is 0 before
            // layout. The return means no brand routing runs in this call.
            if (banner != null) {
                Utils.showProgress(this);
                DialogBanner_ dialog = new DialogBanner_();
                dialog.setCancelable(false);
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle args = new Bundle();
                args.putSerializable("banner", banner);
                args.putInt("event_action", promo_action);
                args.putSerializable("width", mainLayout.getWidth());
                args.putSerializable("height", mainLayout.getHeight());
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.hideProgress();
                    // Passing null banners skips both banner loops and goes straight to routing.
                    startActivityMain(null, brand_change, promo_action);
                }
                return;
            }
            // Banners shown every time
            for (int i = 0; i < banners.size(); i++) {
                Banner model = banners.get(i);
                // Type 1 banners have no shown-before check, so they appear on every pass while
                // inside their window.
                if (model.show_type == 1)
                    try {
                        DateTime startTime = new DateTime(model.date_start);
                        DateTime stopTime = new DateTime(model.date_stop);
                        if (startTime.isBefore(DateTime.now()) && stopTime.isAfter(DateTime.now()))
                            banner = model;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
            if (banner != null) {
                Utils.showProgress(this);
                DialogBanner_ dialog = new DialogBanner_();
                dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_style);
                Bundle args = new Bundle();
                dialog.setCancelable(false);
                args.putSerializable("banner", banner);
                args.putInt("event_action", promo_action);
                args.putSerializable("width", mainLayout.getWidth());
                args.putSerializable("height", mainLayout.getHeight());
                dialog.setArguments(args);
                try {
                    dialog.show(getSupportFragmentManager(), "");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.hideProgress();
                    startActivityMain(null, brand_change, promo_action);
                }
                return;
            }
        }

        // In multi-brand builds, a brand without delivery, with no actions but some events, opens
        // main on events. A brand marked to_restaurant opens the first saved restaurant, which
        // refreshRestaurants has already fetched on the serial executor. Anything else goes back
        // through the splash with brandChange set.
        if (brand_change) {
            Brand brand = Settings.getBrand();
            Brand.PromoCount promoCount = brand != null ? brand.promo_count : null;
            if (BuildConfig.MULTIBRAND && promoCount != null && !brand.with_delivery && promoCount.actions == 0 && promoCount.events > 0)
                ActivityMain_.intent(ActivityBrandOldDesign.this).expand_action(false)
                        .show_events(true).start();
            else if (BuildConfig.MULTIBRAND && brand.to_restaurant) {
                List<Restaurant> restaurants = RequestManager.getInstance().getSavedRestaurants();
                ActivityInfoRestaurant_.intent(this).extra("item", restaurants.get(0)).extra("backToBrands", true).start();
            } else
                SplashActivity_.intent(this).brandChange(true).extras(getIntent()).expand_action(expand_action).show_events(show_events).startForResult(REGISTER);
            finish();
        } else {
            // Without a brand change, the caller gets RESULT_OK, and this screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * An empty or missing link is ignored; otherwise the link is handed to any app that can view
     * it.
     */
    private void openSocial(SocialItemModel social) {
        if (social != null && !TextUtils.isEmpty(social.link))
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(social.link)));
    }

    /**
     * Without an API key, an anonymous sign-in runs. A failure shows an error dialog and returns
     * without loading brands, while a null response falls through to getBrands. With a key, the
     * account is refreshed, and login is recorded with the account id.
     */
    @Background
    void login() {
        if (TextUtils.isEmpty(Settings.getApiKey())) {
            AccountResponse response = RequestManager.getInstance().signInAsAnonym();
            if (response != null)
                if (response.success) {
                    userLoggedIn(response.api_key);
                    // The key must be saved before the getAccount call below, which reads it back
                    // from Settings.
                    Settings.setApiKey(response.api_key);
                    Settings.setAnonymous(true);
                    RequestManager.getInstance().getPromotionsForUser();
                    Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
                    if (account != null && account.success)
                        Settings.setAccount(account);
                } else {
                    switch (response.reason) {
                        case "NOT_ENOUGH_PARAMS":
                        case "WRONG_CITY_ID":
                            break;
                    }
                    Utils.showAnonymousSignInErrorDialog(this, getString(R.string.anonymous_error));
                    return;
                }
        } else {
            Account account = RequestManager.getInstance().getAccount(Settings.getApiKey());
            if (account != null && account.success) {
                userLoggedIn(String.valueOf(account.id));
                Settings.setAccount(account);
                RequestManager.getInstance().getPromotionsForUser();
            }
        }
        getBrands();
    }

    /**
     * Type 2 opens main on events at once. Other types go through loadBanner with the type as
     * promo_action, so 1 expands actions. A position one past the adapter count is ignored.
     */
    public void onBrandEventActionClick(int position, int type) {

        if (position - 1 == adapter.getCount()) return;
        Brand brand = adapter.getItem(position);
        isNeedSplashLoad = Settings.getBrand() == null || fromSplash || fromMainByBack;
        Settings.setBrand(brand);
        refreshRestaurants();
        BasketModel.getInstance().clearBasket();
        Utils.showProgress(this);
        if (type == 2) {
            ActivityMain_.intent(this).expand_action(false).show_events(true).start();
            finish();
        } else
            loadBanner(isNeedSplashLoad, type);
    }

    /**
     * After the splash screen returns OK, a signed-in user is routed to the card screens, going
     * through the retry dialog when offline; otherwise the sign-in screen opens.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REGISTER && resultCode == RESULT_OK) {
            if (Settings.getAccount() != null && !Settings.isAnonymous()) {
                if (Utils.isNetworkOnline()) {
                    Utils.showProgress(this);
                    updateAccountForStartCards();
                } else
                    onGetUpdateAccount(null);
            } else {
                ActivityEnter_.intent(this).start();
            }
        }
    }
}
