/*
 * Result of a promo code check: a success flag and a reason string.
 */
package ru.quarorel.dpsorder.server.model;

public class CheckPromocode {
    public boolean success;
    public String reason;
}
