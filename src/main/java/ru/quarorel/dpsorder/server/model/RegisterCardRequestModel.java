/*
 * Plain holder of three contact strings with no behaviour of its own.
 */
package ru.quarorel.dpsorder.server.model;

/**
 * Loyalty card request data, kept for the card registration after sign-up.
 */
public class RegisterCardRequestModel {
    public String name;
    public String phone;
    public String email;
}
