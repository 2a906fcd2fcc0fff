/*
 * Shows the final confirmation screen for the current basket and sends the order to the server,
 * with the choice of payment (cash, card online, card to the courier, or bonus points).
 * initActivity fills the screen from the intent extras, the BasketModel singleton and the saved
 * address, and starts two background loads: the info message and the bonus card account. Pressing
 * next may first ask about an operator call, then runs getTime → onGetTime, which builds an Order
 * from the extras and the current screen state and passes it to sendOrder → onSendOrder. Card
 * orders continue in the payment activity and end in onActivityResult. Background work and UI
 * updates are split into @Background and @UiThread method pairs.
 */
package ru.quarorel.dpsorder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.joda.time.DateTime;

import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.model.CreditCard;
import ru.quarorel.dpsorder.model.PaymentMethodsModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.AppSettings;
import ru.quarorel.dpsorder.server.model.Brand;
import ru.quarorel.dpsorder.server.model.CardAccount;
import ru.quarorel.dpsorder.server.model.InfoMessage;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Order;
import ru.quarorel.dpsorder.server.model.OrderResponse;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.BonusPaymentFilter;
import ru.quarorel.dpsorder.utils.Logger;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEventCategory;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsEvents;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Класс активити для подтверждения и оплаты заказа
 */
@SuppressLint("Registered")
@EActivity(R.layout.order_check)
public class ActivityCheck extends BaseDPSOrderActivity {

    /**
     * Request code for the online card payment form opened from onSendOrder; onActivityResult uses
     * it to tell a finished payment from a card selection.
     */
    private final static int REQUEST_CODE_CARD_PAYMENT = 5;
    /**
     * Request code for the saved-card picker opened from selectCardBody; an OK result from it
     * stores the card in currentCreditCard.
     */
    private final static int REQUEST_CODE_CREDIT_CARD = 1;
    // код ошибки - если заказ можно сделать только с самовывозом
    private static final String ONLY_PICKUP_ITEM = "ONLY_PICKUP_ITEM";
    // код ошибки - если заказ не может быть оплачен
    private static final String PAYMENT_NOT_POSSIBLE = "PAYMENT_NOT_POSSIBLE";
    /**
     * Answer from the operator dialog in next(): -1 while unanswered, 1 for yes, 0 for no. While
     * it is -1, the order's is_call_back falls back to the stored Settings.getOperator() value.
     */
    int current_callback = -1;
    /**
     * Server response of the order sent for card payment. It is kept so the payment result handler
     * can parse order_id for history and ask for the payment status.
     */
    OrderResponse currentOrder;
    /**
     * Payment method chosen in the pay_btn dialog. It starts as cash in initActivity, so onGetTime
     * and handleBonusDiscount always have a method to read.
     */
    PaymentMethodsModel currentPaymentMethod;
    /**
     * Bonus card account from the last getCardAccount call. It stays null until onGetCardAccount
     * runs, or if the server returned nothing. The bonus options in pay_btn check it before use.
     */
    @Nullable
    CardAccount cardAccount;
    /**
     * Saved card picked through ActivityCreditCard. When it has a binding id, onGetTime sends that
     * id with the order.
     */
    private CreditCard currentCreditCard = null;
    /**
     * Largest share of the total that bonuses may cover, e.g. 0.5 allows at most 250 of a 500
     * total. It stays 1 (the whole total) until cached app settings give maxPartFromAssumeByBonus
     * in onGetCardAccount.
     */
    private double reductionFactor = 1;
    /**
     * Views below are bound by AndroidAnnotations from the layout ids matching the field names, so
     * they can be used only from initActivity onward.
     */
    @ViewById
    LinearLayout to_time_layout_divider, rest_from_la;
    @ViewById
    TextView client_name, phone_number, commentery_text, to_adressee, to_time, tools;
    @ViewById
    TextView type_delivery;
    @ViewById
    TextView cooking_variant;
    @ViewById
    LinearLayout item_insert, comment_layout, bonus_layout, to_time_layout;
    @ViewById
    TextView assume, assume_price_unit, price_in_sume;
    @ViewById
    CheckBox no_call_button;
    @ViewById
    View content_frame;
    /**
     * Extras below are filled by AndroidAnnotations from the starting intent, using the field
     * names as keys.
     */
    @Extra
    int cityExtra;
    @Extra
    int cutleryExtra;
    @Extra
    String phoneExtra;
    @Extra
    String nameExtra;
    @Extra
    String commentsExtra;
    @Extra
    String restaurantExtra;
    @Extra
    String deliveryExtra;
    @Extra
    String secretExtra;
    @Extra
    String timeExtra;
    /**
     * Id of the saved delivery address. RealmManager looks it up both when the screen is drawn and
     * again when the order is built.
     */
    @Extra
    Integer addressExtra;
    /**
     * Building, entrance and floor lines that are not part of the structured address. They are
     * added to the order comment; the field stays null for pickup or when the address is missing.
     */
    String address_to_comment;
    @ViewById
    View operator_la;
    @ViewById
    LinearLayout payment_type;
    /**
     * True for pickup from a restaurant (restaurantExtra is shown and sent); false for delivery to
     * addressExtra.
     */
    @Extra
    boolean carryBoolExtra;
    @ViewById
    TextView rest_from;
    @ViewById
    Button pay_btn;
    @ViewById
    LinearLayout visa_mastercard_layout;
    @ViewById
    TextView select_card_body;
    @ViewById
    LinearLayout select_card_layout;
    @ViewById
    LinearLayout bonus_payment_layout;
    @ViewById
    TextView bonus_payment_title;
    @ViewById
    EditText bonus_payment_body;
    @ViewById
    TextView bonus_discount;
    @ViewById
    TextView bonus_assume;

