/*
 * An extra ingredient priced in kopecks; MenuItemOptions sums the checked ones into its unit
 * price.
 */
package ru.quarorel.dpsorder.server.model;

public class MenuItemIngredient {
    public int id;
    public String name;
    public int price_kop;
    /** Client state: the ingredient is added. */
    public boolean is_check;

    /** Price in rubles. */
    public double getPrice() {
        // 100.0 forces floating division: 150 kopecks gives 1.5, not 1.
        return price_kop / 100.0;
    }
}
