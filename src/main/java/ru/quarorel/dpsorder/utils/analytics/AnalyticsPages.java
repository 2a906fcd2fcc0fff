/*
 * Holds the page-name strings passed to trackPage as constants, each value being the constant's
 * name in lower case. The names cover dialogs and a drop-down as well as full screens. The private
 * constructor stops instances.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Page names for trackPage.
 */
public final class AnalyticsPages {

    public static final String ACTION_PAGE_DROP_DOWN = "action_page_drop_down";
    public static final String BRAND_LIST_PAGE = "brand_list_page";
    public static final String CHECK_ORDER_PAGE = "check_order_page";
    public static final String CHOSE_CITY_PAGE = "chose_city_page";
    public static final String CREDIT_CARD_LIST_PAGE = "credit_card_list_page";
    public static final String DIALOG_PRODUCT_INFO = "dialog_product_info";
    public static final String MY_CARD_PAGE = "my_card_page";
    public static final String PROFILE_PAGE = "profile_page";
    public static final String REGISTRATION_PAGE = "registration_page";
    /**
     * Only RESTAURANT_LIST lacks the _page suffix, so its value differs in form from most of its
     * neighbours.
     */
    public static final String RESTAURANT_LIST = "restaurant_list";
    public static final String SETTINGS_PAGE = "settings_page";
    public static final String SPLASH_PAGE = "splash_page";

    private AnalyticsPages() {
    }
}
