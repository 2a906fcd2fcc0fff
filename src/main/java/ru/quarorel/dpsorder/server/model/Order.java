/*
 * Fields of an order to submit: payment method, basket JSON, contact data, bonus points, delivery
 * or pickup details, address parts, restaurant name, city id, comment, cutlery, code word,
 * callback flag, card binding and app version. Flags are ints, not booleans.
 */
package ru.quarorel.dpsorder.server.model;

import ru.quarorel.dpsorder.model.PaymentMethodsModel;

/**
 * An order to send (account/order_add/).
 */
public class Order {
    public PaymentMethodsModel.METHOD payment_type;
    /** JSON of the basket lines (BasketModel.getJsonOrder()). */
    public String basket;
    public String phone;
    public String change_from;
    public int points;
    public int is_delivery;
    public String pickup_time;
    public String street;
    public String house_number;
    public String apartment;
    public String corpus;
    public String rest_name;
    public int city;
    public String comment;
    public String name;
    public int cutlery;
    public String codeword;
    public int is_call_back;
    public String payment_binding_id;
    public String appVersion;
}