    /**
     * Reports the check page to analytics every time the screen comes to the front, not only on
     * first creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.CHECK_ORDER_PAGE);

    }

    /**
     * Runs after view binding. It fills the whole screen once: totals, payment controls, basket
     * rows, the delivery row, contact data and the address. It also starts the info-message and
     * card-account loads, whose results arrive later on the UI thread.
     */
    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Cash is the starting method even in builds without cash. onGetTime overrides the type to
        // CARD in card-only builds.
        currentPaymentMethod = new PaymentMethodsModel(getString(R.string.by_cash), PaymentMethodsModel.METHOD.CASH);

        String summa = (!TextUtils.isEmpty(deliveryExtra)) ? BasketModel.getInstance().getSum(deliveryExtra) : BasketModel.getInstance().getSum();
        price_in_sume.setText(summa);

        List<MenuItemOptions> items = BasketModel.getInstance().getProducts();

        // The "don't call me" row exists only in operator builds; in other builds next() skips the
        // operator dialog too.
        operator_la.setVisibility((BuildConfig.OPERATOR) ? View.VISIBLE : View.GONE);
        Brand brand = Settings.getBrand();

        // A missing brand, or a brand with no points flag, counts as allowing points. The layout
        // is shown at once and may be hidden again by onGetCardAccount if the account load fails.
        if (BuildConfig.BONUS_PAYMENTS && (brand == null || brand.getPoints() == null || brand.getPoints())) {
            getCardAccount();
            bonus_payment_layout.setVisibility(View.VISIBLE);
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
        }

        // Card-only build: there is nothing to choose, so the method picker is hidden, and the
        // bank info and saved-card rows follow their own build flags.
        if (BuildConfig.CARDS_PAYMENTS && !BuildConfig.CASH_PAYMENTS) {
            visa_mastercard_layout.setVisibility(BuildConfig.CARDS_PAYMENTS_BANK_INFO ? View.VISIBLE : View.GONE);
            payment_type.setVisibility(View.GONE);
            select_card_layout.setVisibility(BuildConfig.BIND_CREDIT_CARD ? View.VISIBLE : View.GONE);
        } else {
            // The picker is shown only when at least two methods are enabled, e.g. cash plus card
            // gives a count of 2 and a visible picker. The bonus flag counts even though pay_btn
            // offers bonuses only under extra conditions.
            int count = 0;
            if (BuildConfig.CASH_PAYMENTS)
                count++;
            if (BuildConfig.CARDS_PAYMENTS)
                count++;
            if (BuildConfig.CARDS_COURIER_PAYMENTS)
                count++;
            if (BuildConfig.BONUS_PAYMENTS)
                count++;
            payment_type.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            visa_mastercard_layout.setVisibility(View.GONE);
        }

        getInfoMessage();

