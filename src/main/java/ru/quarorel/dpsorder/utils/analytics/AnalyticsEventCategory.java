/*
 * Holds the category strings passed to trackEvent as constants; the private constructor stops
 * instances, so the class is only read statically.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Event categories for trackEvent.
 */
public final class AnalyticsEventCategory {

    public static final String BUTTON_CLICK = "button_click";
    public static final String CARD_PAYMENT_FLOW = "card_payment_flow";
    public static final String ORDER_FLOW = "order_flow";
    public static final String REGISTRATION = "registration";
    public static final String USER_EXPERIENCE = "user_experience";

    private AnalyticsEventCategory() {
    }
}
