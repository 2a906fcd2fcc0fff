/*
 * Holds a success flag, an api_key and a reason string, filled from the reply's JSON.
 */
package ru.quarorel.dpsorder.server.model;

public class AccountResponse {
    public boolean success;
    public String api_key;
    public String reason;
}