        // The checkbox starts from the stored operator preference.
        no_call_button.setChecked(Settings.getOperator());
        no_call_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Any change to the checkbox clears "don't ask again", so the next press of next()
                // shows the operator dialog again.
                Settings.setDoNotAsk(false);
            }
        });

        // The time row is hidden when no "time" extra was passed. This reads the raw intent key,
        // while onGetTime uses the injected timeExtra.
        if (TextUtils.isEmpty(getIntent().getStringExtra("time"))) {
            to_time_layout.setVisibility(View.GONE);
            to_time_layout_divider.setVisibility(View.GONE);
        } else {
            to_time.setText(getIntent().getStringExtra("time"));
        }

        // One row per basket product, with its checked ingredients nested under it. Rows are
        // inflated without a parent and added to item_insert in basket order.
        for (MenuItemOptions item : items) {
            View layout = LayoutInflater.from(this).inflate(R.layout.assume_item, null, false);
            TextView name_item = (TextView) layout.findViewById(R.id.name_item_check);
            TextView cooking_variant = (TextView) layout.findViewById(R.id.cooking_variant);
            TextView price_item = (TextView) layout.findViewById(R.id.price_item_check);
            TextView description = (TextView) layout.findViewById(R.id.description);
            LinearLayout ingredients_holder = (LinearLayout) layout.findViewById(R.id.ingredients_holder);
            // Only ingredients with is_check set are listed, each priced as product count ×
            // ingredient price, e.g. "2 x 30".
            if (item.ingredients != null && !item.ingredients.isEmpty()) {
                for (MenuItemIngredient ingredient : item.ingredients) {
                    if (ingredient.is_check) {
                        View layout_ingredient = LayoutInflater.from(this).inflate(R.layout.ingredient_check_item, null, false);
                        TextView name_ingredient = (TextView) layout_ingredient.findViewById(R.id.name_item_check);
                        TextView price_ingredient = (TextView) layout_ingredient.findViewById(R.id.price_item_check);
                        name_ingredient.setText(getString(R.string.name_ingredient_check, ingredient.name));
                        price_ingredient.setText(item.count + " x " + Utils.doubleToFormattedString(ingredient.getPrice()));
                        ingredients_holder.addView(layout_ingredient);
                    }
                }
            }
             // The basket keeps only the variant id. The full cooking option is looked up in the
             // menu item by that id so its name can be shown; if several ids match, the last one
             // wins.
             if (item.currentVariant != null) {
                 MenuCategoryItem menuCategoryItem = RequestManager.getInstance().getMenuCategoryItem(item.parent_item);
                 if (menuCategoryItem != null && menuCategoryItem.cooking_options != null) {
                     for (MenuItemCookingOption option : menuCategoryItem.cooking_options) {
                         if (option.id == item.currentVariant.id) {
                             item.currentVariant = option;
                             cooking_variant.setText("(" + item.currentVariant.name + ")");
                         }
                     }

                 }
            } else cooking_variant.setVisibility(View.GONE);
            // Product names come from the menu by parent_item id, not from the basket entry.
            // Promotional items get a trailing tag.
            String nameItem = RequestManager.getInstance().getItemNamebyId(item.parent_item);
            nameItem += (item.is_action) ? " " + getString(R.string.promotion_tag) : "";

            name_item.setText(nameItem);
            description.setText(item.description);
            description.setVisibility((!TextUtils.isEmpty(item.description)) ? View.VISIBLE : View.GONE);
            // Shows the base unit price only, total with ingredients minus ingredients, because
            // ingredient prices already appear in their own rows. E.g. 350 with 50 of extras gives
            // "1 x 300".
            price_item.setText(item.count + " x " + Utils.doubleToFormattedString(item.getPriceWithIngridients() - item.getPriceIngridients()));
            item_insert.addView(layout);
        }

        // Delivery cost appears as an extra row after the products, with the raw extra text as its
        // price.
        if (!TextUtils.isEmpty(deliveryExtra)) {
            View layout = LayoutInflater.from(this).inflate(R.layout.assume_item, null, false);
            TextView name_item = (TextView) layout.findViewById(R.id.name_item_check);
            TextView cooking_variant = (TextView) layout.findViewById(R.id.cooking_variant);
            TextView price_item = (TextView) layout.findViewById(R.id.price_item_check);
            TextView description = (TextView) layout.findViewById(R.id.description);

            name_item.setText(R.string.delivery);
            description.setVisibility(View.GONE);
            cooking_variant.setVisibility(View.GONE);
            price_item.setText(deliveryExtra);
            item_insert.addView(layout);
            price_in_sume.setText(BasketModel.getInstance().getSum(deliveryExtra));
        }

        client_name.setText(nameExtra);
        type_delivery.setText(getString((carryBoolExtra) ? R.string.self_carry : R.string.delivery));
        phone_number.setText(phoneExtra);
        commentery_text.setText(commentsExtra);
        to_time.setText(getIntent().getStringExtra("time"));

        // Shows the cutlery count as a plain number.
        tools.setText(String.valueOf(cutleryExtra));

        if (TextUtils.isEmpty(commentsExtra)) {
            comment_layout.setVisibility(View.GONE);
        }

        // For delivery, the address is formatted into two parts: street, house, corpus and
        // apartment on the address line; building, entrance and floor into address_to_comment for
        // the order comment.
        if (!carryBoolExtra) {
            try {
                ServerAddress address = RealmManager.getInstance().getAddress(addressExtra);

                // A missing address leaves the address line empty and address_to_comment null.
                // Nothing else in initActivity follows this block.
                if (address == null) return;

                String street = "";
                String house = "";
                String corpus = "";
                String office = "";
                String building = "";
                String entrance = "";
                String floor = "";

                if (!TextUtils.isEmpty(address.getStreet())) {
                    street = address.getStreet();
                }

                if (!TextUtils.isEmpty(address.getHouse())) {
                    house = address.getHouse();
                }

                if (!TextUtils.isEmpty(address.getCorpus())) {
                    corpus = address.getCorpus();
                }

                if (!TextUtils.isEmpty(address.getApartment())) {
                    office = address.getApartment();
                }

                if (!TextUtils.isEmpty(address.getBuilding())) {
                    building = address.getBuilding();
                }

                if (!TextUtils.isEmpty(address.getEntrance())) {
                    entrance = address.getEntrance();
                }

                if (!TextUtils.isEmpty(address.getFloor())) {
                    floor = address.getFloor();
                }

                // Each filled part becomes its own line starting with a line break and ending with
                // a comma. All parts empty gives "", which still counts as non-null in onGetTime.
                address_to_comment = (building.isEmpty() ? "" : "\nстроение " + building + ",")
                        + (entrance.isEmpty() ? "" : "\nподъезд " + entrance + ",")
                        + (floor.isEmpty() ? "" : "\nэтаж " + floor + ",")
                ;

                // Parts are joined with ", " and trimmed. Trimming removes only the trailing
                // space, so e.g. street and house alone end in a comma.
                to_adressee.setText(((street.isEmpty() ? "" : street + ", ")
                        + (house.isEmpty() ? "" : "дом " + house + ", ")
                        + (corpus.isEmpty() ? "" : "корпус " + corpus + ", ")
                        + (office.isEmpty() ? "" : "кв. " + office)).trim()
                );

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }   else {
            // For pickup the restaurant name takes the address line, if one was passed.
            if (!TextUtils.isEmpty(restaurantExtra)) {
                to_adressee.setText(restaurantExtra);
            }
        }

    }

    /**
     * Loads the server info message off the main thread and hands it to onGetInfoMessage.
     */
    @Background
    void getInfoMessage() {
        onGetInfoMessage(RequestManager.getInstance().getInfoMessage());
    }

    @UiThread
    void onGetInfoMessage(InfoMessage message) {
        // Only message types 1 and 3 are shown here; any other type, or no message, is ignored.
        if (message != null && (message.getType() == 1 || message.getType() == 3)) {
            Utils.showInfoMessage(ActivityCheck.this, message.getText());
        }
    }

    /**
     * Tapping anywhere on the operator row flips its checkbox, which also triggers the listener
     * that clears "don't ask again".
     */
    @Click
    void operator_la() {
        no_call_button.toggle();
    }

    /**
     * Opens the saved-card picker; the chosen card comes back through onActivityResult.
     */
    @Click(R.id.select_card_body)
    void selectCardBody() {
        ActivityCreditCard_.intent(this).startForResult(REQUEST_CODE_CREDIT_CARD);
    }

    /**
     * Builds the payment-method dialog from the build flags and, when allowed, a bonus option. The
     * chosen method then switches which layouts are visible and recomputes the bonus discount.
     * Errors while building the dialog are only reported to analytics.
     */
    @Click
    void pay_btn() {
        try {
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE, AnalyticsEvents.PAY_METHOD_CLICK);

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(null);
            final ArrayAdapter<PaymentMethodsModel> arrayAdapter = new ArrayAdapter<PaymentMethodsModel>(this, android.R.layout.simple_list_item_1);

            // Options appear in fixed order (cash, card, card to courier, bonus), so the index the
            // dialog returns maps straight back through the adapter.
            if (BuildConfig.CASH_PAYMENTS)
                arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_cash), PaymentMethodsModel.METHOD.CASH));
            if (BuildConfig.CARDS_PAYMENTS)
                arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_card), PaymentMethodsModel.METHOD.CARD));
            if (BuildConfig.CARDS_COURIER_PAYMENTS)
                arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_card_courier), PaymentMethodsModel.METHOD.CARD_COURIER));


            try {
                AppSettings cachedAppSettings = RequestManager.getInstance().getCachedAppSettings();
                Brand brand = Settings.getBrand();
                // Full bonus payment is offered only when settings allow paying 100 (percent) by
                // bonuses and the account has a balance. Without cached settings the option is
                // left out.
                if (BuildConfig.BONUS_PAYMENTS && cachedAppSettings != null && cachedAppSettings.getBonusMaxPayment() == 100 && cardAccount != null && cardAccount.balance != null) {
                    // The balance is kept in hundredths, e.g. 60000 becomes 600.00. It must be
                    // strictly greater than the total (say 450), and the brand must allow points.
                    double balance = (double) cardAccount.balance / 100;
                    if (balance > Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra))
                            && (brand == null || brand.getPoints() == null || brand.getPoints())) {
                        arrayAdapter.add(new PaymentMethodsModel(getString(R.string.by_bonus, Utils.doubleToFormattedString((double) cardAccount.balance / 100)), PaymentMethodsModel.METHOD.BONUS));
                    }
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // Cancel has no listener, so dismissing the dialog keeps the previous method.
            alert.setNegativeButton(android.R.string.cancel, null);
            alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // The adapter item at the tapped index becomes the current method, and the
                        // switch below adjusts the screen to it.
                        currentPaymentMethod = arrayAdapter.getItem(which);
                        if (currentPaymentMethod != null) {

                            // Cash shows the change field; card shows the bank and saved-card
                            // rows; card to courier shows neither. All three re-show partial
                            // bonuses when the account loaded and recompute the discount from the
                            // current field text.
                            switch (currentPaymentMethod.getMethod()) {
                                case CASH:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    rest_from_la.setVisibility(View.VISIBLE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_CASH);
                                    break;
                                case CARD:
                                    visa_mastercard_layout.setVisibility((BuildConfig.CARDS_PAYMENTS_BANK_INFO) ? View.VISIBLE : View.GONE);
                                    select_card_layout.setVisibility(BuildConfig.BIND_CREDIT_CARD ? View.VISIBLE : View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_CARD);
                                    break;
                                case CARD_COURIER:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    if (BuildConfig.BONUS_PAYMENTS && cardAccount != null && cardAccount.success) {
                                        bonus_payment_layout.setVisibility(View.VISIBLE);
                                    }
                                    handleBonusDiscount(bonus_payment_body.getText().toString());
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_CARD_TO_COURIER);
                                    break;
                                // Bonus covers the order, so every other payment row, including
                                // partial bonuses, is hidden. The bonus field is cleared so
                                // onGetTime does not send its value as points.
                                case BONUS:
                                    visa_mastercard_layout.setVisibility(View.GONE);
                                    select_card_layout.setVisibility(View.GONE);
                                    rest_from_la.setVisibility(View.GONE);
                                    bonus_payment_layout.setVisibility(View.GONE);
                                    // Clearing the text triggers the bonus field watcher (when
                                    // attached) with an empty value, which hides the summary.
                                    // handleDiscountForMaxBonusPayment then shows it again for the
                                    // full bonus payment.
                                    bonus_payment_body.getText().clear();
                                    handleDiscountForMaxBonusPayment();
                                    trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                                            AnalyticsEvents.PAYMENT_BY_BONUS);
                                    break;
                            }
                            // The button shows the chosen method's text, and any change amount
                            // typed before is cleared.
                            pay_btn.setText(currentPaymentMethod.getText());
                            rest_from.setText("");
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();

        } catch (Exception e) {
            trackError(e.getLocalizedMessage());
        }
    }

    /**
     * Main "place order" action. In operator builds, unless the user chose not to be asked again,
     * a non-cancelable dialog first asks whether an operator call is wanted. Every path ends in
     * showing progress and calling getTime.
     */
    @Click
    void next() {
        trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                AnalyticsEvents.FLOATING_ACTION_BUTTON_CLICK);
        if (!Settings.getDoNotAsk() && BuildConfig.OPERATOR) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(null);

            // The whole row in the dialog toggles the "remember" checkbox, not just the box
            // itself.
            View view = LayoutInflater.from(this).inflate(R.layout.alert_operator, null, false);
            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box);
            view.findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.toggle();
                }
            });

            alert.setView(view);
            alert.setCancelable(false);
            alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons store the remember choice and record the answer in
                    // current_callback. Only a remembered answer also becomes the stored default
                    // in Settings.setOperator.
                    Settings.setDoNotAsk(checkBox.isChecked());
                    current_callback = 1;
                    if (checkBox.isChecked()) {
                        Settings.setOperator(true);
                    }
                    Utils.showProgress(ActivityCheck.this);
                    getTime();
                }
            });
            alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Settings.setDoNotAsk(checkBox.isChecked());
                    current_callback = 0;
                    if (checkBox.isChecked()) {
                        Settings.setOperator(false);
                    }

                    Utils.showProgress(ActivityCheck.this);
                    getTime();
                }
            });
            alert.create().show();
        } else {
            // With the question suppressed, current_callback stays -1 and onGetTime uses the
            // stored preference.
            Utils.showProgress(ActivityCheck.this);
            getTime();
        }
    }

    /**
     * Gets the current time on a background thread and passes it to onGetTime, which builds and
     * sends the order.
     */
    @Background
    void getTime() {
        onGetTime(DateTime.now());
    }

    /**
     * Builds the Order and starts sending it. A non-empty timeExtra (scheduled order) is sent at
     * once. An empty one is first checked against the ordering hours through Utils.canOrder and
     * refused with a dialog outside them. A null time hides progress and shows the no-connection
     * dialog.
     */
    @UiThread
    void onGetTime(DateTime dateTime) {
        if (dateTime != null) {
            // Both branches below set the same order fields; they differ only in the hours check.
            if (!timeExtra.isEmpty()) {
                Order order = new Order();
                // Card-only builds always send CARD, whatever currentPaymentMethod holds.
                if (BuildConfig.CARDS_PAYMENTS && !BuildConfig.CASH_PAYMENTS) {
                    order.payment_type = PaymentMethodsModel.METHOD.CARD;

                } else {
                    order.payment_type = currentPaymentMethod.getMethod();
                }
                order.basket = BasketModel.getInstance().getJsonOrder();
                // Only the first "+7" is removed, e.g. "+71234567890" becomes "1234567890".
                order.phone = phoneExtra.replaceFirst("\\+7", "");
                // Change-from amount is sent only while its row is visible (cash payments with
                // something left to pay), otherwise as an empty string.
                if (rest_from_la.getVisibility() == View.VISIBLE) {
                    order.change_from = rest_from.getText().toString();
                } else {
                    order.change_from = "";
                }
                // Full bonus payment sends points as total × max bonus share, and that share is
                // 100 whenever the bonus option was offered. E.g. a total of 450.5 gives 45050.
                if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.BONUS) {
                    double sum = Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra));
                    order.points = (int) (sum * RequestManager.getInstance().getCachedAppSettings().getBonusMaxPayment());
                }
                // A visible, non-empty bonus field replaces any earlier points with its value in
                // hundredths, e.g. "150" becomes 15000. Under full bonus payment the field is
                // hidden and cleared, so this step is skipped.
                if (bonus_payment_layout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bonus_payment_body.getText().toString())) {
                    order.points = (int) (Double.parseDouble(bonus_payment_body.getText().toString()) * 100);
                }
                // Delivery fields are filled only if the saved address still resolves; otherwise
                // is_delivery and the street fields keep their Order defaults.
                if (!carryBoolExtra) {
                    try {
                        ServerAddress address = RealmManager.getInstance().getAddress(addressExtra);
                        if (address != null) {
                            order.is_delivery = 1;
                            order.pickup_time = timeExtra;
                            order.street = address.getStreet();
                            order.house_number = address.getHouse();
                            order.apartment = address.getApartment();
                            order.corpus = address.getCorpus();
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    order.pickup_time = timeExtra;
                    order.is_delivery = 0;
                    order.rest_name = restaurantExtra;
                }
                order.city = cityExtra;
                // The user's comment and the address extras are joined by a line break and
                // trimmed. An empty comment leaves just the extra lines without a leading break.
                if (address_to_comment != null) {
                    order.comment = ((commentery_text.getText().toString().trim() + "\n" + address_to_comment).trim());
                } else {
                    order.comment = commentery_text.getText().toString().trim();
                }

                order.name = nameExtra;
                order.cutlery = cutleryExtra;
                order.codeword = secretExtra;
                // An answer from this session's operator dialog takes precedence over the stored
                // default.
                if (current_callback != -1) {
                    order.is_call_back = current_callback == 1 ? 1 : 0;
                } else order.is_call_back = Settings.getOperator() ? 1 : 0;
                // A saved card is sent only if it has a binding id.
                if (currentCreditCard != null && !TextUtils.isEmpty(currentCreditCard.getBindingId())) {
                    order.payment_binding_id = currentCreditCard.getBindingId();
                }
                // The app version string lets the server see which build placed the order.
                order.appVersion = getVersion();

                sendOrder(order);
            } else {
                // Order without a delivery time: it must fall inside the ordering window. The
                // dialog shows the window's start and end from Settings, and the order is not
                // sent.
                if (!Utils.canOrder(null)) {
                    Utils.hideProgress();
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(null);
                    alert.setMessage(getString(R.string.dialog_order_wrong_time,
                            Settings.getOrderStart(),
                            Settings.getOrderEnd()));
                    alert.setCancelable(false);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                    AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                        }
                    });
                    alert.create().show();
                } else {
                    Order order = new Order();
                    if (BuildConfig.CARDS_PAYMENTS && !BuildConfig.CASH_PAYMENTS) {
                        order.payment_type = PaymentMethodsModel.METHOD.CARD;

                    } else {
                        order.payment_type = currentPaymentMethod.getMethod();
                    }
                    order.cutlery = cutleryExtra;
                    order.basket = BasketModel.getInstance().getJsonOrder();
                    order.phone = phoneExtra.replaceFirst("\\+7", "");
                    order.codeword = secretExtra;
                    if (rest_from_la.getVisibility() == View.VISIBLE) {
                        order.change_from = rest_from.getText().toString();
                    } else {
                        order.change_from = "";
                    }
                    if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.BONUS) {
                        double sum = Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra));
                        order.points = (int) (sum * RequestManager.getInstance().getCachedAppSettings().getBonusMaxPayment());
                    }
                    if (bonus_payment_layout.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bonus_payment_body.getText().toString())) {
                        order.points = (int) (Double.parseDouble(bonus_payment_body.getText().toString()) * 100);
                    }
                    if (!carryBoolExtra) {
                        try {
                            ServerAddress address = RealmManager.getInstance().getAddress(addressExtra);
                            if (address != null) {
                                order.is_delivery = 1;
                                order.pickup_time = timeExtra;
                                order.street = address.getStreet();
                                order.house_number = address.getHouse();
                                order.apartment = address.getApartment();
                                order.corpus = address.getCorpus();
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        order.codeword = secretExtra;
                        order.pickup_time = timeExtra;
                        order.is_delivery = 0;
                        order.rest_name = restaurantExtra;
                    }
                    order.city = cityExtra;

                    if (address_to_comment != null) {
                        order.comment = ((commentery_text.getText().toString().trim() + "\n" + address_to_comment).trim());
                    } else {
                        order.comment = commentery_text.getText().toString().trim();
                    }
                    order.name = nameExtra;
                    if (current_callback != -1) {
                        order.is_call_back = current_callback == 1 ? 1 : 0;
                    } else order.is_call_back = Settings.getOperator() ? 1 : 0;
                    if (currentCreditCard != null && !TextUtils.isEmpty(currentCreditCard.getBindingId())) {
                        order.payment_binding_id = currentCreditCard.getBindingId();
                    }
                    order.appVersion = getVersion();
                    sendOrder(order);
                }
            }
        } else {
            // A null time is treated as a connection failure. Progress is hidden and the user is
            // told there is no internet.
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
            Utils.hideProgress();
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(null);
            alert.setMessage(R.string.no_internet_connection);
            alert.setCancelable(false);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                            AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                }
            });
            alert.create().show();
            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                    AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
        }
    }

    /**
     * Sends the order off the main thread; the server response, or null, goes to onSendOrder.
     */
    @Background
    void sendOrder(Order order) {
        onSendOrder(RequestManager.getInstance().sendOrder(order));
    }

    /**
     * Ends the send. Success goes to card payment or to the confirmation dialog. A refusal shows
     * the server reason. A null response starts a connectivity check to choose between a
     * no-internet and a server-error message.
     */
    @UiThread
    void onSendOrder(final OrderResponse response) {
        Utils.hideProgress();
        if (response != null) {
            if (response.success) {

                // Card orders (every order of a card-only build) open the payment form. currentOrder
                // is kept so that onActivityResult can record history and query the payment status.
                if (BuildConfig.CARDS_PAYMENTS && (!BuildConfig.CASH_PAYMENTS || currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.CARD)) {
                    currentOrder = response;
                    ActivityCardPayment_.intent(this).paymentOrderId(response.orderId).formUrl(response.formUrl).startForResult(REQUEST_CODE_CARD_PAYMENT);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle(null);
                    alert.setMessage(R.string.confirm);
                    alert.setCancelable(false);
                    alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendPurchaseToGA();
                            // History is taken from the basket by the server order id before
                            // clearBasket empties it. order_id must parse as an int here.
                            Settings.addHistory(BasketModel.getInstance().getOrder(Integer.parseInt(response.order_id)));
                            BasketModel.getInstance().clearBasket();
                            trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                    AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                            finish();
                        }
                    });
                    alert.create().show();
                    trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                            AnalyticsEvents.SHOW_ORDER_SENT_DIALOG);
                }
            } else {
                trackEvent(AnalyticsEventCategory.ORDER_FLOW,
                        AnalyticsEvents.ORDER_CANCELED);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(null);
                // Empty reason gives a generic server message. The two known codes map to local
                // texts, and any other reason is shown as sent by the server.
                if (TextUtils.isEmpty(response.reason)) {
                    alert.setMessage(R.string.no_server_message);
                } else if (response.reason.equals(ONLY_PICKUP_ITEM))
                    alert.setMessage(getString(R.string.only_pickup_dishes_body));
                else if (response.reason.equals(PAYMENT_NOT_POSSIBLE))
                    alert.setMessage(getString(R.string.payment_not_possible_body));
                else alert.setMessage(response.reason);
                alert.setCancelable(false);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    }
                });
                alert.create().show();
            }
        } else {
            // No response at all: isURLReachable decides whether the device or the server is
            // unreachable.
            isURLReachable(this);
        }
    }

    /**
     * Reports the purchase to analytics, using the same total shown on screen. Parse errors are
     * logged and reported instead of thrown.
     */
    private void sendPurchaseToGA() {
        try {
            double revenue = Double.parseDouble(TextUtils.isEmpty(deliveryExtra) ? BasketModel.getInstance().getSum() : BasketModel.getInstance().getSum(deliveryExtra));
            // Shipping is -1 when there is no delivery price; otherwise the delivery extra is
            // parsed as a number.
            double shipping = TextUtils.isEmpty(deliveryExtra) ? -1 : Double.parseDouble(deliveryExtra);
            trackPurchase(revenue, shipping, secretExtra);
        } catch (Exception e) {
            trackError(e.getLocalizedMessage());
            Log.d("DPO", "Error parse", e);
        }
    }

    /**
     * Wraps the base context with Calligraphy so the activity's text views use its configured
     * fonts.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * The delivery item opens the delivery-conditions page, with a per-brand address in
     * multi-brand builds (no address when no brand is set). Every other item, including home/up,
     * acts as back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delivery) {
            ActivityWebView_.IntentBuilder_ builder = ActivityWebView_.intent(this).name(getString(R.string.side_menu_delivery_conditions));
            if (BuildConfig.MULTIBRAND) {
                Brand brand = Settings.getBrand();
                if (brand != null) {
                    builder = builder.url("https://shop.example/delivery/" + brand.id);
                }
            } else {
                builder = builder.url("https://shop.example/delivery");
            }
            builder.start();
        } else {
            onBackPressed();
            return true;
        }
        return true;
    }

    /**
     * Always shows the delivery-conditions item from the shared main menu on this screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem delivery = menu.findItem(R.id.delivery);

        delivery.setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * OK from the card picker stores and shows the card. OK from the payment form confirms the
     * order, then records history, clears the basket and closes. Any non-OK result that carries
     * data, from either request, shows its message and, for a pending card order, records history
     * and asks for the payment status.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CREDIT_CARD) {
                // The picker is expected to return the card under the "credit_card" key with an OK
                // result.
                currentCreditCard = data.getParcelableExtra("credit_card");
                select_card_body.setText(currentCreditCard.getMaskedPan());
            }

            if (requestCode == REQUEST_CODE_CARD_PAYMENT) {
                trackEvent(AnalyticsEventCategory.CARD_PAYMENT_FLOW,
                        AnalyticsEvents.PAYMENT_OK);
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(null);
                alert.setMessage(R.string.confirm);
                alert.setCancelable(false);
                alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                                AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                        Settings.addHistory(BasketModel.getInstance().getOrder(Integer.parseInt(currentOrder.order_id)));
                        BasketModel.getInstance().clearBasket();
                        finish();
                    }
                });
                alert.create().show();
                trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                        AnalyticsEvents.SHOW_ORDER_SENT_DIALOG);
            }
        } else {
            // A non-OK result without data, such as a plain back from the picker, is ignored.
            if (data == null) return;

            trackEvent(AnalyticsEventCategory.CARD_PAYMENT_FLOW,
                    AnalyticsEvents.PAYMENT_CANCELED);
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(null);
            alert.setMessage(data.getStringExtra("message"));
            alert.setCancelable(false);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackEvent(AnalyticsEventCategory.BUTTON_CLICK,
                            AnalyticsEvents.BUTTON_NEUTRAL_CLICK);
                    // currentOrder is set only for card orders, so this skips history and status
                    // when the failed result came from the card picker.
                    if (currentOrder != null) {
                        Settings.addHistory(BasketModel.getInstance().getOrder(Integer.parseInt(currentOrder.order_id)));
                        RequestManager.getInstance().getPaymentStatus(currentOrder.order_id);
                    }
                }
            });
            alert.create().show();

            trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                    AnalyticsEvents.SHOW_ORDER_PAYMENT_ERROR_DIALOG);
        }
    }

    /**
     * Runs off the main thread. It checks for an active connected network, then tries an HTTP
     * request to a public web address with a 3-second connect timeout. A 200 reply means the
     * internet works. Any IOException counts as no internet.
     */
    @Background
    void isURLReachable(Context context) {
        boolean internetAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                    URL url = new URL("http://www.google.com");
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    internetAvailable = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
                    urlc.disconnect();
                }
            }
        } catch (IOException e) {
            Logger.w("DPSO", e);
        }
        showErrorDialog(internetAvailable);
    }

    /**
     * With internet working, the failure is blamed on the server (and reported as such); otherwise
     * the user is told there is no internet. It also hides the progress shown by next().
     */
    @UiThread
    void showErrorDialog(boolean isURLReachable) {
        if (isURLReachable)
            trackError(AnalyticsEvents.SERVER_UNREACHABLE);
        Utils.hideProgress();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(null);
        alert.setMessage(isURLReachable ? R.string.no_server_message : R.string.no_internet_message);
        alert.setCancelable(false);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.create().show();
        trackEvent(AnalyticsEventCategory.USER_EXPERIENCE,
                AnalyticsEvents.SHOW_CONNECTION_ERROR_DIALOG);
    }

    /**
     * Loads the bonus card account on a background thread and hands it, or null, to
     * onGetCardAccount.
     */
    @Background
    void getCardAccount() {
        CardAccount account = RequestManager.getInstance().getCardInfo();
        onGetCardAccount(account);
    }

    /**
     * Stores the account. When it loaded with a balance, it sets the bonus share limit, shows the
     * balance in the title, and attaches the input filter and a watcher that clamps the entered
     * bonuses. Otherwise the bonus section is hidden.
     */
    @UiThread
    void onGetCardAccount(final CardAccount account) {
        cardAccount = account;
        if (account != null && account.success && account.balance != null) {
            AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();
            // Without cached settings a settings request is started, but reductionFactor keeps its
            // current value, which starts at 1, for this screen.
            if (appSettings != null) {
                reductionFactor = appSettings.maxPartFromAssumeByBonus();
            } else {
                RequestManager.getInstance().getAppSettings();
            }
            // The balance in hundredths is shown in currency units, e.g. 15000 as 150.00.
            String bonusPaymentTitle = getString(R.string.bonus_payment_title, Utils.doubleToFormattedString((double) account.balance / 100));
            int openBracket = bonusPaymentTitle.indexOf('(');
            int closeBracket = bonusPaymentTitle.indexOf(')');

            Spannable spannableString = new SpannableString(bonusPaymentTitle);
            // The bracketed part of the title, brackets included, is colored. The end index is
            // closeBracket + 1 because span ends are exclusive. A title without both brackets
            // stays plain.
            if (openBracket != -1 && closeBracket != -1) {
                int color = getResources().getColor(R.color.bonus_payment_title);
                ForegroundColorSpan colorspan = new ForegroundColorSpan(color);
                spannableString.setSpan(colorspan, openBracket, closeBracket + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            bonus_payment_title.setText(spannableString);
            // Replaces any earlier filters with one BonusPaymentFilter built from the balance, the
            // order total and the share limit.
            bonus_payment_body.setFilters(new InputFilter[]{
                    new BonusPaymentFilter((double) account.balance / 100, Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra)), reductionFactor)
            });
            // Each call of onGetCardAccount adds another watcher; none is removed here.
            bonus_payment_body.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (!TextUtils.isEmpty(s)) {
                        double enteredBonuses = Double.parseDouble(s.toString());
                        double maxPointsFromBalance = (double) account.balance / 100;
                        double needSum = Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra));

                        double newEnteredBonuses = enteredBonuses;

                        // Clamp order: first to the balance, then to total × reductionFactor. E.g.
                        // 200 entered, balance 150, total 500, factor 0.5: it becomes 150 and
                        // passes the 250 limit unchanged.
                        if (enteredBonuses >= maxPointsFromBalance) {
                            newEnteredBonuses = maxPointsFromBalance;
                        }
                        if (newEnteredBonuses >= needSum * reductionFactor) {
                            newEnteredBonuses = needSum * reductionFactor;
                        }
                        // The field is rewritten only when clamping changed the value. The rewrite
                        // re-enters this watcher with the clamped text; the keyboard is then
                        // hidden and focus dropped.
                        if (enteredBonuses != newEnteredBonuses) {
                            bonus_payment_body.setText(Utils.doubleToFormattedString(newEnteredBonuses));
                            InputMethodManager manager = (InputMethodManager)
                                    getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (manager != null)
                                manager.hideSoftInputFromWindow(bonus_payment_body.getWindowToken(), 0);
                            bonus_payment_body.clearFocus();
                        }
                        // The discount summary always uses the clamped amount; empty text hides
                        // the summary.
                        handleBonusDiscount(Utils.doubleToFormattedString(newEnteredBonuses));
                    } else {
                        handleBonusDiscount(s.toString());
                    }
                }
            });
            bonus_payment_layout.setVisibility(View.VISIBLE);
        } else {
            bonus_payment_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bonus summary row: the amount covered by bonuses and what is left to pay.
     */
    private void showBonusAssume(String bonusDiscount, String bonusAssume) {
        bonus_layout.setVisibility(View.VISIBLE);
        bonus_discount.setText(bonusDiscount);
        bonus_assume.setText(bonusAssume);
    }

    private void hideBonusAssume() {
        bonus_layout.setVisibility(View.GONE);
    }

    /**
     * Recomputes the bonus summary from the entered bonus text. Empty text hides it. The
     * change-amount row is shown only for cash with a remainder not formatted as "0". A number
     * that cannot be parsed leaves the screen unchanged.
     */
    private void handleBonusDiscount(String bonusSumm) {

        try {
            if (TextUtils.isEmpty(bonusSumm)) {
                hideBonusAssume();
                return;
            }
            double totalSum = Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra));
            double totalBonusPoints;
            AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();

            if (appSettings == null) {
                // Without cached settings, each entered bonus counts as one unit of discount, and
                // a settings request is started for later calls.
                totalBonusPoints = Double.parseDouble(bonusSumm);
                RequestManager.getInstance().getAppSettings();
            } else {
                // With settings, the discount is entered bonuses × ruble points / 100. E.g. 200
                // entered at 50 gives a 100 discount, leaving 400 of a 500 total.
                totalBonusPoints = Double.parseDouble(bonusSumm) * appSettings.getBonusRublePoints() / 100;
            }
            String assumption = Utils.doubleToFormattedString(totalSum - totalBonusPoints);
            if (currentPaymentMethod.getMethod() == PaymentMethodsModel.METHOD.CASH && !assumption.equals("0")) {
                rest_from_la.setVisibility(View.VISIBLE);
            } else {
                rest_from_la.setVisibility(View.GONE);
            }
            showBonusAssume(Utils.doubleToFormattedString(totalBonusPoints), assumption);

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Summary for full bonus payment. The covered part is total × the settings share, or the whole
     * total while settings are not cached. The change row shows only when something remains to
     * pay.
     */
    private void handleDiscountForMaxBonusPayment() {

        double totalSum = Double.parseDouble(BasketModel.getInstance().getSum(deliveryExtra));
        double totalBonusPoints;
        AppSettings appSettings = RequestManager.getInstance().getCachedAppSettings();

        if (appSettings == null) {
            totalBonusPoints = totalSum;
            RequestManager.getInstance().getAppSettings();
        } else {
            totalBonusPoints = totalSum * appSettings.maxPartFromAssumeByBonus();
        }
        String assumption = Utils.doubleToFormattedString(totalSum - totalBonusPoints);
        if (assumption.equals("0")) {
            rest_from_la.setVisibility(View.GONE);
        } else {
            rest_from_la.setVisibility(View.VISIBLE);
        }
        showBonusAssume(Utils.doubleToFormattedString(totalBonusPoints), assumption);
    }

    /**
     * Returns the installed version name, " build ", and the version code for the order, or an
     * empty string if the package info cannot be read.
     */
    private String getVersion() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName + " build " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

}
