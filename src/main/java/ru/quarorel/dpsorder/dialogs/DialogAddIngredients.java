/*
 * Shows a dialog for one menu item where the user picks a size option, a cooking variant, extra
 * ingredients and a quantity, then adds the result to the basket. initFragment looks up the item
 * by the fragment argument id, chooses the current size option, builds a row for each size,
 * ingredient and cooking variant, and wires the plus and minus counter. The field item holds the
 * current size option and is shared by every handler. onCalculate recomputes the prices after each
 * change. Size and variant rows are kept in lists and tagged with their model objects, so the
 * select handlers can restyle every row when one is picked.
 */
package ru.quarorel.dpsorder.dialogs;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import ru.quarorel.dpsorder.ActivityBasket;
import ru.quarorel.dpsorder.ActivityBasket_;
import ru.quarorel.dpsorder.ActivityMain;
import ru.quarorel.dpsorder.ActivityMain_;
import ru.quarorel.dpsorder.ActivityProductInfo;
import ru.quarorel.dpsorder.ActivityProductInfo_;
import ru.quarorel.dpsorder.BaseDPSOrderActivity;
import ru.quarorel.dpsorder.R;
import ru.quarorel.dpsorder.model.BasketModel;
import ru.quarorel.dpsorder.server.RequestManager;
import ru.quarorel.dpsorder.server.model.MenuCategoryItem;
import ru.quarorel.dpsorder.server.model.MenuItemCookingOption;
import ru.quarorel.dpsorder.server.model.MenuItemIngredient;
import ru.quarorel.dpsorder.server.model.MenuItemOptions;
import ru.quarorel.dpsorder.utils.Utils;
import ru.quarorel.dpsorder.utils.analytics.AnalyticsPages;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

@EFragment(R.layout.dialog_add_ingredients)
public class DialogAddIngredients extends BaseDPSOrderDialog {

    @ViewById
    LinearLayout ingredients_layout;
    @ViewById
    LinearLayout sizes_layout;
    @ViewById
    LinearLayout ingredients_btn;
    @ViewById
    LinearLayout ingredients_list_layout;
    @ViewById
    ImageView image_list_ingredients;
    @ViewById
    TextView weight_text;
    @ViewById
    FrameLayout counter_layout;
    @ViewById
    Button minus, plus;
    @ViewById
    TextView count;
    @ViewById
    Button into_busket;

    @ViewById
    ScrollView scrollView;

    @ViewById
    LinearLayout variants_layout;
    @ViewById
    LinearLayout variants_btn;
    @ViewById
    LinearLayout variants_list_layout;
    @ViewById
    ImageView image_list_variants;
    @ViewById
    LinearLayout divider_size;


    /**
     * Current size option. Price, weight text and the basket entry are all read from it, and
     * clickBySize replaces it.
     */
    MenuItemOptions item;
    /**
     * Menu entry looked up by id. Its options and cooking_options lists are mutated in place
     * through their is_check flags.
     */
    MenuCategoryItem itemIngredient;
    @ViewById
    TextView pizzaPrice;

    @FragmentArg
    int id;
    /**
     * Starting quantity. Zero is treated as 1 in initFragment.
     */
    @FragmentArg
    int product_count;
    /**
     * When true, the ingredients section is hidden even though its rows are still built.
     */
    @FragmentArg
    boolean no_ingrs;

    /**
     * Cooking-variant rows, each tagged with its MenuItemCookingOption, so onVariantSelected can
     * find and restyle them.
     */
    ArrayList<View> viewsVariants = new ArrayList<View>();
    /**
     * Size rows, each tagged with its MenuItemOptions, so onOptionSelected can find and restyle
     * them.
     */
    ArrayList<View> views = new ArrayList<View>();

    @ViewById
    TextView parent_name_text;

    @ViewById
    TextView title_pizza;

    @ViewById
    ListView list;

