package ru.quarorel.dpsorder;

/**
 * Hand-written in place of the one Gradle would generate: only the flavour flags the code reads.
 */
public final class BuildConfig {
    public static final boolean MULTIBRAND = true;
    public static final boolean BRAND_OLD_DESIGN = true;
    public static final boolean MULTIKITCHEN = true;
    public static final boolean DELIVERY = true;
    public static final boolean REGISTRATION = true;
    public static final boolean SMS_REGISTRATION = true;
    public static final boolean LOYALTY_CARD = true;
    public static final boolean GUEST_CARD = true;
    public static final boolean BONUS_PAYMENTS = true;
    public static final boolean CASH_PAYMENTS = true;
    public static final boolean CARDS_PAYMENTS = true;
    public static final boolean CARDS_COURIER_PAYMENTS = true;
    public static final boolean CARDS_PAYMENTS_BANK_INFO = true;
    public static final boolean BIND_CREDIT_CARD = true;
    public static final boolean OPERATOR = true;
    public static final boolean NEAR_RESTORANT_NOTIFICATION = true;
    public static final boolean NEW_ACTIONS = true;
    public static final boolean HIDE_QR_CODE = false;
}
