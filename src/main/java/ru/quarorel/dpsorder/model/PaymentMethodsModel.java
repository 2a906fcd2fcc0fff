/*
 * Pairs a label shown to the user with a METHOD value. Because toString returns the label, a list
 * of these can back an adapter directly, and getMethod tells which method was picked.
 */
package ru.quarorel.dpsorder.model;

/**
 * A payment method offered at checkout, with its label.
 */
public class PaymentMethodsModel {

    public enum METHOD {
        CASH, CARD, CARD_COURIER, BONUS
    }

    private final String text;
    private final METHOD method;

    public PaymentMethodsModel(String text, METHOD method) {
        this.text = text;
        this.method = method;
    }

    public String getText() {
        return text;
    }

    public METHOD getMethod() {
        return method;
    }

    /** The label, as the ArrayAdapter shows it. */
    @Override
    public String toString() {
        return text;
    }
}
