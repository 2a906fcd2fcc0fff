/*
 * A promotion with the brand ids it covers, its dishes, conditions and pictures, plus the dish and
 * index chosen on the client. Every nested type is also Serializable, because serializing a
 * Promotion writes its lists and the chosen Dish; a nested type that was not would make that fail.
 */
package ru.quarorel.dpsorder.server.model;

import java.io.Serializable;
import java.util.List;

public class Promotion implements Serializable {
    public int id;
    /** 0 and 3: events; 2: applied to the basket. */
    public int type;
    public String name;
    public String description;
    public List<Integer> brands;
    public boolean is_register_bonus;
    public boolean is_promo_code;
    public List<Dish> promo_dishes;
    public List<Condition> conditions;
    public List<Picture> pictures;
    /** Client state: the dish chosen when the promotion is in the basket. */
    public Dish dish;
    /** Client state: index of the chosen dish. */
    public int position;

    public static class Dish implements Serializable {
        /** Product (MenuCategoryItem) id. */
        public int item;
    }

    public static class Condition implements Serializable {
        /** 0: minimum basket sum. */
        public int type;
        /** In kopecks. */
        public int min_sum;
    }

    public static class Picture implements Serializable {
        /** Absolute URL. */
        public String src;
    }
}
