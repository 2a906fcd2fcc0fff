/*
 * Lets the user edit the basket held by the BasketModel singleton and fill in the order form, then
 * hands the form to ActivityCheck. initActivity prefills the name and phone from the stored
 * account and fills the address and restaurant spinners. The spinner positions index the addresses
 * and restaurants lists. notifyChanged rebuilds the line rows after every change and on resume.
 * basket_order checks the form, works out the delivery charge, and either starts the check at once
 * or first saves a typed-in address on a background thread. When the check returns RESULT_OK or
 * leaves the basket empty, this screen also finishes with RESULT_OK.
 */
package ru.quarorel.dpsorder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.fragments.FragmentActionSlides_;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.realm.RealmManager;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.Account;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.server.model.Restaurant;
import ru.quarorel.dpsorder.server.model.ServerAddress;
import ru.quarorel.dpsorder.utils.Settings;
import ru.quarorel.dpsorder.utils.Utils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The basket lines and the order form. "Оформить" opens ActivityCheck with the form's values.
 * Promotions (FragmentActionSlides) open over the screen in content_frame_basket.
 */
@EActivity(R.layout.activity_basket)
public class ActivityBasket extends BaseDPSOrderActivity {

    /**
     * Request code for ActivityCheck; onActivityResult reacts only to results that carry it.
     */
    private static final int REQUEST_CODE_CHECK = 1;
    /**
     * Delivery price (rubles) charged below the city's free-delivery limit. Neither the city nor
     * Settings carries one, so it is a flat price.
     */
    static final int DELIVERY_PRICE = 150;

    @ViewById
    LinearLayout basket_lines;
    @ViewById
    TextView basket_empty, basket_total;
    @ViewById
    EditText basket_name, basket_phone, basket_time, basket_cutlery, basket_comment, basket_secret;
    @ViewById
    EditText basket_street, basket_house, basket_corpus, basket_apartment, basket_building, basket_entrance, basket_floor;
    @ViewById
    RadioButton basket_delivery, basket_pickup;
    @ViewById
    LinearLayout basket_address_layout, basket_new_address, basket_restaurant_layout;
    @ViewById
    Spinner basket_address, basket_restaurant;
    @ViewById
    FrameLayout content_frame_basket;

    Fragment mFragment;
    /**
     * Saved addresses in spinner order: position i of basket_address is addresses.get(i) for every
     * i below size(), and the one position past the end is the "new address" entry.
     */
    List<ServerAddress> addresses = new ArrayList<>();
    /**
     * Kept as a field so onAddressSaved can insert a newly saved address before the trailing "new
     * address" entry.
     */
    ArrayAdapter<String> addressAdapter;
    /**
     * Restaurants in the order of the basket_restaurant spinner, so a selected position indexes
     * this list directly.
     */
    List<Restaurant> restaurants = new ArrayList<>();

