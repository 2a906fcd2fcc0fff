/*
 * A brand mapped from JSON, holding its restaurants, bonus and age-limit flags, delivery and order
 * settings, and promotion counts; distance is filled in on the client.
 */
package ru.quarorel.dpsorder.server.model;

import java.util.List;

public class Brand {
    public String id;
    public String name;
    public String logo;
    /** null means bonus payments are allowed. */
    public Boolean points;
    /**
     * Boxed like points, so it stays null when the JSON omits it rather than defaulting to false.
     */
    public Boolean age_limit;
    public String age_limit_text;
    public List<Restaurant> restaurants;
    /** Client state: the distance of the nearest restaurant. */
    public float distance;
    public boolean with_delivery;
    public int order_by;
    public PromoCount promo_count;
    public boolean to_restaurant;

    public Boolean getPoints() {
        return points;
    }

    public Boolean getAgeLimit() {
        return age_limit;
    }

    public String getAgeLimitText() {
        return age_limit_text;
    }

    /**
     * Counts of the brand's promotions, kept apart as actions and events.
     */
    public static class PromoCount {
        public int actions;
        public int events;
    }
}
