/*
 * Holds the single location string passed to product click and view tracking; no instances can be
 * made.
 */
package ru.quarorel.dpsorder.utils.analytics;

/**
 * Where a product was clicked or viewed, for trackProductClick/trackProductView.
 */
public final class AnalyticsProductWhere {

    public static final String TRY_ALSO_MENU = "try_also_menu";

    private AnalyticsProductWhere() {
    }
}