    @AfterViews
    void initActivity() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.basket_title);
        }

        Account account = Settings.getAccount();
        if (account != null) {
            if (!TextUtils.isEmpty(account.first_name)) basket_name.setText(account.first_name);
            if (!TextUtils.isEmpty(account.phone)) basket_phone.setText(account.phone);
        }

        List<ServerAddress> savedAddresses = RealmManager.getInstance().getAddresses();
        // A null from the store leaves the list empty, so the spinner then holds only the "new
        // address" entry and its typed fields are shown.
        if (savedAddresses != null) addresses.addAll(savedAddresses);
        addressAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        addressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (ServerAddress address : addresses) {
            addressAdapter.add(label(address));
        }
        // The last entry lets the user type in a new address.
        addressAdapter.add(getString(R.string.basket_address_new));
        basket_address.setAdapter(addressAdapter);

        List<Restaurant> savedRestaurants = RequestManager.getInstance().getSavedRestaurants();
        if (savedRestaurants != null) restaurants.addAll(savedRestaurants);
        ArrayAdapter<String> restaurantAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        restaurantAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (Restaurant restaurant : restaurants) {
            restaurantAdapter.add(restaurant.name);
        }
        basket_restaurant.setAdapter(restaurantAdapter);

        // Applies the starting radio state by hand, since a checked-change listener fires only on
        // a change and not for the state the layout starts in.
        deliveryTypeChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check may have emptied the basket.
        notifyChanged();
    }

    /**
     * Redraws the lines and the total from BasketModel.
     */
    public void notifyChanged() {
        // Returns without drawing when called before the views are bound.
        if (basket_lines == null) return;
        // Rows are rebuilt from scratch each time, so each button handler below captures its
        // current line object and ends by redrawing.
        basket_lines.removeAllViews();
        List<MenuItemOptions> products = BasketModel.getInstance().getProducts();
        for (final MenuItemOptions line : products) {
            View row = LayoutInflater.from(this).inflate(R.layout.item_basket_line, basket_lines, false);
            TextView name = (TextView) row.findViewById(R.id.basket_line_name);
            TextView count = (TextView) row.findViewById(R.id.basket_line_count);
            TextView price = (TextView) row.findViewById(R.id.basket_line_price);
            Button plus = (Button) row.findViewById(R.id.basket_line_plus);
            Button minus = (Button) row.findViewById(R.id.basket_line_minus);
            Button remove = (Button) row.findViewById(R.id.basket_line_remove);

            // Row text is the menu name of parent_item, followed by the description and the
            // promotion tag when they apply.
            String text = RequestManager.getInstance().getItemNamebyId(line.parent_item);
            if (!TextUtils.isEmpty(line.description)) text += " " + line.description;
            if (line.is_action) text += " " + getString(R.string.promotion_tag);
            name.setText(text);
            count.setText(String.valueOf(line.count));
            // The line price is the unit price with ingredients times the count, e.g. 250 with
            // count 3 shows 750.
            price.setText(getString(R.string.basket_price, Utils.doubleToFormattedString(line.getPriceWithIngridients() * line.count)));

            // Promotion lines follow the promotion, not the counter.
            if (line.is_action) {
                plus.setVisibility(View.GONE);
                minus.setVisibility(View.GONE);
                remove.setVisibility(View.GONE);
            }
            plus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasketModel.getInstance().setCount(line, line.count + 1);
                    notifyChanged();
                }
            });
            minus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At count 1, minus removes the line instead of setting it to zero, so this
                    // button never leaves a zero-count line.
                    if (line.count > 1) {
                        BasketModel.getInstance().setCount(line, line.count - 1);
                    } else {
                        BasketModel.getInstance().remove(line);
                    }
                    notifyChanged();
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BasketModel.getInstance().remove(line);
                    notifyChanged();
                }
            });
            basket_lines.addView(row);
        }
        basket_empty.setVisibility(products.isEmpty() ? View.VISIBLE : View.GONE);
        // The total is the sum reported by BasketModel, not a sum of the row prices drawn above.
        basket_total.setText(getString(R.string.basket_total, BasketModel.getInstance().getSum()));
    }

    /**
     * Builds the spinner label of a saved address: a null street becomes empty, and an empty house
     * or apartment is left out, e.g. street "Main", house "5", apartment "" gives "Main, дом 5".
     */
    private static String label(ServerAddress address) {
        String label = address.getStreet() != null ? address.getStreet() : "";
        if (!TextUtils.isEmpty(address.getHouse())) label += ", дом " + address.getHouse();
        if (!TextUtils.isEmpty(address.getApartment())) label += ", кв. " + address.getApartment();
        return label;
    }

    @ItemSelect(R.id.basket_address)
    void addressSelected(boolean selected, int position) {
        // Any position at or past addresses.size() is the trailing "new address" entry, which
        // shows the fields for typing an address.
        basket_new_address.setVisibility(position >= addresses.size() ? View.VISIBLE : View.GONE);
    }

    @CheckedChange({R.id.basket_delivery, R.id.basket_pickup})
    void deliveryTypeChanged() {
        // Only basket_pickup is read, so delivery applies whenever pickup is unchecked.
        boolean pickup = basket_pickup.isChecked();
        basket_address_layout.setVisibility(pickup ? View.GONE : View.VISIBLE);
        basket_restaurant_layout.setVisibility(pickup ? View.VISIBLE : View.GONE);
    }

    @Click
    void basket_actions() {
        // Not forced, so a second tap while the promotions are shown is ignored by switchFragment.
        switchFragment(FragmentActionSlides_.builder().build(), false);
    }

    @Click
    void basket_order() {
        // The checks run in order and stop at the first failure: empty basket, then name, phone,
        // restaurant or address, and time. Each failure shows its own toast or field error, and
        // nothing is sent.
        if (BasketModel.getInstance().getProducts().isEmpty()) {
            Toast.makeText(this, R.string.basket_error_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = basket_name.getText().toString().trim();
        String phone = basket_phone.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            basket_name.setError(getString(R.string.basket_error_required));
            return;
        }
        if (TextUtils.isEmpty(phone)) {
            basket_phone.setError(getString(R.string.basket_error_required));
            return;
        }

        // carry is true for pickup, and then only restaurant is set; for delivery, exactly one of
        // addressId and newAddress is set.
        boolean carry = basket_pickup.isChecked();
        Integer addressId = null;
        ServerAddress newAddress = null;
        String restaurant = "";
        if (carry) {
            int selected = basket_restaurant.getSelectedItemPosition();
            // Also covers an empty restaurant list, for which the spinner reports position -1.
            if (selected < 0 || selected >= restaurants.size()) {
                Toast.makeText(this, R.string.basket_error_restaurant, Toast.LENGTH_SHORT).show();
                return;
            }
            restaurant = restaurants.get(selected).name;
        } else {
            int selected = basket_address.getSelectedItemPosition();
            // Positions past the saved addresses mean the "new address" entry, so the typed fields
            // are read instead.
            if (selected >= 0 && selected < addresses.size()) {
                addressId = addresses.get(selected).getId();
            } else {
                newAddress = readNewAddress();
                if (newAddress == null) return;
            }
        }

        // An empty time means "as soon as possible"; a chosen one must be a time within the order window.
        String time = basket_time.getText().toString().trim();
        if (!time.isEmpty() && !Utils.canOrderAt(time)) {
            basket_time.setError(getString(R.string.basket_error_time));
            return;
        }

        // Delivery is charged only below the city's free-delivery limit.
        String delivery = "";
        // E.g. sum "800" with limit 1000 is charged 150, while sum "1200" is charged nothing.
        // Pickup is never charged, and a sum that does not parse counts as 0.
        if (!carry && parseDouble(BasketModel.getInstance().getSum()) < Settings.getLimit()) {
            delivery = String.valueOf(DELIVERY_PRICE);
        }

        // Empty or non-numeric input gives 0 cutlery, and a fraction is truncated, so "2.7" gives
        // 2.
        int cutlery = (int) parseDouble(basket_cutlery.getText().toString().trim());
        // The charge is stored in BasketModel as well as passed as an extra, before the check
        // opens.
        BasketModel.getInstance().setDelivery(delivery);

        ActivityCheck_.IntentBuilder_ check = ActivityCheck_.intent(this)
                .cityExtra(Settings.getCityId())
                .cutleryExtra(cutlery)
                .phoneExtra(phone)
                .nameExtra(name)
                .commentsExtra(basket_comment.getText().toString().trim())
                .restaurantExtra(restaurant)
                .deliveryExtra(delivery)
                .secretExtra(basket_secret.getText().toString().trim())
                .timeExtra(time)
                .extra("time", time)
                .carryBoolExtra(carry);
        // A new address must first get its server id, so in that case the check starts only from
        // onAddressSaved, which also hides the progress shown here.
        if (newAddress == null) {
            check.addressExtra(addressId).startForResult(REQUEST_CODE_CHECK);
        } else {
            Utils.showProgress(this);
            saveAddress(check, newAddress);
        }
    }

    /** The typed-in address, or null with the first empty required field (street, house) marked. */
    private ServerAddress readNewAddress() {
        // Street is checked before house, so only the first empty field gets the error.
        for (EditText required : new EditText[]{basket_street, basket_house}) {
            if (required.getText().toString().trim().isEmpty()) {
                required.setError(getString(R.string.basket_error_required));
                return null;
            }
        }
        ServerAddress address = new ServerAddress();
        address.street = basket_street.getText().toString().trim();
        address.house = basket_house.getText().toString().trim();
        address.corpus = basket_corpus.getText().toString().trim();
        address.apartment = basket_apartment.getText().toString().trim();
        address.building = basket_building.getText().toString().trim();
        address.entrance = basket_entrance.getText().toString().trim();
        address.floor = basket_floor.getText().toString().trim();
        return address;
    }

    /**
     * Runs off the UI thread because addAddress talks to the server; its result, possibly null,
     * goes back to the UI thread.
     */
    @Background
    void saveAddress(ActivityCheck_.IntentBuilder_ check, ServerAddress address) {
        onAddressSaved(check, RequestManager.getInstance().addAddress(address));
    }

    @UiThread
    void onAddressSaved(ActivityCheck_.IntentBuilder_ check, ServerAddress saved) {
        Utils.hideProgress();
        // On null, the progress is hidden but the check does not open, and the typed fields stay
        // filled for another try.
        if (saved == null) {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // From now on the saved address is picked, not typed in again.
        addresses.add(saved);
        // After the add, size()-1 equals the old size, which is the position of the "new address"
        // entry, so the label goes just before it. For example, [A, B, new] becomes [A, B, C,
        // new], and C at position 2 is selected.
        addressAdapter.insert(label(saved), addresses.size() - 1);
        basket_address.setSelection(addresses.size() - 1);
        check.addressExtra(saved.getId()).startForResult(REQUEST_CODE_CHECK);
    }

    /**
     * Any text that is not a number parses as 0 instead of throwing.
     */
    private static double parseDouble(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Fragment getCurrentFragment() {
        return mFragment;
    }

    /**
     * Shows the fragment over the basket, as ActivitySMSRegistration switches its fragments.
     */
    public void switchFragment(Fragment fragment, boolean isForce) {
        try {
            // A fragment of the same class as the one already shown is ignored unless isForce is
            // set; classes are compared by simple name.
            if (mFragment != null && fragment.getClass().getSimpleName().equals(mFragment.getClass().getSimpleName()) && !isForce) {
                return;
            }
            mFragment = fragment;
            // The frame is made visible before the transaction; onBackPressed hides it again.
            content_frame_basket.setVisibility(View.VISIBLE);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame_basket, fragment);
            // Each shown fragment goes on the back stack under its class name, and onBackPressed
            // pops them all at once.
            transaction.addToBackStack(fragment.getClass().getSimpleName());
            transaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the promotions shown over the basket.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // Pops the whole stack inclusively, so one press closes every stacked fragment, then
            // redraws the lines in case the basket changed meanwhile.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragment = null;
            content_frame_basket.setVisibility(View.GONE);
            notifyChanged();
        } else {
            super.onBackPressed();
        }
    }

    @OptionsItem(android.R.id.home)
    void home() {
        // Up behaves like back, so it closes the promotions first.
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The check closes without a result once the order went and the basket is empty.
        if (requestCode == REQUEST_CODE_CHECK && (resultCode == RESULT_OK || BasketModel.getInstance().getProducts().isEmpty())) {
            // In either case the basket closes with RESULT_OK, passing the outcome on to the
            // screen that started it for a result.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context for Calligraphy so its fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
