/*
 * Carries the orderId and formUrl returned by a binding reply, read through getters.
 */
package ru.quarorel.dpsorder.server.model;

public class BindCreditCardResponse {
    public String orderId;
    public String formUrl;

    public String getOrderId() {
        return orderId;
    }

    public String getFormUrl() {
        return formUrl;
    }
}