    /**
     * Runs once the views are bound. The order matters: the current option must be chosen before
     * prices, ingredient rows and weight text are built from this.item.
     */
    @AfterViews
    void initFragment() {
        itemIngredient = RequestManager.getInstance().getMenuCategoryItem(id);

        // If the id is not found, the dialog stays unfilled and no listeners are attached.
        if (itemIngredient == null) {
            return;
        }

        if (product_count == 0) {
            product_count = 1;
        }

        parent_name_text.setText(RequestManager.getInstance().getCategoryNamebyId(itemIngredient.parent_menu));
        title_pizza.setText(itemIngredient.name);

        // Medium and high density screens allow a third title line. All other densities allow two.
        int densityDpi = getResources().getDisplayMetrics().densityDpi;
        if (densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_HIGH ) {
            title_pizza.setMaxLines(3);
        } else {
            title_pizza.setMaxLines(2);
        }


        // An option named "default" becomes current and every other option is unchecked. If
        // several are named "default", the last one wins.
        for (MenuItemOptions item : itemIngredient.options) {
            if ("default".equals(item.name)) {
                item.is_check = true;
                this.item = item;
            } else {
                item.is_check = false;
            }
        }

        // Only when no "default" option exists does the one named "large" become current. This
        // pass again resets every other option's is_check. With neither, the first option is
        // current.
        if (this.item == null) {
            for (MenuItemOptions item : itemIngredient.options) {
                if ("large".equals(item.name)) {
                    item.is_check = true;
                    this.item = item;
                } else {
                    item.is_check = false;
                }
            }
        }
        // Fallback when no option is named "default" or "large".
        if (this.item == null && !itemIngredient.options.isEmpty()) {
            this.item = itemIngredient.options.get(0);
            this.item.is_check = true;
        }

        // The cooking option flagged is_main becomes the current variant. If several are flagged,
        // the last one wins.
        if (itemIngredient.cooking_options != null && !itemIngredient.cooking_options.isEmpty()) {
            for (MenuItemCookingOption optionCook : itemIngredient.cooking_options) {
                if (optionCook.is_main) {
                    this.item.currentVariant = optionCook;
                }
            }
        }


        if (this.item != null) {
            // price_kop is divided by 100 for display, so 45000 is shown as 450.
            pizzaPrice.setText(Utils.doubleToFormattedString(this.item.price_kop / 100.0));
        }

        // The size row list is shown only when there is a choice, meaning two or more options.
        if (itemIngredient.options != null && itemIngredient.options.size() > 1) {
            for (MenuItemOptions option : itemIngredient.options) {
                addSizeOption(option);
                sizes_layout.setVisibility(View.VISIBLE);
            }
        } else {
            sizes_layout.setVisibility(View.GONE);
        }

        count.setText(String.valueOf(product_count));

        // Each step in either direction updates the counter text and recomputes the basket button
        // total.
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                product_count ++;
                count.setText(String.valueOf(product_count));
                onCalculate();
            }
        });

        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floor is the item's min_order minus the quantity already in the basket, and
                // never less than 1. For example, with min_order 3 and 1 already in the basket the
                // count cannot go below 2. With 5 already in the basket the floor becomes 1.
                int min_order = itemIngredient.min_order - BasketModel.getInstance().getProductCountWithoutVariants(itemIngredient);
                if (min_order < 1) {
                    min_order = 1;
                }
                if (product_count > min_order) {
                    product_count --;
                    count.setText(String.valueOf(product_count));
                    onCalculate();
                }
            }
        });

        // Rows are built only from the ingredients of the current option.
        if (item.ingredients != null && !item.ingredients.isEmpty()) {
            for (MenuItemIngredient ingredient : item.ingredients) {
                // Every ingredient starts unchecked each time the dialog opens, so earlier picks
                // are not carried over.
                ingredient.is_check = false;
                addIngredient(ingredient);
                ingredients_layout.setVisibility(View.VISIBLE);
                ingredients_list_layout.setVisibility(View.GONE);
                image_list_ingredients.setImageResource(R.drawable.ic_down);
                ingredients_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickByIngredients();
                    }
                });
            }

            // Above high density the ingredient list starts expanded. Otherwise it stays collapsed
            // until the header is tapped.
            if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                clickByIngredients();
            }
        } else {
            ingredients_layout.setVisibility(View.GONE);
        }

        if (no_ingrs) {
            ingredients_layout.setVisibility(View.GONE);
        }

        if (itemIngredient.cooking_options != null && !itemIngredient.cooking_options.isEmpty()) {
            for (MenuItemCookingOption cookingOption : itemIngredient.cooking_options) {
                addCookingOption(cookingOption);
                variants_layout.setVisibility(View.VISIBLE);
                variants_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickByVariants();
                    }
                });
            }

            if (getResources().getDisplayMetrics().densityDpi > DisplayMetrics.DENSITY_HIGH) {
                clickByVariants();
            }
        } else {
            variants_layout.setVisibility(View.GONE);
        }

        // A missing description becomes an empty string, so onTextSizeSet shows only the calorie
        // part.
        String characteristics = !TextUtils.isEmpty(this.item.description) ? this.item.description : "";
        onTextSizeSet(characteristics);

        onCalculate();

        updateUi();
    }

    /**
     * Runs on the UI thread 100 ms after being called, then reapplies the starting size selection
     * through clickBySize so the size rows are restyled.
     */
    @UiThread(delay = 100)
    void updateUi() {
        MenuItemOptions currentOption = null;
        // Any option named "default" takes priority. "large" is taken only if nothing matched
        // earlier in the list.
        for (MenuItemOptions option : itemIngredient.options) {
            if ("default".equals(option.name) || currentOption == null && "large".equals(option.name)) {
                currentOption = option;
            }
        }
        if (currentOption != null) {
            clickBySize(currentOption);
        }
    }

    /**
     * Toggles the ingredient list open or closed and swaps the arrow icon.
     */
    private void clickByIngredients() {
        if (ingredients_list_layout.getVisibility() ==  View.GONE ) {
            ingredients_list_layout.setVisibility(View.VISIBLE);
            image_list_ingredients.setImageResource(R.drawable.ic_up);
            // The scroll is posted so it runs after the newly shown list has been laid out. It
            // scrolls down by the header's height.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollBy(0, ingredients_btn.getHeight());
                }
            });
        } else {
            ingredients_list_layout.setVisibility(View.GONE);
            image_list_ingredients.setImageResource(R.drawable.ic_down);
        }
    }

    /**
     * Same toggle for the cooking-variant list, without scrolling.
     */
    private void clickByVariants() {
        if (variants_list_layout.getVisibility() ==  View.GONE )  {
            variants_list_layout.setVisibility(View.VISIBLE);
            image_list_variants.setImageResource(R.drawable.ic_up);
        } else {
            variants_list_layout.setVisibility(View.GONE);
            image_list_variants.setImageResource(R.drawable.ic_down);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        trackPage(AnalyticsPages.DIALOG_PRODUCT_INFO);
    }

    @Click
    void close_btn() {
        dismiss();
    }

    /**
     * Adds the current option to the basket with only the ingredients the user checked.
     */
    @Click(R.id.into_busket)
    void clickIntoBasket() {
        ArrayList<MenuItemIngredient> list = new ArrayList<>();
        if (item.ingredients != null) {
            for (MenuItemIngredient ingredient : item.ingredients) {
                if (ingredient.is_check) {
                    list.add(ingredient);
                }
            }
        }
        // The basket gets a new MenuItemOptions built from item, and its ingredients list is
        // replaced with only the checked ones. The dialog's own item keeps its full ingredient
        // list.
        MenuItemOptions itemCopy = new MenuItemOptions(item);
        itemCopy.ingredients = list;
        BasketModel.getInstance().add(itemCopy, (BaseDPSOrderActivity) getActivity(), product_count);
        // Tells the hosting screen to refresh, according to which activity shows the dialog.
        if (getActivity() instanceof ActivityBasket) {
            ((ActivityBasket_) getActivity()).notifyChanged();
        }

        if (getActivity() instanceof ActivityMain) {
            ((ActivityMain_) getActivity()).refresh();
        }

        if (getActivity() instanceof ActivityProductInfo) {
            ((ActivityProductInfo_) getActivity()).getCurrentFragmentProductInfo().onResume();
        }

        dismiss();
    }

    /**
     * Button total is getPriceWithIngridients() times the quantity. For example, a value of 350
     * with a count of 2 shows 700.
     */
    void onCalculate() {
        into_busket.setText(getString(R.string.into_basket_dialog_sum, Utils.doubleToFormattedString(item.getPriceWithIngridients() * product_count)));
        pizzaPrice.setText(Utils.doubleToFormattedString(item.price_kop / 100.0));
    }

    /**
     * Holds the views found in one inflated row of item_add_ingridients.
     */
    class Variants {
        RadioButton radioButton;
        TextView price;
        View priceLayout;
        TextView rub;
    }

    /**
     * Builds a checkable row for an extra ingredient showing its name and price. The row and its
     * radio button share one listener.
     */
    void addIngredient(final MenuItemIngredient item) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View convertView = inflater.inflate(R.layout.item_add_ingridients, null, false);
        final Variants holder = new Variants();
        holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
        holder.priceLayout = convertView.findViewById(R.id.price_layout);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.rub = (TextView) convertView.findViewById(R.id.rub);
        holder.priceLayout.setVisibility(View.VISIBLE);
        holder.radioButton.setText(item.name);
        holder.price.setText(Utils.doubleToFormattedString(item.price_kop / 100.0));
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the ingredient's own is_check flag. clickIntoBasket and the price
                // total read that flag.
                item.is_check = !item.is_check;
                holder.radioButton.setChecked(item.is_check);

                holder.radioButton.setTextColor(getResources().getColor(item.is_check ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));

                Typeface tf = TypefaceUtils.load(getResources().getAssets(), getString(item.is_check ? R.string.font_bold : R.string.font_light));
                holder.radioButton.setTypeface(tf);

                onCalculate();
            }
        };
        convertView.setOnClickListener(onClickListener);
        holder.radioButton.setOnClickListener(onClickListener);
        ingredients_list_layout.addView(convertView);
    }

    /**
     * Builds a row for a cooking variant. It starts checked only if the variant is the main one.
     */
    void addCookingOption(final MenuItemCookingOption item) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View convertView = inflater.inflate(R.layout.item_add_ingridients, null, false);
        final Variants holder = new Variants();
        holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
        holder.priceLayout = convertView.findViewById(R.id.price_layout);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.rub = (TextView) convertView.findViewById(R.id.rub);
        holder.radioButton.setText(item.name);

        item.is_check = item.is_main;

        holder.radioButton.setChecked(item.is_check);
        Typeface tf = TypefaceUtils.load(getResources().getAssets(), getString(item.is_check ? R.string.font_bold : R.string.font_light));
        holder.radioButton.setTypeface(tf);
        holder.radioButton.setTextColor(getResources().getColor(item.is_check ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap always selects and never deselects. onVariantSelected then unchecks
                // every other variant by id.
                item.is_check = true;
                holder.radioButton.setChecked(item.is_check);
                onVariantSelected(item);
            }
        };
        convertView.setOnClickListener(onClickListener);
        holder.radioButton.setOnClickListener(onClickListener);

        // The tag links the row back to its variant for onVariantSelected.
        convertView.setTag(item);

        viewsVariants.add(convertView);

        variants_list_layout.addView(convertView);
    }

    /**
     * Sets the weight line. If a current variant has a calorie value, it is added to the option's
     * calorie value, or to the menu entry's value when the option has none. For example, "120" and
     * "300" with description "30 cm" show "30 cm /420" followed by the calorie suffix.
     */
    void onTextSizeSet(String characteristics) {
        if (item.currentVariant == null) {
            setCallorieTextFromItem(characteristics);
            return;
        }

        if (item.currentVariant.calorie != null &&
            !item.currentVariant.calorie.isEmpty()) {
            try {
                double calorie = Double.parseDouble(item.currentVariant.calorie);
                if (item.calorie != null && !item.calorie.isEmpty()) {
                    calorie += Double.parseDouble(item.calorie);
                    weight_text.setText((!TextUtils.isEmpty(characteristics) ? characteristics + " /" : "") +
                            Utils.doubleToFormattedString(calorie) + getString(R.string.calorie));
                } else if (!TextUtils.isEmpty(itemIngredient.calorie)) {
                    calorie += Double.parseDouble(itemIngredient.calorie);
                    weight_text.setText((!TextUtils.isEmpty(characteristics) ? characteristics + " /" : "") +
                            Utils.doubleToFormattedString(calorie) + getString(R.string.calorie));
                } else {
                    weight_text.setText(characteristics);
                }
            } catch (Exception e) {
                // A calorie string that fails to parse is logged, and the weight line falls back
                // to the option's unparsed calorie text.
                Log.e("ERROR", e.getLocalizedMessage(), e);
                setCallorieTextFromItem(characteristics);
            }
        } else {
            setCallorieTextFromItem(characteristics);
        }
    }

    /**
     * Uses the option's calorie string as it is, without parsing. The description comes first and
     * is followed by " /" only when it is non-empty.
     */
    private void setCallorieTextFromItem(String characteristics) {
        if (item.calorie != null && !item.calorie.isEmpty()) {
            if (!TextUtils.isEmpty(characteristics)) {
                weight_text.setText(characteristics + " /" + item.calorie + getString(R.string.calorie));
            } else {
                String text = item.calorie + getString(R.string.calorie);
                weight_text.setText(text);
            }
        } else {
            weight_text.setText(characteristics);
        }
    }

    /**
     * Builds a size row labelled with the option's description, checked and bold if it is the
     * current option. Building a checked row also refreshes the weight line.
     */
    void addSizeOption(final MenuItemOptions item) {
        divider_size.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View convertView = inflater.inflate(R.layout.item_add_ingridients, null, false);
        final Variants holder = new Variants();
        holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
        holder.priceLayout = convertView.findViewById(R.id.price_layout);
        holder.price = (TextView) convertView.findViewById(R.id.price);
        holder.rub = (TextView) convertView.findViewById(R.id.rub);

        if (item.is_check) {
            String characteristics = !TextUtils.isEmpty(item.description) ? item.description : "";
            onTextSizeSet(characteristics);
        }

        holder.radioButton.setText(item.description);

        holder.radioButton.setChecked(item.is_check);
        holder.radioButton.setTextColor(getResources().getColor(item.is_check ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));
        Typeface tf = TypefaceUtils.load(getResources().getAssets(), getString(item.is_check ? R.string.font_bold : R.string.font_light));
        holder.radioButton.setTypeface(tf);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickBySize(item);
            }
        };
        holder.radioButton.setOnClickListener(onClickListener);
        convertView.setOnClickListener(onClickListener);
        // The tag links the row back to its option for onOptionSelected.
        convertView.setTag(item);
        views.add(convertView);
        sizes_layout.addView(convertView);
    }

    /**
     * Makes the given option current. It first copies the chosen variant, ingredients and
     * cookingOptions from the previous option, so checked ingredients stay selected after a size
     * change.
     */
    private void clickBySize(MenuItemOptions item) {
        // This flip is overridden when onOptionSelected sets is_check by id.
        item.is_check = !item.is_check;
        item.currentVariant = this.item.currentVariant;
        item.ingredients = this.item.ingredients;
        item.cookingOptions = this.item.cookingOptions;
        this.item = item;
        onCalculate();
        onOptionSelected(item);
    }

    /**
     * Marks only the option whose id matches as checked, then restyles every size row and
     * refreshes the weight line for the match.
     */
    void onOptionSelected(MenuItemOptions itemTag) {
        for (MenuItemOptions option : itemIngredient.options) {
            option.is_check = itemTag.id == option.id;
        }

        for (View convertView : views) {
            final Variants holder = new Variants();
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
            holder.priceLayout = convertView.findViewById(R.id.price_layout);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.rub = (TextView) convertView.findViewById(R.id.rub);

            MenuItemOptions itemMenu = (MenuItemOptions) convertView.getTag();

            // Rows are matched by id rather than by reference.
            boolean isCheck = (itemTag.id == itemMenu.id);
            if (isCheck) {
                String characteristics = !TextUtils.isEmpty(item.description) ? item.description : "";
                onTextSizeSet(characteristics);
            }
            holder.radioButton.setChecked(isCheck);

            holder.radioButton.setTextColor(getResources().getColor(isCheck ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));
            Typeface tf = TypefaceUtils.load(getResources().getAssets(), getString(isCheck ? R.string.font_bold : R.string.font_light));
            holder.radioButton.setTypeface(tf);
        }
    }

    /**
     * Makes the tapped variant current on item, marks only it as checked, and restyles every
     * variant row. The matching row refreshes the weight line with the new variant's calories.
     */
    void onVariantSelected(MenuItemCookingOption itemTag) {
        for (MenuItemCookingOption option : itemIngredient.cooking_options) {
            option.is_check = itemTag.id == option.id;
        }

        // Must be set before the loop, because onTextSizeSet reads item.currentVariant.
        item.currentVariant = itemTag;

        for (View convertView : viewsVariants) {
            final Variants holder = new Variants();
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio_button);
            holder.priceLayout = convertView.findViewById(R.id.price_layout);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            holder.rub = (TextView) convertView.findViewById(R.id.rub);

            MenuItemCookingOption itemMenu = (MenuItemCookingOption) convertView.getTag();

            boolean isCheck = (itemTag.id == itemMenu.id);
            if (isCheck) {
                String characteristics = !TextUtils.isEmpty(item.description) ? item.description : "";
                onTextSizeSet(characteristics);
            }
            holder.radioButton.setChecked(isCheck);

            holder.radioButton.setTextColor(getResources().getColor(isCheck ? R.color.dialog_add_ingredients_highlight : R.color.dialog_add_ingredients_normal));
            Typeface tf = TypefaceUtils.load(getResources().getAssets(), getString(isCheck ? R.string.font_bold : R.string.font_light));
            holder.radioButton.setTypeface(tf);
        }
    }
}
