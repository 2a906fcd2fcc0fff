/*
 * A menu product with its sizes, cooking variants, price of the first size, minimum order and
 * calorie text.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

/**
 * A product of the menu; options are its sizes.
 */
public class MenuCategoryItem {
    public int id;
    public String name;
    public String description;
    /** Path under the host. */
    public String src;
    public int parent_menu;
    /** Price of the first option, in kopecks. */
    public int price_kop;
    public int min_order;
    public String calorie;
    public List<MenuItemOptions> options;
    public List<MenuItemCookingOption> cooking_options;

    /** The product as analytics names it. */
    public String getProduct() {
        // Joins id and name with a space, so product 12 named Soup becomes "12 Soup"; the id keeps
        // same-named products apart.
        return id + " " + name;
    }
}
