/*
 * Sign-up reply: success, reason, an api_key and a card number as text.
 */
package ru.quarorel.dpsorder.server.model;

public class RegistrationRequestResponse {
    public boolean success;
    public String reason;
    public String api_key;
    public String card_number;
}
