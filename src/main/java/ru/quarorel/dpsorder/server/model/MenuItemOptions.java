/*
 * A product size that also serves as a basket line. The copy constructor makes a separate basket
 * entry from a menu option, so count and flags can change on the copy. The price methods convert
 * the kopeck base price to rubles and add every checked ingredient; count is never applied, so
 * results are per unit.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

/**
 * One size of a product; also a basket line.
 */
public class MenuItemOptions {
    public int id;
    /** Id of the product (MenuCategoryItem) the option belongs to. */
    public int parent_item;
    public String name;
    public String description;
    public int price_kop;
    public String calorie;
    public List<MenuItemIngredient> ingredients;
    public List<MenuItemCookingOption> cookingOptions;
    /** Client state: the selected size. */
    public boolean is_check;
    /** Client state: the chosen cooking variant. */
    public MenuItemCookingOption currentVariant;
    /** Basket line: units. */
    public int count;
    /** Basket line: a promotion dish. */
    public boolean is_action;
    /** History line: the dish name when the order was placed. */
    public String dish_name;

    public MenuItemOptions() {
    }

    /**
     * Copies field by field; ingredients, cookingOptions and currentVariant are the same objects
     * as in other, so checking an ingredient on the copy also checks it on the original. dish_name
     * is left null.
     */
    public MenuItemOptions(MenuItemOptions other) {
        id = other.id;
        parent_item = other.parent_item;
        name = other.name;
        description = other.description;
        price_kop = other.price_kop;
        calorie = other.calorie;
        ingredients = other.ingredients;
        cookingOptions = other.cookingOptions;
        is_check = other.is_check;
        currentVariant = other.currentVariant;
        count = other.count;
        is_action = other.is_action;
    }

    /** Unit price in rubles with the checked ingredients. */
    public double getPriceWithIngridients() {
        // Example: price_kop 25000 with checked ingredients of 3000 and 2000 kopecks gives 250.0 +
        // 30.0 + 20.0 = 300.0 rubles.
        return price_kop / 100.0 + getPriceIngridients();
    }

    /** Price in rubles of the checked ingredients for one unit. */
    public double getPriceIngridients() {
        double sum = 0;
        // A null ingredients list yields 0, so the unit price is then the base price alone.
        if (ingredients != null) {
            for (MenuItemIngredient ingredient : ingredients) {
                if (ingredient.is_check) {
                    sum += ingredient.getPrice();
                }
            }
        }
        return sum;
    }
}
