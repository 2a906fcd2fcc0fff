/*
 * Sign-up fields; city_id is boxed, so unlike an int it can be left null.
 */
package ru.quarorel.dpsorder.server.model;

/**
 * Registration form data, kept until the phone is confirmed.
 */
public class RegistrationRequest {
    public String name;
    public String phone;
    public String email;
    public String promo_code;
    public Integer city_id;
}
