/*
 * Result of placing an order: success and reason, plus the ids and form URL for card payment.
 */
package ru.quarorel.dpsorder.server.model;

public class OrderResponse {
    public boolean success;
    public String reason;
    /** The order id on the delivery server. */
    public String order_id;
    /** The payment gateway's order id and form, for card payment. */
    public String orderId;
    public String formUrl;
}
