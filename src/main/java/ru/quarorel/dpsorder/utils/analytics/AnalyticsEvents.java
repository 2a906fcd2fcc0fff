/*
 * Holds the event-name strings as constants, so every caller of trackEvent and trackError uses one
 * spelling of each name. Each value is the constant's own name in lower case. The private
 * constructor stops instances.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Event names for trackEvent, and SERVER_UNREACHABLE for trackError.
 */
public final class AnalyticsEvents {

    /**
     * The values are plain strings, so a typo in a caller's own literal would pass the compiler
     * unnoticed; referring to these constants keeps the names consistent.
     */
    public static final String APP_CLOSE = "app_close";
    public static final String BUTTON_NEGATIVE_CLICK = "button_negative_click";
    public static final String BUTTON_NEUTRAL_CLICK = "button_neutral_click";
    /**
     * The three BUTTON_ names line up with the positive, neutral and negative buttons of a dialog,
     * one event per button kind.
     */
    public static final String BUTTON_POSITIVE_CLICK = "button_positive_click";
    public static final String CHOSE_CITY_FROM_LIST_CLICK = "chose_city_from_list_click";
    public static final String CITY_CLICK = "city_click";
    public static final String CONTACT_SUPPORT = "contact_support";
    public static final String CREDIT_CARD_CLICK = "credit_card_click";
    public static final String CREDIT_CARD_LONG_TAP = "credit_card_long_tap";
    public static final String DELETE_CREDIT_CARD_CLICK = "delete_credit_card_click";
    public static final String ERROR_USER_REGISTRATION = "error_user_registration";
    public static final String FLOATING_ACTION_BUTTON_CLICK = "floating_action_button_click";
    public static final String LOG_OUT_CLICK = "log_out_click";
    public static final String MY_CARD_QR_CODE_CLICK = "my_card_qr_code_click";
    public static final String MY_CARD_TRANSACTIONS_LIST_CLICK = "my_card_transactions_list_click";
    public static final String MY_CARD_TRANSACTION_CLICK = "my_card_transaction_click";
    public static final String ORDER_CANCELED = "order_canceled";
    public static final String PAYMENT_BY_BONUS = "payment_by_bonus";
    public static final String PAYMENT_BY_CARD = "payment_by_card";
    public static final String PAYMENT_BY_CARD_TO_COURIER = "payment_by_card_to_courier";
    public static final String PAYMENT_BY_CASH = "payment_by_cash";
    public static final String PAYMENT_CANCELED = "payment_canceled";
    public static final String PAYMENT_OK = "payment_ok";
    public static final String PAY_METHOD_CLICK = "pay_method_click";
    /**
     * Unlike its neighbours, this name goes to trackError rather than trackEvent, so it records a
     * failure rather than a user action.
     */
    public static final String SERVER_UNREACHABLE = "server_unreachable";
    public static final String SHARE_CLICK = "share_click";
    public static final String SHOW_BANNER = "show_banner";
    /**
     * The SHOW_ names record that a dialog or banner appeared, while the _CLICK and _LONG_TAP
     * names record a touch.
     */
    public static final String SHOW_CONNECTION_ERROR_DIALOG = "show_connection_error_dialog";
    public static final String SHOW_ERROR_REGISTRATION_DIALOG = "show_error_registration_dialog";
    public static final String SHOW_LOG_OUT_DIALOG = "show_log_out_dialog";
    public static final String SHOW_ON_LONG_TAP_DIALOG = "show_on_long_tap_dialog";
    public static final String SHOW_ORDER_PAYMENT_ERROR_DIALOG = "show_order_payment_error_dialog";
    public static final String SHOW_ORDER_SENT_DIALOG = "show_order_sent_dialog";
    public static final String SHOW_SUCCESS_REGISTRATION_DIALOG = "show_success_registration_dialog";
    /**
     * Push switching is logged as two separate names, one per direction, rather than as one name
     * carrying a value.
     */
    public static final String SWITCH_PUSH_OFF = "switch_push_off";
    public static final String SWITCH_PUSH_ON = "switch_push_on";
    public static final String USER_REGISTERED = "user_registered";

    private AnalyticsEvents() {
    }
}
